/*
 * Stands for a message the current user has typed but that has no stored backing object yet. Its
 * text and creation time are held locally, and it always reports itself as pending and as the
 * current user's.
 */
package com.ixvadex.carshare.model;

import java.util.Date;

public class PendingMessage extends Message {

	String mText;
	Date mCreatedTime;
	
	public PendingMessage(String text) {
		super(null);
		mText = text;
		mCreatedTime = new Date();
	}
	
	@Override
	public String getText() {
		return mText;
	}

	@Override
	public String getUserName() {
		// The name comes from the session's login user at call time, not when the message was
		// created.
		return CarShareSession.sharedSession().getLoginUser().getFullName();
	}

	@Override
	public String getImageUrl() {
		return null;
	}

	@Override
	public Date getCreatedAt() {
		return mCreatedTime;
	}

	@Override
	public boolean isPendingMessage() { return true; }

	@Override
	public boolean isCurrentUser() {
		return true;
	}
}
