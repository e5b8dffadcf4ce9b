/*
 * Shows the Drawable given to the constructor in photo_fragment's overlayPhotoView. The drawable
 * is held only in a field and is not saved in the arguments.
 */
package com.ixvadex.carshare.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixvadex.carshare.R;

/**
 * Shows one picture full screen.
 */
public class PhotoFragment extends MainActivityFragment {
    private Drawable mDrawable;

    /**
     * This constructor leaves mDrawable null, and the image view is then given null.
     */
    public PhotoFragment() {
    }

    public PhotoFragment(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_fragment, container, false);
        ((ImageView) view.findViewById(R.id.overlayPhotoView)).setImageDrawable(mDrawable);
        return view;
    }
}
