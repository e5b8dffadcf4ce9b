/*
 * Wraps one Parse participation record, which links a user to a conversation and carries an unread
 * count. The conversation wrapper is built on first use and cached. The opponent helpers find the
 * other party: if the login user is the renter, the owner is returned, otherwise the renter. The
 * static loader fetches participations through the session's Parse client and wraps them in a
 * `ParticipationList`.
 */
package com.ixvadex.carshare.model;

import android.util.Log;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class Participation {
	private ParseObject mObject;
	private Conversation mConversation;

	public Participation(ParseObject obj) {
		mObject = obj;
	}
	
	public Conversation getConversation() {
		if (mConversation == null) {
			// Built once; later calls return the same wrapper even if the underlying pointer
			// changes.
			mConversation = new Conversation(mObject.getParseObject("conversation"));
		}
		return mConversation;
	}
	
	public ParseUser getParseUser() {
		return (ParseUser)mObject.getParseObject("user");
	}
	
	public String getOpponentUserId() {
		User user = User.getLoginUser();
		Conversation c = getConversation();
		// For renter "9": login user "9" gets the owner's id, while any other login user gets "9".
		return c.getRenterUserId().equals(user.getUserId()) ? c.getOwnerUserId() : c.getRenterUserId();
	}
	
	public String getOpponentName() {
		User user = User.getLoginUser();
		if (user == null) {
			return "";
		} else {
			Conversation c = getConversation();
			return c.getRenterUserId().equals(user.getUserId()) ? c.getOwnerFullName() : c.getRenterFullName();
		}
	}
	
	public String getOpponentImageUrl() {
		User user = User.getLoginUser();
		if (user == null) {
			return "";
		} else {
			Conversation c = getConversation();
			// Avatar paths are requested at 80 by 80.
			return c.getRenterUserId().equals(user.getUserId()) ? 
				CarShareAPI.pathOfFacebookAvatar(c.getOwnerFacebookId(), 80, 80) :
				CarShareAPI.pathOfFacebookAvatar(c.getRenterFacebookId(), 80, 80);
		}
	}
	
	public String getLastMessageText() {
		Conversation c = getConversation();
		String text = c.getLastMessage();
		// A conversation with no last message shows as an empty string.
		return text == null ? "" : text;
	}
	
	public int getUnreadCount() {
		return mObject.getInt("unreadCount");
	}
	
	
	public static abstract class OnLoaded {
		public abstract void done(ParticipationList list, String error);
	}
	
	public static void getParticipations(final OnLoaded callback) {
		ParseClient client = CarShareSession.sharedSession().getParseClient();
		client.getParticipations(new FindCallback() {
			@Override
			public void done(List list, ParseException e) {
				// Failure passes a null list with the localized message; success passes a list and
				// a null error.
				if (e != null) {
					Log.d("Parse", "Loading Participations failed.");
					callback.done(null, e.getLocalizedMessage());
				} else {
					Log.d("Parse", "Participations loaded: " + list.size());
					callback.done(new ParticipationList(list), null);
				}
			}
		});
	}
}
