/*
 * A dialog whose layout id is kept in its arguments, so a re-created dialog inflates the same
 * layout. It is built with createInfoDialog, because onCreateView reads the id from those
 * arguments.
 */
package com.ixvadex.carshare.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog that shows one layout, such as an explanation of a price.
 */
public class InfoDialogFragment extends DialogFragment {

    public static InfoDialogFragment createInfoDialog(int layoutId) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("layout_id", layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments, getArguments() is null, which is why a fragment made through the
        // plain constructor cannot be shown.
        return inflater.inflate(getArguments().getInt("layout_id"), container, false);
    }
}
