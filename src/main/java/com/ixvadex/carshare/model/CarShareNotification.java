/*
 * Wraps a push notification's channel and JSON payload and loads the conversation it refers to
 * from Parse. getConversation requires a session Parse client and a logged-in user. It then
 * fetches, in the background, the object whose id is the payload's conversationId and returns a
 * Conversation or an error message through OnLoaded.
 */
package com.ixvadex.carshare.model;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;

public class CarShareNotification {
    
    String mChannel;
    JSONObject mObject;
    
    public CarShareNotification(String channel, JSONObject object) {
        mChannel = channel;
        mObject = object;
    }
    
    public String getConversationObjectId() {
        // An absent key gives an empty string, which is still used as the object id.
        return mObject.optString("conversationId");
    }

    public abstract static class OnLoaded {
        public abstract void done(Conversation conv, String errorMsg);
    }
    
    public void getConversation(final OnLoaded callback) {
        ParseClient parseClient = CarShareSession.sharedSession().getParseClient();

        // Without a login, the callback runs at once on the calling thread with a fixed message,
        // and no query is made.
        if (parseClient == null || ParseUser.getCurrentUser() == null) {
            callback.done(null, "Need to login first");
            return;
        }
        
        ParseQuery query = new ParseQuery(ParseClient.ENTITY_CONVERSATION);
        query.getInBackground(getConversationObjectId(), new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException parseError) {
                if (parseObject != null) {
                    Conversation conv = new Conversation(parseObject);
                    callback.done(conv, null);
                } else {
                    callback.done(null, parseError.getLocalizedMessage());
                }
            }
        });
        
    }
}
