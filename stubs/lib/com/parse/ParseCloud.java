/*
 * Stand-in for the Parse SDK: cloud functions, run by the in-memory backend (see
 * LocalBackend.callFunction). The callback runs later on the main looper.
 */
package com.parse;

import java.util.Map;

public class ParseCloud {

    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params,
            final FunctionCallback<T> callback) {
        Object result = null;
        ParseException error = null;
        try {
            result = LocalBackend.callFunction(name, params);
        } catch (ParseException e) {
            error = e;
        }
        final T answer = (T) result;
        final ParseException failure = error;
        LocalBackend.post(new Runnable() {
            public void run() {
                callback.done(answer, failure);
            }
        });
    }
}
