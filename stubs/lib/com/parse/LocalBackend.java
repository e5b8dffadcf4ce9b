/*
 * Stand-in for the Parse SDK: the in-memory backend behind ParseObject, ParseQuery, ParseUser and
 * ParseCloud. One store per class name, shared by the app and the CarShare stub server (which may
 * run on another thread), so every access holds LOCK. It applies the chat rules the app relies on:
 * a new Conversation gets a Participation for its owner and renter, a new Message updates its
 * conversation and the other side's unread count, and the cloud function "fetchMessages".
 */
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every Parse class as an in-memory table in this JVM, where the Parse SDK sends objects to
 * a hosted server. Saves, queries, logins and cloud calls in this stub all finish at call time
 * under LOCK. Only the callback is posted to the main looper.
 */
final class LocalBackend {

    static final Object LOCK = new Object();
    static final String USER_CLASS = "_User";

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Map<String, LinkedHashMap<String, ParseObject>> sTables =
            new HashMap<String, LinkedHashMap<String, ParseObject>>();
    private static ParseUser sCurrentUser;
    private static long sLastTime;

    private LocalBackend() {
    }

    /** Runs the callback later on the main looper, as the real SDK delivers results. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void reset() {
        synchronized (LOCK) {
            sTables.clear();
            sCurrentUser = null;
        }
    }

    static ParseUser getCurrentUser() {
        synchronized (LOCK) {
            return sCurrentUser;
        }
    }

    static void setCurrentUser(ParseUser user) {
        synchronized (LOCK) {
            sCurrentUser = user;
        }
    }

    /**
     * Strictly increasing timestamps, so saves in the same millisecond still order. Call it
     * holding LOCK.
     */
    static Date nextTime() {
        long now = Math.max(System.currentTimeMillis(), sLastTime + 1);
        sLastTime = now;
        return new Date(now);
    }

    /** Snapshot of a class's live objects, in creation order. */
    static List<ParseObject> all(String className) {
        synchronized (LOCK) {
            LinkedHashMap<String, ParseObject> table = sTables.get(className);
            return table == null ? new ArrayList<ParseObject>()
                    : new ArrayList<ParseObject>(table.values());
        }
    }

    static ParseObject get(String className, String objectId) {
        synchronized (LOCK) {
            LinkedHashMap<String, ParseObject> table = sTables.get(className);
            return table == null || objectId == null ? null : table.get(objectId);
        }
    }

    /** Equality used by queries: ParseObjects by objectId, anything else by equals. */
    static boolean matches(Object stored, Object wanted) {
        if (stored instanceof ParseObject && wanted instanceof ParseObject) {
            String id = ((ParseObject) stored).objectId;
            return id != null && id.equals(((ParseObject) wanted).objectId);
        }
        return stored == null ? wanted == null : stored.equals(wanted);
    }

    static void save(ParseObject object) {
        synchronized (LOCK) {
            boolean isNew = object.objectId == null;
            Date now = nextTime();
            if (isNew) {
                object.objectId = newObjectId();
                object.createdAt = now;
            }
            object.updatedAt = now;
            LinkedHashMap<String, ParseObject> table = sTables.get(object.className);
            if (table == null) {
                table = new LinkedHashMap<String, ParseObject>();
                sTables.put(object.className, table);
            }
            table.put(object.objectId, object);
            // The Parse SDK and server have no built-in rules for Conversation or Message. This
            // stub adds the Participation rows and the Message side effects inside save, still
            // holding LOCK, so they are in place before any callback runs.
            if (isNew && "Conversation".equals(object.className)) {
                addParticipation(object, object.getString("ownerUserId"));
                addParticipation(object, object.getString("renterUserId"));
            } else if (isNew && "Message".equals(object.className)) {
                messageAdded(object);
            }
        }
    }

    static ParseUser findUser(String username) {
        for (ParseObject o : all(USER_CLASS)) {
            ParseUser user = (ParseUser) o;
            if (username != null && username.equals(user.username)) {
                return user;
            }
        }
        return null;
    }

    private static String newObjectId() {
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            }
            id = sb.toString();
        } while (idInUse(id));
        return id;
    }

    private static boolean idInUse(String id) {
        for (LinkedHashMap<String, ParseObject> table : sTables.values()) {
            if (table.containsKey(id)) {
                return true;
            }
        }
        return false;
    }

    private static void addParticipation(ParseObject conversation, String userId) {
        ParseUser user = null;
        try {
            int id = Integer.parseInt(userId);
            for (ParseObject o : all(USER_CLASS)) {
                if (o.getInt("userId") == id) {
                    user = (ParseUser) o;
                }
            }
        } catch (NumberFormatException e) {
            // no such user: skip this side
        }
        if (user == null) {
            return;
        }
        ParseObject participation = new ParseObject("Participation");
        participation.put("user", user);
        participation.put("conversation", conversation);
        participation.put("unreadCount", 0);
        save(participation);
    }

    private static void messageAdded(ParseObject message) {
        ParseObject conversation = message.getParseObject("conversation");
        if (conversation == null) {
            return;
        }
        conversation.put("lastMessage", message);
        conversation.updatedAt = nextTime();
        ParseObject author = message.getParseObject("user");
        for (ParseObject p : participationsOf(conversation)) {
            if (author == null || !matches(p.getParseObject("user"), author)) {
                p.put("unreadCount", p.getInt("unreadCount") + 1);
            }
        }
    }

    private static List<ParseObject> participationsOf(ParseObject conversation) {
        List<ParseObject> result = new ArrayList<ParseObject>();
        for (ParseObject p : all("Participation")) {
            if (matches(p.getParseObject("conversation"), conversation)) {
                result.add(p);
            }
        }
        return result;
    }

    /** Cloud functions. Only "fetchMessages" exists. */
    static Object callFunction(String name, Map<String, ?> params) throws ParseException {
        // Parse runs cloud functions as code deployed on its server. Here the single known name
        // runs in this JVM, and any other name fails at once with code 141.
        if (!"fetchMessages".equals(name)) {
            throw new ParseException(141, "function not found: " + name);
        }
        synchronized (LOCK) {
            ParseUser caller = sCurrentUser;
            if (caller == null) {
                throw new ParseException(209, "no current user");
            }
            Object conversationId = params.get("conversationObjectId");
            Object limitParam = params.get("limit");
            int limit = limitParam instanceof Number ? ((Number) limitParam).intValue()
                    : Integer.MAX_VALUE;
            Date beginTime = (Date) params.get("beginTime");
            Date endTime = (Date) params.get("endTime");

            List<ParseObject> messages = new ArrayList<ParseObject>();
            for (ParseObject m : all("Message")) {
                ParseObject conversation = m.getParseObject("conversation");
                Date createdAt = m.createdAt;
                if (conversation != null && conversation.objectId != null
                        && conversation.objectId.equals(conversationId)
                        && (beginTime == null || createdAt.after(beginTime))
                        && (endTime == null || createdAt.before(endTime))) {
                    messages.add(m);
                }
            }
            Collections.sort(messages, new Comparator<ParseObject>() {
                public int compare(ParseObject a, ParseObject b) {
                    return a.createdAt.compareTo(b.createdAt);
                }
            });
            if (messages.size() > limit) {
                messages = new ArrayList<ParseObject>(messages.subList(0, Math.max(limit, 0)));
            }

            ParseObject conversation = get("Conversation", String.valueOf(conversationId));
            if (conversation != null) {
                for (ParseObject p : participationsOf(conversation)) {
                    if (matches(p.getParseObject("user"), caller)) {
                        p.put("unreadCount", 0);
                    }
                }
            }
            return messages;
        }
    }
}
