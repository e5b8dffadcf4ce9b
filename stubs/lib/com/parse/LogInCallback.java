/*
 * Stand-in for the Parse SDK: callback run on the main looper when the work is done.
 */
package com.parse;

public abstract class LogInCallback {

    public abstract void done(ParseUser user, ParseException e);
}
