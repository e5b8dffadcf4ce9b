/*
 * Stand-in for the Facebook SDK sign-in: the "me" profile request, no network. With an opened
 * session and the system property "facebook.uid" set, it answers a GraphUser whose id is
 * facebook.uid, "name" is facebook.name and "email" is facebook.email (null when absent).
 * Otherwise the user is null and the Response carries an error. The answer is posted to the
 * main looper.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * The session and the properties are read when the posted answer runs.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                answer();
            }
        });
    }

    private void answer() {
        GraphUser user = null;
        Response response;
        String uid = System.getProperty("facebook.uid");
        if (mSession == null || !mSession.isOpened()) {
            response = new Response(null, new FacebookException("No open session"));
        } else if (uid == null || uid.isEmpty()) {
            response = new Response(null, new FacebookException("Unknown user"));
        } else {
            user = new MeUser(uid, System.getProperty("facebook.name"),
                    System.getProperty("facebook.email"));
            response = new Response(user, null);
        }
        if (mCallback != null) {
            mCallback.onCompleted(user, response);
        }
    }

    private static final class MeUser implements GraphUser {
        private final Map<String, Object> mProperties = new HashMap<>();

        MeUser(String id, String name, String email) {
            mProperties.put("id", id);
            mProperties.put("name", name);
            mProperties.put("email", email);
        }

        @Override
        public Object getProperty(String propertyName) {
            return mProperties.get(propertyName);
        }

        @Override
        public String getId() {
            return (String) mProperties.get("id");
        }

        @Override
        public String getName() {
            return (String) mProperties.get("name");
        }
    }
}
