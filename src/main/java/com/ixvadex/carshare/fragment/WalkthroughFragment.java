/*
 * Runs a Facebook login from this screen and then signs the user in to the carshare server with
 * that Facebook session. The visible button calls login(), which clears any active Facebook
 * session, marks a login as running, disables the button, shows the spinner and clicks the hidden
 * SDK LoginButton. The SDK then reports session changes to onSessionStateChange. When the session
 * opens, onFacebookDidLogin hands it to CarShareSession; on success the session is saved and the
 * screen is popped. A Facebook error or a server failure shows a dialog, and onLoginDidEnd
 * restores the button and spinner.
 */
package com.ixvadex.carshare.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;
import com.ixvadex.carshare.MainActivity;
import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.util.AlertDialogUtil;

public class WalkthroughFragment extends FacebookFragment {
    /**
     * Lets onSessionStateChange ignore session events this screen's button did not start; it is
     * saved and restored so a login in progress survives recreation of the fragment.
     */
    private boolean isLogining = false;
    private LoginButton mAuthButton;
    private Button mLoginButton;
    private ProgressBar mFacebookLoadingProgress;
    /**
     * Set only when Facebook reports an error during a login; cleared at the start of the next
     * login and when a session later opens.
     */
    private AlertDialog mErrorDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restores the running-login flag so a session that opens after recreation still goes on
        // to the server login.
        if (savedInstanceState != null) {
            isLogining = savedInstanceState.getBoolean("is_logining");
        }
        View v = inflater.inflate(R.layout.walkthrough_fragment, container, false);

        mAuthButton = (LoginButton) v.findViewById(R.id.authButton);
        mAuthButton.setFragment(this);
        // These permissions take effect when login() triggers this button's click.
        mAuthButton.setReadPermissions("basic_info", "email");

        mLoginButton = (Button) v.findViewById(R.id.facebookLoginButton);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });

        mFacebookLoadingProgress = (ProgressBar) v.findViewById(R.id.facebookLoadingProgress);
        return v;
    }

    /**
     * Clearing the token first makes the SDK run a new login rather than reuse the stored session;
     * the button stays disabled until onLoginDidEnd runs.
     */
    private void login() {
        mErrorDialog = null;
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
        isLogining = true;
        mLoginButton.setEnabled(false);
        mFacebookLoadingProgress.setVisibility(View.VISIBLE);
        mAuthButton.performClick();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_logining", isLogining);
    }

    @Override
    public boolean shouldHideActionBar() {
        return true;
    }

    // facebook callback
    @Override
    public void onSessionStateChange(Session session, SessionState state, Exception exception) {
        super.onSessionStateChange(session, state, exception);
        // The flag is cleared before the server call so a second opened event cannot start another
        // server login.
        if (isLogining && state.isOpened()) {
            // Logged into Facebook
            if (isAdded() && mErrorDialog != null && mErrorDialog.isShowing()) {
                mErrorDialog.dismiss();
                mErrorDialog = null;
            }
            isLogining = false;
            onFacebookDidLogin();
        } else if (isLogining && exception != null) {
            String message = String.format("Please retry. If the problem persists contact us and mention this error code: %s",
                    exception.getMessage());
            mErrorDialog = AlertDialogUtil.showAlertDialog(getActivity(), "Something went wrong", message);
            mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    if (isAdded()) {
                        onLoginDidEnd();
                    }
                }
            });
        }
    }

    // with facebook login successful, now connect to carshare server
    private void onFacebookDidLogin() {
        // Kept for saving the session: the user may leave this screen before the server answers.
        final MainActivity activity = getMainActivity();
        // onLoginDidEnd runs first for both outcomes so the button and spinner are reset before
        // the result is handled.
        CarShareSession.sharedSession().userDidLoginFacebook(activity, new CarShareSession.OnLoginResult() {
            public void done(boolean success, String errorMessage) {
                onLoginDidEnd();
                if (success) {
                    CarShareSession.saveCurrentSession(activity.getPreferences());
                    onCarshareDidLogin();
                } else if (isAdded()){
                    AlertDialogUtil.showAlertDialog(getActivity(), "Login failed", errorMessage);
                }
            }
        });
    }

    /**
     * Shared by the error dialog's dismiss listener and the server login result.
     */
    private void onLoginDidEnd() {
        mLoginButton.setEnabled(true);
        mFacebookLoadingProgress.setVisibility(View.INVISIBLE);
    }

    private void onCarshareDidLogin() {
        Log.d("carshare", "Carshare login success");
        // The back navigation is skipped when the fragment is no longer attached, for example
        // after the user left during the server call.
        if (isAdded()) {
            ((MainActivity) getActivity()).popback();
        }
    }
}
