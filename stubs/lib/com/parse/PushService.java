/*
 * Stand-in for the Parse SDK: push channel subscriptions. No pushes are delivered; it only keeps
 * the subscribed channels (in the order first subscribed).
 */
package com.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PushService {

    private static final Set<String> sChannels = new LinkedHashSet<String>();

    /** Nothing is delivered here, so the activity is not kept. */
    public static void setDefaultPushCallback(Context context, Class<?> cls) {
    }

    public static synchronized void subscribe(Context context, String channel, Class<?> cls) {
        sChannels.add(channel);
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        sChannels.remove(channel);
    }

    /** A copy: the caller may unsubscribe while it walks the list. */
    public static synchronized List<String> getSubscriptions(Context context) {
        return new ArrayList<String>(sChannels);
    }

    static synchronized void clear() {
        sChannels.clear();
    }
}
