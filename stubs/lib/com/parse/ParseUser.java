/*
 * Stand-in for the Parse SDK: an account in the in-memory backend, and the current (logged-in)
 * user. Accounts are made with signUp by the CarShare stub server; the app logs in with them.
 */
package com.parse;

public class ParseUser extends ParseObject {

    String username;
    private String mPassword;

    public ParseUser() {
        super(LocalBackend.USER_CLASS);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Stores the account at once. Throws when the username is missing or taken. Unlike a login,
     * it leaves the current user as it is.
     */
    public void signUp() throws ParseException {
        synchronized (LocalBackend.LOCK) {
            if (username == null || username.length() == 0) {
                throw new ParseException(200, "username is missing");
            }
            if (LocalBackend.findUser(username) != null) {
                throw new ParseException(202, "username " + username + " already taken");
            }
            LocalBackend.save(this);
        }
    }

    public static ParseUser getCurrentUser() {
        return LocalBackend.getCurrentUser();
    }

    /**
     * The matching account becomes the current user at once; the callback runs later on the main
     * looper with the user, or with null and an error.
     */
    public static void logInInBackground(String username, String password,
            final LogInCallback callback) {
        ParseUser found = LocalBackend.findUser(username);
        if (found != null && (password == null ? found.mPassword != null
                : !password.equals(found.mPassword))) {
            found = null;
        }
        final ParseUser user = found;
        if (user != null) {
            LocalBackend.setCurrentUser(user);
        }
        LocalBackend.post(new Runnable() {
            public void run() {
                callback.done(user, user == null
                        ? new ParseException(101, "invalid login parameters") : null);
            }
        });
    }

    public static void logOut() {
        LocalBackend.setCurrentUser(null);
    }
}
