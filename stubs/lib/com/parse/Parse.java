/*
 * Stand-in for the Parse SDK: entry point. The real library talks to a hosted backend; this
 * replacement keeps every object in memory in this JVM (see LocalBackend) and is also the chat
 * backend for the running app.
 */
package com.parse;

import android.content.Context;

public class Parse {

    /**
     * Nothing to connect to: the in-memory backend is always ready.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
    }

    /**
     * Part of the stand-in only (the real SDK has no such call): empties the in-memory backend.
     * Clears stored objects and users, the current user and the push subscriptions. The CarShare
     * stub server calls it when it (re)loads its seed data.
     */
    public static void resetBackend() {
        LocalBackend.reset();
        PushService.clear();
    }
}
