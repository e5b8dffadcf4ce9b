/*
 * Stand-in for the Facebook SDK sign-in: a login session kept in memory, no network.
 * Opening succeeds at once with a fresh random access token when the system property
 * "facebook.uid" is set, and is refused (CLOSED_LOGIN_FAILED with an exception) when it is not.
 * State changes are delivered to the callbacks later, posted to the main looper. Callbacks
 * added through UiLifecycleHelper follow whichever session is active, so a session opened
 * later also reaches them.
 */
package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;
    // Callbacks that hear every state change of the active session, whichever it is.
    private static final List<StatusCallback> sActiveSessionCallbacks = new ArrayList<>();

    private final List<StatusCallback> mCallbacks = new ArrayList<>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    /**
     * The context is not used; it is taken to match the usual constructor.
     */
    public Session(Context context) {
    }

    /**
     * May be null when no session was ever opened. A closed session stays active until another
     * one replaces it.
     */
    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    static void addActiveSessionCallback(StatusCallback callback) {
        if (callback != null && !sActiveSessionCallbacks.contains(callback)) {
            sActiveSessionCallbacks.add(callback);
        }
    }

    static void removeActiveSessionCallback(StatusCallback callback) {
        sActiveSessionCallbacks.remove(callback);
    }

    /**
     * Opens a session still in state CREATED; the permissions are not checked. With
     * "facebook.uid" set it becomes OPENED with a fresh access token; otherwise it becomes
     * CLOSED_LOGIN_FAILED and the callbacks get a FacebookException("Login refused").
     */
    public void openForRead(List<String> readPermissions) {
        if (mState != SessionState.CREATED) {
            throw new IllegalStateException("Session was already opened or closed: " + mState);
        }
        mState = SessionState.OPENING;
        String uid = System.getProperty("facebook.uid");
        if (uid != null && !uid.isEmpty()) {
            mAccessToken = UUID.randomUUID().toString().replace("-", "");
            setState(SessionState.OPENED, null);
        } else {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login refused"));
        }
    }

    /**
     * Clears the token and moves to CLOSED. Callbacks are told only if the session was not
     * already closed.
     */
    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        if (!mState.isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * The callbacks registered now are told later on the main looper; one removed in between
     * is skipped.
     */
    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        final Set<StatusCallback> targets = new LinkedHashSet<>(mCallbacks);
        if (this == sActiveSession) {
            targets.addAll(sActiveSessionCallbacks);
        }
        if (targets.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : targets) {
                    if (mCallbacks.contains(callback) || sActiveSessionCallbacks.contains(callback)) {
                        callback.call(Session.this, state, exception);
                    }
                }
            }
        });
    }
}
