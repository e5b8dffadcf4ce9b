/*
 * Keeps participation wrappers in the order they were given, so the update-time sort from the
 * query survives, and offers indexed access and a summed unread total.
 */
package com.ixvadex.carshare.model;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class ParticipationList {

	List<Participation> mParticipations = new ArrayList<Participation>();
	
	public ParticipationList() {
	}
	
	public ParticipationList(List<ParseObject> participationObjects) {
		for (ParseObject obj : participationObjects) {
			mParticipations.add(new Participation(obj));
		}
	}
	
	public int length() {
		return mParticipations != null ? mParticipations.size() : 0;
	}
	
	public Participation getParticipationAt(int i) {
		return mParticipations.get(i);
	}
	
	/**
	 * Adds the per-conversation counts: unread counts of 2, 0 and 3 give 5.
	 */
	public int getUnreadCount() {
		int count = 0;
		for (Participation p : mParticipations) {
			count += p.getUnreadCount();
		}
		
		return count;
	}
}
