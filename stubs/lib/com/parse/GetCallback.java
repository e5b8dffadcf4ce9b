/*
 * Stand-in for the Parse SDK: callback run on the main looper when the work is done.
 */
package com.parse;

public abstract class GetCallback<T extends ParseObject> {

    public abstract void done(T object, ParseException e);
}
