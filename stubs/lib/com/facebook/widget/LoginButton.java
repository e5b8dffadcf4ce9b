/*
 * Stand-in for the Facebook SDK sign-in: the login button, inflated from a layout. A click
 * opens a new active Session at once (see Session.openForRead): it opens when the system
 * property "facebook.uid" is set and is refused otherwise. The result reaches the session
 * callbacks (those of UiLifecycleHelper) on the main looper.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private List<String> mReadPermissions = new ArrayList<>();

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Accepted for the callers' sake: results go to the active-session callbacks anyway.
     */
    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(String... permissions) {
        mReadPermissions = new ArrayList<>(Arrays.asList(permissions));
    }

    @Override
    public boolean performClick() {
        super.performClick();
        Session session = new Session(getContext());
        Session.setActiveSession(session);
        session.openForRead(mReadPermissions);
        return true;
    }
}
