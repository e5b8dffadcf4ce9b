/*
 * Turns a JSON array of bookings for one side, owner or renter, into Booking objects sorted with
 * the latest pickup first. getPendingCount uses that side to decide which states need the user's
 * attention.
 */
package com.ixvadex.carshare.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class BookingList {
    ArrayList<Booking> mBookings = new ArrayList<Booking>();
    JSONArray mJSON;
    Type mType;
    public enum Type {
        Owner,
        Renter
    }

    /**
     * Leaves the list empty and the type null, so length() is 0 and getPendingCount returns 0.
     */
    public BookingList() {

    }

    public BookingList(JSONArray jsonArray, Type type) {
        mType = type;
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                mBookings.add(new Booking(jsonArray.optJSONObject(i)));
            }
            // latest pickup date first
            Collections.sort(mBookings, new Comparator<Booking>() {
                public int compare(Booking a, Booking b) {
                    // Comparing b with a reverses the natural order: pickups on 1 Mar and 5 Mar
                    // put 5 Mar first.
                    return (a == b) ? 0 :
                            (a == null) ? 1 :
                                    (b == null) ? -1 :
                                            b.getPickupDate().compareTo(a.getPickupDate());
                }
            });
        }
    }

    public int length() {
        return mBookings.size();
    }

    public Type getType() {
        return mType;
    }

    /**
     * Owners count bookings awaiting their response; renters count those pending payment or with
     * payment in progress. Other states add nothing.
     */
    public int getPendingCount() {
        int pendingCount = 0;
        for (Booking booking : mBookings) {
            if (mType == Type.Owner && booking.getState().equals(Booking.BookingStateAwaitingOwnerResponse)) {
                pendingCount += 1;
            } else if (mType == Type.Renter && (booking.getState().equals(Booking.BookingStatePendingPayment) ||
                                                booking.getState().equals(Booking.BookingStatePaymentInProgress))) {
                pendingCount += 1;
            }
        }
        return pendingCount;
    }

    public Booking getBookingAt(int position) {
        // ArrayList throws IndexOutOfBoundsException for a position outside 0 to length() - 1.
        return mBookings.get(position);
    }
}
