/*
 * Stand-in for the Parse SDK: a stored object of a named class, its fields kept by key. Objects
 * are live: a query hands out the stored instances themselves, so pointers need no fetching.
 */
package com.parse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ParseObject {

    final String className;
    String objectId;
    Date createdAt;
    Date updatedAt;
    private final Map<String, Object> mData = new HashMap<String, Object>();

    public ParseObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        synchronized (LocalBackend.LOCK) {
            mData.put(key, value);
        }
    }

    Object get(String key) {
        synchronized (LocalBackend.LOCK) {
            return mData.get(key);
        }
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    /** 0 when the key is missing or not a number. */
    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public ParseObject getParseObject(String key) {
        Object value = get(key);
        return value instanceof ParseObject ? (ParseObject) value : null;
    }

    public ParseUser getParseUser(String key) {
        Object value = get(key);
        return value instanceof ParseUser ? (ParseUser) value : null;
    }

    public ParseFile getParseFile(String key) {
        Object value = get(key);
        return value instanceof ParseFile ? (ParseFile) value : null;
    }

    /** Null until the first save. */
    public String getObjectId() {
        synchronized (LocalBackend.LOCK) {
            return objectId;
        }
    }

    public Date getCreatedAt() {
        synchronized (LocalBackend.LOCK) {
            return createdAt;
        }
    }

    public Date getUpdatedAt() {
        synchronized (LocalBackend.LOCK) {
            return updatedAt;
        }
    }

    /** Saves at once; nobody is told. */
    public void saveInBackground() {
        LocalBackend.save(this);
    }

    /** Saves at once; the callback runs later on the main looper. */
    public void saveInBackground(final SaveCallback callback) {
        LocalBackend.save(this);
        if (callback != null) {
            LocalBackend.post(new Runnable() {
                public void run() {
                    callback.done(null);
                }
            });
        }
    }
}
