/*
 * Read-only view of one stored message, taken from a cursor's current row, exposing its text,
 * sender name, image URL and time. isCurrentUser compares the stored numeric sender id as a string
 * with the logged-in user's id.
 */
package com.ixvadex.carshare.model;

import android.database.Cursor;
import android.util.Log;

import java.util.Date;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class Message {


    MessageDbHelper.DBMessage mObject;
    /**
     * The cursor must already be positioned on a row. A null cursor leaves mObject null, and every
     * getter then fails.
     */
    public Message(Cursor cursor){
        if (cursor != null) {
            mObject = cupboard().withCursor(cursor).get(MessageDbHelper.DBMessage.class);
            if (mObject == null) {
                Log.e("carshare", "Fail to get record");
            }
        }
    }

    public String getText() {
        return mObject.text;
    }
    public String getUserName() {
        return mObject.userName;
    }
    public String getImageUrl() {
        return mObject.imageUrl;
    }
    public Date getCreatedAt() {
        return mObject.createdAt;
    }

    public boolean isPendingMessage() {
        return false;
    }

    public boolean isCurrentUser() {
        String currentUserId = CarShareSession.sharedSession().getLoginUser().getUserId();
        // The int id is compared as text; for example, userId 42 becomes "42" and matches a login
        // id of "42".
        return String.valueOf(mObject.userId).equals(currentUserId);
    }

    Conversation mConversation;

}
