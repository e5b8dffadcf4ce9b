/*
 * Wraps one booking's JSON object from the server and reads its fields on demand; only the pickup
 * and return dates are parsed once, in the constructor. The configure methods fill text views,
 * image views and action bars from those fields, passing car views to Car and loading Facebook
 * avatars through the image loader. The state string drives the icon, label, colour and pending
 * checks through lookup maps built on first use. Static and instance methods build CarShareAPI
 * requests that list, fetch, create, accept, decline, cancel or pay for bookings, all carrying the
 * logged-in user's auth token. List endpoints leave the raw JSON array as the parsed object, while
 * single-booking endpoints wrap it in a Booking. In a Parcel the booking travels as its JSON text.
 */
package com.ixvadex.carshare.model;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvadex.carshare.R;
import com.ixvadex.carshare.util.DateUtil;
import com.ixvadex.carshare.util.JSONUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Booking implements Parcelable {
    /**
     * The state values are compared as exact strings with getState(), so each must match the
     * server's "state" value; getState() returns the empty string when the field is missing or
     * null.
     */
    public static final String BookingStateUnknown = "";
    public static final String BookingStatePendingRenterConfirm = "pending";
    public static final String BookingStateAwaitingOwnerResponse = "awaiting_owner_response";
    public static final String BookingStateAccepted = "accepted";
    public static final String BookingStateOwnerReviewed = "owner_reviewed";
    public static final String BookingStateConfirmed = "confirmed";
    public static final String BookingStateDeclined = "rejected";
    public static final String BookingStateCancelled = "cancelled";
    public static final String BookingStateCancelledWithPenalty = "cancelled_with_penalty";
    public static final String BookingStatePendingPayment = "awaiting_payment_authorization";
    public static final String BookingStatePaymentInProgress = "payment_in_progress";
    /**
     * A double, so that getHours divides without integer truncation: 5,400,000 ms / 3,600,000.0 =
     * 1.5 hours.
     */
    static final double MSEC_PER_HOUR = 60 * 60 * 1000.0;

    /**
     * Stored as passed in, with no copy; getters read it on each call and setState writes into it,
     * so any other holder of this object sees the change.
     */
    JSONObject mJSON;
    /**
     * Parsed only in the constructor, so a later edit to the JSON dates does not update these.
     */
    Date mPickupDate;
    Date mReturnDate;
    /**
     * One map per instance, filled on the first getStateText call.
     */
    HashMap<String, String> stateText = null;
    /**
     * Static and shared by all bookings, filled on the first configureStateImageView call.
     */
    static HashMap<String, Integer> stateToIcon = null;

    /**
     * Builds a new Car from the nested "car" object on each call; returns null when the key is
     * absent or holds JSON null.
     */
    public Car getCar() {
        if (mJSON.isNull("car")) {
            return null;
        } else {
            return new Car(mJSON.optJSONObject("car"));
        }
    }

    /**
     * org.json's optDouble returns NaN when the key is absent.
     */
    public double getAuthorizeAmount() {
        return mJSON.optDouble("authorize_amount");
    }

    public String getSecureHash() {
        return mJSON.optString("secure_hash", "");
    }

    /**
     * Returns null both for a missing key and for an explicit JSON null, since isNull covers both.
     */
    public String getBookingRef() {
        if (!mJSON.isNull("booking_ref")) {
            return mJSON.optString("booking_ref", null);
        } else {
            return null;
        }
    }

    /**
     * Either date may come back null; getHours then gives 0 and the date-string getters give empty
     * text.
     */
    public Booking(JSONObject json) {
        mJSON = json;
        mPickupDate = JSONUtil.getDate(mJSON, "pickup_datetime");
        mReturnDate = JSONUtil.getDate(mJSON, "return_datetime");
    }

    public JSONObject getJSONObject() {
        return mJSON;
    }

    public void configureCarImageView(Activity activity, ImageView imageView, Car.ImageSize imageSize) {
        if (mJSON.isNull("car")) {
            imageView.setImageDrawable(null);
        } else {
            Car car = new Car(mJSON.optJSONObject("car"));
            car.configureCarImageView(activity, imageView, imageSize);
        }
    }

    public void configureRenterImageView(Activity activity, ImageView imageView, Car.ImageSize imageSize) {
        if (mJSON.isNull("renter_fb_uid")) {
            imageView.setImageDrawable(null);
        } else {
            // The avatar URL is built from the renter's Facebook id at 70 by 70; a missing or null
            // id clears the image instead.
            String url = CarShareAPI.pathOfFacebookAvatar(mJSON.optString("renter_fb_uid"), 70, 70);
            Log.d("carshare", "load fburl=" + url);
            ImageLoader.getInstance().displayImage(url, imageView);
        }
    }

    /**
     * Without a car, the avatar comes from the nested "owner" object; without either it is cleared.
     */
    public void configureOwnerImageView(Activity activity, ImageView imageView, Car.ImageSize imageSize) {
        Car car = this.getCar();
        if (car != null) {
            car.configureOwnerAvatarImageView(activity, imageView);
        } else if (mJSON.isNull("owner")) {
            imageView.setImageDrawable(null);
        } else {
            JSONObject owner = mJSON.optJSONObject("owner");
            String url = CarShareAPI.pathOfFacebookAvatar(owner.optString("fb_uid"), 70, 70);
            Log.d("carshare", "load fburl=" + url);
            ImageLoader.getInstance().displayImage(url, imageView);
        }
    }

    public void configureTitleTextView(TextView textView) {
        Car car = this.getCar();
        if (car == null) {
            textView.setText("");
        } else {
            car.configureTitleTextView(textView);
        }
    }

    public void configureRenterTitleTextView(TextView textView) {
        String renterName;

        // The isNull check makes an explicit JSON null show as empty text rather than the word
        // null.
        if (mJSON.isNull("renter_full_name")) {
            renterName = "";
        } else {
            renterName = mJSON.optString("renter_full_name");
        }
        textView.setText(renterName);
    }

    public void configureDetailTextView(TextView textView) {
        String hourString = getHourString();
        String dateString = getPickupDateString();
        // Joins duration and pickup time, for example "3.5 hours - 05 Mar at 10am".
        String detailString = String.format("%s - %s", hourString, dateString);
        textView.setText(detailString);
    }

    public void configureTotalRenterChargeTextView(TextView textView) {
        // %.0f rounds to whole units: a rental_fee of 40 and an insurance_fee of 5.5 give 45.5,
        // shown as "46".
        String totalRentalCharge = String.format("%.0f", getTotalRentalCharge());
        textView.setText(totalRentalCharge);
    }

    public void configureOwnerProfitTextView(TextView textView) {
        String ownerProfit = String.format("%.0f", getOwnerProfit());
        textView.setText(ownerProfit);
    }

    public void configureStateImageView(ImageView imageView) {
        // Several states share an icon; the empty state and any state without an entry clear the
        // image.
        if (stateToIcon == null) {
            stateToIcon = new HashMap<String, Integer> ();
            stateToIcon.put(BookingStatePendingRenterConfirm, R.drawable.icon_pending);
            stateToIcon.put(BookingStatePaymentInProgress, R.drawable.icon_money);
            stateToIcon.put(BookingStateAwaitingOwnerResponse, R.drawable.icon_pending);
            stateToIcon.put(BookingStateAccepted, R.drawable.icon_check_big);
            stateToIcon.put(BookingStateConfirmed, R.drawable.icon_check_big);
            stateToIcon.put(BookingStateDeclined, R.drawable.icon_cancelled);
            stateToIcon.put(BookingStateCancelled, R.drawable.icon_cancelled);
            stateToIcon.put(BookingStateCancelledWithPenalty, R.drawable.icon_cancelled);
            stateToIcon.put(BookingStatePendingPayment, R.drawable.icon_money);
            stateToIcon.put(BookingStateOwnerReviewed, R.drawable.icon_check_big);
        }
        String state = getState();
        if (stateToIcon.containsKey(state)) {
            imageView.setImageResource(stateToIcon.get(state));
        } else {
            imageView.setImageDrawable(null);
        }
    }

    public void configurePickupTimeTextView(TextView textView) {
        textView.setText(getPickupDateString());
    }

    public void configureReturnTimeTextView(TextView textView) {
        textView.setText(getReturnDateString());
    }

    public void configureRenterActionBar(ActionBar actionBar) {
        Car car = getCar();
        // Without a car, neither title nor subtitle is set and the bar keeps what it showed
        // before.
        if (car != null) {
            actionBar.setTitle(car.getTitle());
            actionBar.setSubtitle(String.format("%s - %s", this.getPickupDateString(), this.getReturnDateString()));
        }
    }

    public void configureActionBar(ActionBar actionBar) {
        String renterName;
        if (mJSON.isNull("renter_full_name")) {
            renterName = "";
        } else {
            renterName = mJSON.optString("renter_full_name");
        }
        // The owner-side title is the renter's name; the subtitle spans pickup to return.
        actionBar.setTitle(renterName);
        actionBar.setSubtitle(String.format("%s - %s", this.getPickupDateString(), this.getReturnDateString()));
    }

    public void configureRequestMessageCustomTextView(TextView textView) {
        String customText;
        if (mJSON.isNull("request_custom_message")) {
            customText = "";
        } else {
            customText = mJSON.optString("request_custom_message");
        }
        // An empty or missing message shows a fixed placeholder instead.
        if (customText.length() > 0) {
            textView.setText(customText);
        } else {
            textView.setText("No message was added.");
        }
    }

    public double getHours() {
        return getHours(mPickupDate, mReturnDate);
    }


    public static double getHours(Date pickupDate, Date returnDate) {
        // Example: pickup 10:00, return 13:30 gives 12,600,000 ms / 3,600,000.0 = 3.5 hours; if
        // either date is missing the result is 0, and a return before pickup gives a negative
        // value.
        if (pickupDate == null || returnDate == null) {
            return 0.0;
        } else {
            return (returnDate.getTime() - pickupDate.getTime()) / MSEC_PER_HOUR;
        }
    }


    public String getId() {
        // optString turns a numeric id into its string form; missing or JSON null gives null.
        return mJSON.isNull("id") ? null : mJSON.optString("id");
    }

    public int getRenterId() {
        // Gives -1 when absent; cancel() compares this with the logged-in user's id.
        return mJSON.optInt("renter_id", -1);
    }

    public String getRenterFullName() {
        return mJSON.optString("renter_full_name", null);
    }

    public String getRenterFacebookId() {
        return mJSON.optString("renter_fb_uid", null);
    }

    public double getDailyRate() {
        return mJSON.isNull("daily_rate") ? 0 : mJSON.optDouble("daily_rate");
    }

    public double getHourlyRate() {
        return mJSON.isNull("hourly_rate") ? 0 : mJSON.optDouble("hourly_rate");
    }

    public double getServerRentalPrice() {
        return mJSON.isNull("rental_fee") ? 0 : mJSON.optDouble("rental_fee");
    }

    public double getServerInsurancePrice() {
        return mJSON.isNull("insurance_fee") ? 0 : mJSON.optDouble("insurance_fee");
    }

    public double getTotalRentalCharge() {
        // Each fee counts as 0 when missing or null, so this equals getServerRentalPrice plus
        // getServerInsurancePrice.
        double total = 0;
        total += mJSON.isNull("rental_fee") ? 0 : mJSON.optDouble("rental_fee");
        total += mJSON.isNull("insurance_fee") ? 0 : mJSON.optDouble("insurance_fee");
        return total;
    }

    public double getOwnerProfit() {
        return mJSON.isNull("owner_profit") ? 0 : mJSON.optDouble("owner_profit");
    }

    public String getHourString() {
        return getHourString(mPickupDate, mReturnDate);
    }

    public static String getHourString(Date pickupDate, Date returnDate) {
        // The fractional part picks the format: 3.5 has mantissa 0.5, so "3.5 hours"; 2.0 and
        // 2.005 give "2 hours"; the plural needs more than 1, so 1.0 gives "1 hour" and 0.5 gives
        // "0.5 hour".
        double nhours = getHours(pickupDate, returnDate);
        double nmantissa = nhours - (long) nhours;
        String s = nhours > 1 ? "s" : "";

        if (nmantissa > 0.01) {
            return String.format("%.1f hour%s", nhours, s);
        } else {
            return String.format("%.0f hour%s", nhours, s);
        }
    }

    public Date getPickupDate() {
        return mPickupDate;
    }

    public String getPickupDateString() {
        String pickupDate;
        if (mPickupDate == null) {
            pickupDate = "";
        } else {
            // The "aa" marker is formatted on its own, lowercased and appended after the hour,
            // giving for example "05 Mar at 3pm" in the default locale; minutes are dropped.
            SimpleDateFormat fmt = new SimpleDateFormat("aa");
            String ampm = fmt.format(mPickupDate).toLowerCase();
            fmt = new SimpleDateFormat("dd MMM 'at' h");
            pickupDate = fmt.format(mPickupDate) + ampm;
        }
        return pickupDate;
    }

    public String getPickupLongDateString() {
        String pickupDate;
        if (mPickupDate == null) {
            pickupDate = "";
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("aa");
            String ampm = fmt.format(mPickupDate).toLowerCase();
            // Same layout as getPickupDateString but with the full month name, for example "05
            // March at 3pm".
            fmt = new SimpleDateFormat("dd MMMM 'at' h");
            pickupDate = fmt.format(mPickupDate) + ampm;
        }
        return pickupDate;
    }

    public Date getReturnDate() {
        return mReturnDate;
    }

    public String getReturnDateString() {
        String returnDate;
        if (mReturnDate == null) {
            returnDate = "";
        } else {
            // Same format as the pickup string, applied to the return date.
            SimpleDateFormat fmt = new SimpleDateFormat("aa");
            String ampm = fmt.format(mReturnDate).toLowerCase();
            fmt = new SimpleDateFormat("dd MMM 'at' h");
            returnDate = fmt.format(mReturnDate) + ampm;
        }
        return returnDate;
    }

    public String getReturnLongDateString() {
        String returnDate;
        if (mReturnDate == null) {
            returnDate = "";
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("aa");
            String ampm = fmt.format(mReturnDate).toLowerCase();
            // Full month name, as in getPickupLongDateString.
            fmt = new SimpleDateFormat("dd MMMM 'at' h");
            returnDate = fmt.format(mReturnDate) + ampm;
        }
        return returnDate;
    }

    public String getState() {
        // Never returns null: a missing or null state becomes the empty string.
        return mJSON.isNull("state") ? "" : mJSON.optString("state", "");
    }

    public void setState(String state) {
        // Writes into the shared JSON object; the checked JSONException from put is rethrown
        // unchecked.
        try {
            mJSON.put("state", state);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getStateText() {
        // Only some states have a label; the others, such as pending, accepted, owner_reviewed and
        // the empty state, come back as the raw state string.
        if (stateText == null) {
            stateText = new HashMap<String, String>();
            stateText.put(BookingStateAwaitingOwnerResponse, "Waiting for response...");
            stateText.put(BookingStateConfirmed, "Confirmed");
            stateText.put(BookingStateDeclined, "Declined");
            stateText.put(BookingStateCancelled, "Cancelled");
            stateText.put(BookingStateCancelledWithPenalty, "Cancelled!");
            stateText.put(BookingStatePaymentInProgress, "Payment In Progress...");
            stateText.put(BookingStatePendingPayment, "Pending Payment from Renter");
        }

        String state = getState();
        if (stateText.containsKey(state)) {
            return stateText.get(state);
        }
        return state;
    }

    public int getStateColor() {
        String state = getState();
        // Declined, cancelled and payment-in-progress return the first colour; every other state
        // returns the second, including cancelled_with_penalty and unknown states.
        if (state.equals(BookingStateDeclined) || state.equals(BookingStateCancelled) ||
            state.equals(BookingStatePaymentInProgress)) {
            return 0xFFF3585E;
        }
        return 0xFF4CC2A6;
    }


    // Parcelable
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written; createFromParcel parses it back, and the constructor
        // derives the dates again.
        dest.writeString(mJSON.toString());
    }

    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
        public Booking createFromParcel(Parcel in) {
            try {
                JSONObject jsonObject = new JSONObject(in.readString());
                return new Booking(jsonObject);
            } catch (JSONException e) {
                return new Booking(null);
            }
        }

        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    public boolean hasPendingPayment() {
        // The same two states that BookingList counts as pending for a renter.
        return this.getState().equals(BookingStatePendingPayment) ||
                this.getState().equals(BookingStatePaymentInProgress);
    }

    public boolean isWaitingForOwnerResponse() {
        return this.getState().equals(BookingStateAwaitingOwnerResponse);
    }

    public static CarShareAPI.Request getRenterBookingWithCarId(final int carId) {
        // Needs a logged-in user when built, since the token is read here; car_id goes as a string
        // with active=true, and the parsed object is the raw "renter_bookings" array, with a
        // missing key giving PARSING_ERROR.
        return CarShareAPI.get("/users/renter_bookings/search.json")
                .param("auth_token", User.getLoginUser().getAuthToken())
                .param("car_id", "" + carId)
                .param("active", "true")
                .onJSONBody(new CarShareAPI.CarShareAPICallback() {
                    public void done(CarShareAPI.Response response) {
                        try {
                            JSONArray bookings = response.JSON().getJSONArray("renter_bookings");
                            response.setParsedObject(bookings);
                        } catch (JSONException e) {
                            response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
                        }

                    }
                });

    }

    public static CarShareAPI.Request getRenterBookingWithBookingId(final String bookingId) {
        // The path holds a :booking_id segment and a param with the same name is supplied; a
        // missing "renter_booking" key makes getJSONObject throw, which becomes PARSING_ERROR.
        return CarShareAPI.get("/users/renter_bookings/:booking_id.json")
                .param("auth_token", User.getLoginUser().getAuthToken())
                .param("booking_id", bookingId)
                .onJSONBody(new CarShareAPI.CarShareAPICallback() {
                    public void done(CarShareAPI.Response response) {
                        try {
                            JSONObject booking = response.JSON().getJSONObject("renter_booking");
                            if (booking != null) {
                                response.setParsedObject(new Booking(booking));
                            }
                        } catch (JSONException e) {
                            Log.e("carshare", "ERROR: Unable to parse data");
                            response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
                        }

                    }
                });
    }

    public static CarShareAPI.Request getOwnerBookings() {
        // The parsed object is the raw "bookings" array; callers can wrap it in a BookingList of
        // type Owner.
        return CarShareAPI.get("/v2/users/bookings.json")
                .param("auth_token", User.getLoginUser().getAuthToken())
                .onJSONBody(new CarShareAPI.CarShareAPICallback() {
                    public void done(CarShareAPI.Response response) {
                        try {
                            JSONArray ownerBookings = response.JSON().getJSONArray("bookings");
                            response.setParsedObject(ownerBookings);
                        } catch (JSONException e) {
                            Log.e("carshare", "ERROR: Unable to parse data");
                            response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
                        }

                    }
                });
    }

    public static CarShareAPI.Request getRenterBookings() {
        // The parsed object is the raw "renter_bookings" array, matching a BookingList of type
        // Renter.
        return CarShareAPI.get("/v2/users/renter_bookings.json")
                .param("auth_token", User.getLoginUser().getAuthToken())
                .onJSONBody(new CarShareAPI.CarShareAPICallback() {
                    public void done(CarShareAPI.Response response) {
                        try {
                            JSONArray renterBookings = response.JSON().getJSONArray("renter_bookings");
                            response.setParsedObject(renterBookings);
                        } catch (JSONException e) {
                            response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
                        }
                    }
                });
    }

    public static CarShareAPI.Request createBooking(final int carId, final Date pickupDate, final Date returnDate) {
        // Sends a body of the form {"booking": {car_id as a string, both dates via DateUtil,
        // estimated_mileage 0}, "auth_token": token}; a JSONException while building it is
        // rethrown unchecked.
        JSONObject payload = new JSONObject();
        try {
            JSONObject bookingParams = new JSONObject();
            bookingParams.put("car_id", "" + carId);
            bookingParams.put("pickup_datetime", DateUtil.formatDate(pickupDate));
            bookingParams.put("return_datetime", DateUtil.formatDate(returnDate));
            bookingParams.put("estimated_mileage", 0);
            payload.put("booking", bookingParams);
            payload.put("auth_token", User.getLoginUser().getAuthToken());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return CarShareAPI.request("POST")
                .path("/v2/users/renter_bookings.json")
                .payload(payload)
                .onJSONBody(new CarShareAPI.CarShareAPICallback() {
                    public void done(CarShareAPI.Response response) {
                        // A null body and a body without a "booking" object both end as
                        // PARSING_ERROR.
                        if (response.JSON() != null) {
                            JSONObject booking = response.JSON().optJSONObject("booking");
                            if (booking != null) {
                                response.setParsedObject(new Booking(booking));
                            } else {
                                response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
                            }
                        } else {
                            response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
                        }
                    }
                });
    }

    public CarShareAPI.Request acceptByOwner() {
        // Neither accept nor decline sets a body callback, so the caller reads the response
        // itself.
        return CarShareAPI.request("PUT")
                .path("/users/bookings/:id/accept.json")
                .param("auth_token", User.getLoginUser().getAuthToken())
                .param("id", getId());
    }

    public CarShareAPI.Request declineByOwner() {
        return CarShareAPI.request("PUT")
                .path("/users/bookings/:id/reject.json")
                .param("auth_token", User.getLoginUser().getAuthToken())
                .param("id", getId());
    }

    public CarShareAPI.Request cancel() {
        // The endpoint is chosen by comparing renter_id with the logged-in user's id: equal uses
        // the renter cancel path, otherwise the owner path; a missing renter_id is -1 and takes
        // the owner path.
        return CarShareAPI.request("PUT")
                .path((getRenterId() == User.getLoginUser().getId()) ? "/users/renter_bookings/:id/cancel.json" :
                                                                       "/users/bookings/:id/cancel.json")
                .param("auth_token", User.getLoginUser().getAuthToken())
                .param("id", getId());
    }

    public CarShareAPI.Request submitPayment() {
        // Addressed by booking_ref rather than id, and getBookingRef returns null when the ref is
        // absent.
        return CarShareAPI.request("PUT")
                .path("/users/renter_bookings/:booking_ref/submit_payment.json")
                .param("booking_ref", this.getBookingRef())
                .param("auth_token", User.getLoginUser().getAuthToken());
    }

    public CarShareAPI.Request submitPaymentError(String errorMessage) {
        CarShareAPI.Request request = CarShareAPI.request("PUT")
                .path("/users/renter_bookings/:booking_ref/payment_error.json")
                .param("booking_ref", this.getBookingRef())
                .param("auth_token", User.getLoginUser().getAuthToken())
                .param("secure_hash", this.getSecureHash());
        // error_message is sent only when given; secure_hash is sent as the empty string when the
        // booking has none.
        if (errorMessage != null) {
            request.param("error_message", errorMessage);
        }
        return request;
    }
}
