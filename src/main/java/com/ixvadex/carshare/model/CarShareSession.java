/*
 * Holds the app-wide login state: the logged-in user, cached booking and participation lists with
 * pending and unread counts taken from them, and the Parse client. Only the login user is
 * persisted; saveCurrentSession writes it to SharedPreferences as JSON, and restorePreviousSession
 * rebuilds the session from it and re-runs userDidLoginCarshare. Facebook login runs in two steps:
 * userDidLoginFacebook fetches the Graph "me" user, then sends the request built by
 * loginWithFacebbok to the backend, stores the returned user and starts Parse.
 * userDidLogoutFacebook removes the stored session, logs out of Parse and Facebook, clears the
 * caches and installs a fresh empty session.
 */
package com.ixvadex.carshare.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.parse.ParseUser;
import com.ixvadex.carshare.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarShareSession {
    /**
     * The shared instance; within this class it is assigned only by restorePreviousSession and
     * userDidLogoutFacebook, so sharedSession returns null until one of them has run.
     */
    static CarShareSession mSharedSession = null;

    private User mLoginUser;

    private BookingList  mCachedOwnerBookings;
    private BookingList  mCachedRenterBookings;
    private ParticipationList mCachedParticipants;
    /**
     * Pending counts are captured when a list is set, so getCachedPendingCount never walks the
     * lists.
     */
    private int mCachedOwnerPendingCount;
    private int mCachedRenterPendingCount;
    private int mCachedUnreadCount;

    /**
     * A user with id -1 counts as not logged in, as does a missing user.
     */
    public boolean isLogin(){
        return mLoginUser != null && mLoginUser.getId() != -1;
    }

    /**
     * Reads Parse's own current-user state, which is independent of mLoginUser.
     */
    public boolean isParseLogin() { return ParseUser.getCurrentUser() != null; }

    public User getLoginUser() {
        return mLoginUser;
    }

    public void setLoginUser(User loginUser) {
        mLoginUser = loginUser;
    }

    public static CarShareSession sharedSession() {
        return mSharedSession;
    }
    public BookingList getCachedOwnerBookings() {
        return mCachedOwnerBookings;
    }
    public BookingList getCachedRenterBookings() {
        return mCachedRenterBookings;
    }

    /**
     * Passing null clears the owner list and resets its pending count to 0; otherwise the count is
     * recomputed from the new list.
     */
    public void setCachedOwnerBookings(BookingList cachedBooking) {
        mCachedOwnerBookings = cachedBooking;
        mCachedOwnerPendingCount = 0;
        if (cachedBooking != null) {
            mCachedOwnerPendingCount = cachedBooking.getPendingCount();
        }
    }

    public void setCachedRenterBookings(BookingList cachedBookings) {
        mCachedRenterBookings = cachedBookings;
        mCachedRenterPendingCount = 0;
        if (cachedBookings != null) {
            mCachedRenterPendingCount = cachedBookings.getPendingCount();
        }
    }

    public ParticipationList getCachedParticipants() {
        return mCachedParticipants;
    }

    /**
     * Owner and renter pending counts are summed; for example, 2 owner plus 3 renter gives 5.
     */
    public int getCachedPendingCount() {
        return mCachedOwnerPendingCount + mCachedRenterPendingCount;
    }

    public int getCachedUnreadCount() { return mCachedUnreadCount; }
    /**
     * Bumps the count locally without re-reading the participants; the next setCachedParticipants
     * call replaces it with the list's own unread count.
     */
    public void incrementCachedUnreadCount() {mCachedUnreadCount = mCachedUnreadCount + 1;}

    public void setCachedParticipants(ParticipationList cacheParticipants) {
        mCachedParticipants = cacheParticipants;
        mCachedUnreadCount = 0;
        if (mCachedParticipants != null) {
            mCachedUnreadCount = mCachedParticipants.getUnreadCount();
        }
    }

    private ParseClient mParseClient;
    public ParseClient getParseClient() {
        return mParseClient;
    }

    /**
     * Only "login_user" is written; the caches and the Parse client are not persisted, so a
     * restored session must rebuild the Parse client from the user.
     */
    public JSONObject asJSONObject(){
        JSONObject result = new JSONObject();
        try {
            if(mLoginUser != null) {
                JSONObject userJSON  = mLoginUser.asJSONObject();
                result.putOpt("login_user", userJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public CarShareSession() {
    }
    /**
     * If "login_user" is absent, mLoginUser stays null and isLogin returns false.
     */
    public CarShareSession(JSONObject data) {
        JSONObject userJSON = data.optJSONObject("login_user");
        if(userJSON != null) {
            mLoginUser = new User(userJSON);
        }
    }

    public static final String ACTION_UNREAD_COUNT_DID_UPDATE = "ACTION_UNREAD_COUNT_DID_UPDATE";
    public static final String PREF_CURRENT_SESSION_KEY = "current_session";
    public static void saveCurrentSession(SharedPreferences pref){
        final String jsonString = mSharedSession.asJSONObject().toString();
        pref.edit().putString(PREF_CURRENT_SESSION_KEY, jsonString).commit();
    }

    /**
     * When no string is stored or the JSON fails to parse, an empty session is installed instead,
     * so sharedSession is non-null after this call.
     */
    public static void restorePreviousSession(SharedPreferences pref) {
        boolean valid = false;
        String jsonString = pref.getString(PREF_CURRENT_SESSION_KEY, null);
        JSONObject jsonInfo;
        if(jsonString != null) {
            try {
                jsonInfo = new JSONObject(jsonString);
                mSharedSession = new CarShareSession(jsonInfo);
                mSharedSession.userDidLoginCarshare();
                valid = true;
            } catch (JSONException e) {
                Log.e("carshare", "Fail to restore session");
                e.printStackTrace();
            }
        }
        if (!valid) {
            mSharedSession = new CarShareSession();
        }
    }

    /**
     * Builds {"user": {fb_uid, fb_access_token, full_name, email}}, with a missing name or email
     * sent as an empty string. The request is not sent here: the caller chains onEnd and commit,
     * and onJSONBody stores the response JSON as the parsed object.
     */
    public CarShareAPI.Request loginWithFacebbok(GraphObject me, String fbUid, String fbAccessToken ) {
        JSONObject payload = new JSONObject();
        JSONObject userPayload = new JSONObject();
        try {
            userPayload.put("fb_uid",fbUid)
                    .put("fb_access_token", fbAccessToken);
            String name = (String)me.getProperty("name");
            if(name == null) {
                name = "";
            }
            userPayload.put("full_name", name);
            String email = (String)me.getProperty("email");
            if(email == null) {
                email = "";
            }
            userPayload.put("email", email);
            payload.put("user", userPayload);
        } catch (JSONException e) {
            // A JSONException while building the payload is rethrown unchecked rather than
            // returning a half-built request.
            throw new RuntimeException(e);
        }

        return CarShareAPI.request("POST")
                .path("/users/sessions")
                .payload(payload)
                .onJSONBody(new CarShareAPI.CarShareAPICallback() {
                    @Override
                    public void done(CarShareAPI.Response r) {
                        r.setParsedObject(r.JSON());
                    }
                });
    }


    public abstract static class OnLoginResult {
        public abstract void done(boolean success, String errorMessage);
    }

    /**
     * Runs asynchronously. It reads the active Facebook session twice, once for the Graph "me"
     * request and once for the access token, so that session must stay open until the Graph call
     * completes.
     */
    public void userDidLoginFacebook(final MainActivity context, final OnLoginResult callback) {
        Request request = Request.newMeRequest(Session.getActiveSession(),
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser fbUser, Response response) {
                        if(fbUser != null) {
                            loginWithFacebbok(fbUser, fbUser.getId(), Session.getActiveSession().getAccessToken())
                                    .onEnd(new CarShareAPI.CarShareAPICallback() {
                                        @Override
                                        public void done(CarShareAPI.Response r) {
                                            // Success needs both a success status and a JSON body;
                                            // a success status with no body takes the failure
                                            // branch.
                                            if (r.isSuccess() && r.JSON() != null) {
                                                User user = new User(r.JSON());
                                                setLoginUser(user);
                                                // The callback runs before userDidLoginCarshare, so
                                                // at that moment getParseClient still returns the
                                                // previous client or null.
                                                callback.done(true, null);
                                                userDidLoginCarshare();
                                            } else {
                                                String errorMessage = null;
                                                if (r.JSON() != null) {
                                                    try {
                                                        // Only the first entry of the "errors" array is
                                                        // reported; if the body has no such array,
                                                        // errorMessage stays null.
                                                        JSONArray    errors = r.JSON().getJSONArray("errors");
                                                        errorMessage = errors.getString(0);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                callback.done(false, errorMessage);
                                            }
                                        }
                                    })
                                    .commit();
                        } else {
                            callback.done(false, "Unable to get your basic info from Facebook");
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * A Parse client is created only when the user carries a Parse token; otherwise mParseClient
     * keeps its previous value.
     */
    protected void userDidLoginCarshare() {
        if(mLoginUser!=null && mLoginUser.getParseToken() != null) {
            mParseClient = new ParseClient(this);
            mParseClient.userDidLogin();
        }
    }

    /**
     * The stored session is removed first, so a later restorePreviousSession starts empty even if
     * the steps after it fail.
     */
    public static void userDidLogoutFacebook(SharedPreferences pref) {

        pref.edit().remove(PREF_CURRENT_SESSION_KEY).commit();

        ParseClient.logout();
        Session fbSession = Session.getActiveSession();
        if(fbSession != null) {
            fbSession.closeAndClearTokenInformation();
        }

        // Clear cache
        CarShareSession.sharedSession().setCachedOwnerBookings(null);
        CarShareSession.sharedSession().setCachedRenterBookings(null);
        CarShareSession.sharedSession().setCachedParticipants(null);
        // The old instance's caches are cleared before it is replaced, so code still holding it
        // sees no bookings and zero counts; the new instance has no user.
        mSharedSession = new CarShareSession();
    }

}
