package com.ixvadex.carshare.util;

import android.widget.TextView;

public class TextViewUtil {

    /**
     * A null text clears the view, so a reused row drops its old text.
     */
    public static void setText(TextView textView, String text) {
        textView.setText(text == null ? "" : text);
    }
}
