/*
 * A chainable helper that fills text and image views; every bind returns this object. Null text
 * becomes an empty string. An image URL is handed to Universal Image Loader for display, while a
 * null or empty URL cancels any pending load for that view.
 */
package com.ixvadex.carshare.fragment;

import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvadex.carshare.MainActivity;

public class CarShareBinder {
    MainActivity mContext;

    public CarShareBinder(MainActivity context) {
        mContext = context;
    }

    enum TextStyle {
        Default,
        NullToNoDescription
    }

    enum ImageStyle {
        Default
    }

    public CarShareBinder bind(TextView textView, String value) {
        return bind(textView, value, TextStyle.Default);
    }

    public CarShareBinder bind(TextView textView, String value, TextStyle style) {
        if(value == null) {
            textView.setText("");
        } else {
            textView.setText(value);
        }

        return this;
    }

    public CarShareBinder bind(ImageView imageView, String imageUrl) {
        return bind(imageView, imageUrl, ImageStyle.Default);
    }

    public CarShareBinder bind(ImageView imageView, String imageUrl, ImageStyle style) {
        if(imageUrl != null && imageUrl.length() > 0) {
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
        } else {
            // Cancelling stops an earlier load from finishing into a view that now has no image
            // URL.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }

        return this;
    }
}
