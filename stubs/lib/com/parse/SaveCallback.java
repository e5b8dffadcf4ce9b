/*
 * Stand-in for the Parse SDK: callback run on the main looper when the work is done.
 */
package com.parse;

public abstract class SaveCallback {

    public abstract void done(ParseException e);
}
