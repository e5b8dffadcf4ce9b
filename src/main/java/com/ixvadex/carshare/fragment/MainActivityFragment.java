package com.ixvadex.carshare.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixvadex.carshare.MainActivity;

/**
 * Base of the app's screens: reaches MainActivity, its loading overlay and the view binder, and
 * shows or hides the action bar as the screen asks.
 */
public class MainActivityFragment extends Fragment {

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public CarShareBinder binder() {
        return new CarShareBinder(getMainActivity());
    }

    public void startLoading() {
        startLoading("Loading...");
    }

    public void startLoading(String message) {
        if (getMainActivity() != null) {
            getMainActivity().showLoading(message);
        }
    }

    public void stopLoading() {
        if (getMainActivity() != null) {
            getMainActivity().hideLoading();
        }
    }

    public void hideSoftKeyBoard() {
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Screens that draw their own header answer true and are shown without the action bar.
     */
    public boolean shouldHideActionBar() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            if (shouldHideActionBar()) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }
}
