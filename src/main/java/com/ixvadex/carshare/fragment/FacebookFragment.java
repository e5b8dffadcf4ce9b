/*
 * Keeps the Facebook session in step with this screen's lifecycle. Each lifecycle method calls
 * super first and then forwards the same arguments to UiLifecycleHelper. Activity results, such as
 * the return from a login screen, reach the helper in the same way. Subclasses override
 * onSessionStateChange to react; this base version only logs the state.
 */
package com.ixvadex.carshare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

/**
 * A screen that follows the Facebook session: UiLifecycleHelper is driven by this fragment's
 * lifecycle and hands every session state change to onSessionStateChange.
 */
public class FacebookFragment extends MainActivityFragment {
    private UiLifecycleHelper mUiHelper;

    /**
     * This callback is created with the object, before onCreate passes it to the helper.
     */
    private Session.StatusCallback mCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    public void onSessionStateChange(Session session, SessionState state, Exception exception) {
        Log.d("carshare", "Facebook session state: " + state);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper needs the activity, which is available here but not when the fields are set
        // up.
        mUiHelper = new UiLifecycleHelper(getActivity(), mCallback);
        mUiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiHelper.onSaveInstanceState(outState);
    }
}
