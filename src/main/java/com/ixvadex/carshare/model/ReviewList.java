/*
 * Turns a JSON array into reviews in array order. A non-object entry becomes a review wrapping
 * null.
 */
package com.ixvadex.carshare.model;

import java.util.ArrayList;

import org.json.JSONArray;

public class ReviewList {
	ArrayList<Review> mReviews = new ArrayList<Review>();
	
	public ReviewList(JSONArray jsonArray) {
		for (int i = 0; i < jsonArray.length(); i++) {
			mReviews.add(new Review(jsonArray.optJSONObject(i)));
		}
	}
	
	public int length() {
		return mReviews.size();
	}
	
	public Review getReviewAt(int i) {
		return mReviews.get(i);
	}
}
