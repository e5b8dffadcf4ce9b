/*
 * Stand-in for the Parse SDK: callback run on the main looper when the work is done.
 */
package com.parse;

public abstract class FunctionCallback<T> {

    public abstract void done(T result, ParseException e);
}
