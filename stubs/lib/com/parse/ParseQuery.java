/*
 * Stand-in for the Parse SDK: a query on one class of the in-memory backend. The work happens at
 * call time (the result is a snapshot list of the live objects, in creation order); the callback
 * runs later on the main looper.
 */
package com.parse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {

    private final String mClassName;
    private final Map<String, Object> mEquals = new LinkedHashMap<String, Object>();

    public ParseQuery(String className) {
        mClassName = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    /** Equal by equals; ParseObject values are equal by objectId. */
    public ParseQuery<T> whereEqualTo(String key, Object value) {
        mEquals.put(key, value);
        return this;
    }

    /** Nothing to do: stored objects are live, so pointers are always filled in. */
    public ParseQuery<T> include(String key) {
        return this;
    }

    @SuppressWarnings("unchecked")
    public void findInBackground(final FindCallback<T> callback) {
        final List<T> result = new ArrayList<T>();
        for (ParseObject object : LocalBackend.all(mClassName)) {
            boolean match = true;
            for (Map.Entry<String, Object> e : mEquals.entrySet()) {
                match = match && LocalBackend.matches(object.get(e.getKey()), e.getValue());
            }
            if (match) {
                result.add((T) object);
            }
        }
        LocalBackend.post(new Runnable() {
            public void run() {
                callback.done(result, null);
            }
        });
    }

    /** Not found: the callback gets null and an error. */
    @SuppressWarnings("unchecked")
    public void getInBackground(String objectId, final GetCallback<T> callback) {
        final T object = (T) LocalBackend.get(mClassName, objectId);
        LocalBackend.post(new Runnable() {
            public void run() {
                callback.done(object, object == null
                        ? new ParseException(101, "no results found for query") : null);
            }
        });
    }
}
