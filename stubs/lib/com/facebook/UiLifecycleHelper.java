/*
 * Stand-in for the Facebook SDK sign-in: ties a screen's Session.StatusCallback to the screen's
 * lifecycle. From onCreate/onResume until onPause/onDestroy the callback hears every state
 * change of whichever session is active (also one opened later by a LoginButton).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback mCallback;

    /**
     * The activity is not used; it is taken to match the usual constructor.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.addActiveSessionCallback(mCallback);
    }

    public void onResume() {
        Session.addActiveSessionCallback(mCallback);
    }

    /**
     * Nothing to forward: the stand-in login finishes without another activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Nothing to save: the active session is kept in memory.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session.removeActiveSessionCallback(mCallback);
    }

    public void onDestroy() {
        Session.removeActiveSessionCallback(mCallback);
    }
}
