/*
 * Wraps one review's JSON for display. The author fields come from a nested "user" object and are
 * null when that object is absent. `getCommentText` replaces a null or empty comment with a fixed
 * placeholder.
 */
package com.ixvadex.carshare.model;

import com.ixvadex.carshare.util.JSONUtil;

import org.json.JSONObject;

public class Review {
	private JSONObject mObject;
	
	public Review(JSONObject obj) {
		mObject = obj;
	}
	
	public String getComment() {
		return JSONUtil.getString(mObject, "comment");
	}
	
	public String getCommentText() {
		// Get comment. If comment is null or only empty string, use "No Comment Added".
		String text = getComment();
		if (text == null || text.length() == 0) {
			text = "No Comment Added";
		}
		
		return text;
	}
	
	public String getUserFullname() {
		JSONObject userJson = JSONUtil.getObject(mObject, "user");
		return userJson != null ? JSONUtil.getString(userJson, "full_name") : null;
	}
	
	public String getUserId() {
		JSONObject userJson = JSONUtil.getObject(mObject, "user");
		return userJson != null ? JSONUtil.getString(userJson, "id") : null;
	}
	
	public String getUserFacebookId() {
		JSONObject userJson = JSONUtil.getObject(mObject, "user");
		return userJson != null ? JSONUtil.getString(userJson, "fb_uid") : null;
	}
	
	public int getRating() {
		// The cast truncates, so a rating of 4.7 reads as 4.
		return (int)JSONUtil.getDouble(mObject, "rating");
	}
}
