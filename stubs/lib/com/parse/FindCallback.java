/*
 * Stand-in for the Parse SDK: callback run on the main looper when the work is done.
 */
package com.parse;

import java.util.List;

public abstract class FindCallback<T extends ParseObject> {

    public abstract void done(List<T> objects, ParseException e);
}
