/*
 * Robolectric tests of the cars list and a car's details screen, run against the in-process server
 * through AppRunner. A car is opened either by tapping it in the three-car list with
 * openCarFromList or by id through the activity. Each test then reads rows built by the details
 * adapter: a header with rates, text and the request button, a features header, feature rows
 * holding two features each, an owner row, a reviews header and one row per review. The request
 * button's text follows login and the user's booking on the car, and it must first get past its
 * "Loading ..." text before it is checked.
 */
package com.ixvadex.carshare;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvadex.carshare.fragment.CarDetailsFragment;
import com.ixvadex.carshare.fragment.WalkthroughFragment;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.server.AppRunner;
import com.ixvadex.carshare.server.CarShareServer;
import com.ixvadex.carshare.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cars list and a car's details. */
@RunWith(RobolectricTestRunner.class)
public class CarDetailsTest {

    @Test
    public void tappingACarShowsItsDetails() throws Exception {
        MainActivity activity = AppRunner.start().get();
        // Position 0 is the Honda Civic, with three features, so the second feature row fills only
        // its left side.
        ListView list = openCarFromList(activity, 0);
        // Header, features header, 2 feature rows (3 features), owner, reviews header, 3 reviews.
        AppRunner.waitFor(() -> list.getAdapter().getCount() == 9);

        assertEquals("Honda Civic 2019", activity.getActionBar().getTitle());
        assertEquals("Central, Hong Kong", activity.getActionBar().getSubtitle());
        View header = row(list, 0);
        assertEquals("60", text(header, R.id.hourlyRateTextView));
        assertEquals("500", text(header, R.id.dailyRateTextView));
        assertEquals("A quiet five-seater, kept clean, non-smoking.", text(header, R.id.carInfoTextView));
        assertEquals("Central, Hong Kong", text(header, R.id.locationTextView));
        assertEquals("Car park B2, bay 14. The key is with the lobby guard.",
                text(header, R.id.accessInstructionTextView));

        View features = row(list, 2);
        assertEquals("Gps", text(features, R.id.leftFeatureTextView));
        assertEquals("Usb", text(features, R.id.rightFeatureTextView));
        assertEquals(R.drawable.blue_gps, drawableId(features, R.id.leftFeatureImageView));
        View lastFeatures = row(list, 3);
        assertEquals("Bluetooth", text(lastFeatures, R.id.leftFeatureTextView));
        assertEquals(R.drawable.blue_bluetooth, drawableId(lastFeatures, R.id.leftFeatureImageView));
        assertEquals(View.INVISIBLE, lastFeatures.findViewById(R.id.rightFeatureTextView).getVisibility());

        View owner = row(list, 4);
        assertEquals("Alice Chan", text(owner, R.id.ownerNameTextView));
        assertEquals("Central, Hong Kong", text(owner, R.id.ownerLocationTextView));

        assertEquals("3 Reviews", text(row(list, 5), R.id.reviewSectionLabel));
        // rowTexts collects the name field across every row, so only review rows contribute.
        assertEquals(Arrays.asList("Bob Lee", "David Ho", "Carol Wong"), AppRunner.rowTexts(list, R.id.nameTextView));
        assertEquals(Arrays.asList("Clean car and an easy pickup.", "No Comment Added", "Fine, but the fuel was low."),
                AppRunner.rowTexts(list, R.id.commentTextView));
        // The first review row is at position 6. These are the second and third reviews, with four
        // and three lit stars.
        assertEquals(Arrays.asList(true, true, true, true, false), litStars(row(list, 7)));
        assertEquals(Arrays.asList(true, true, true, false, false), litStars(row(list, 8)));
    }

    /** As the avatar of a booking awaiting payment opens it: the car, then its reviews, load by id. */
    @Test
    public void carOpenedByIdShowsItsDetailsAndReviews() throws Exception {
        MainActivity activity = AppRunner.start().get();
        // Opens the car by id without passing through the list.
        activity.showCarDetailsFragment(2);
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarDetailsFragment);
        ListView list = AppRunner.carsList(activity);
        // Header, features header, 2 full feature rows, owner, reviews header, 1 review.
        AppRunner.waitFor(() -> list.getAdapter().getCount() == 7);

        assertEquals("Toyota Prius 2021", activity.getActionBar().getTitle());
        assertEquals("Wan Chai, Hong Kong", activity.getActionBar().getSubtitle());
        assertEquals("No description yet.", text(row(list, 0), R.id.carInfoTextView));
        // With four features, both feature rows are full, so row 3 has a right feature.
        assertEquals("Babyseats", text(row(list, 3), R.id.rightFeatureTextView));
        assertEquals("David Ho", text(row(list, 4), R.id.ownerNameTextView));
        assertEquals("1 Review", text(row(list, 5), R.id.reviewSectionLabel));
        assertEquals(Arrays.asList("Bob Lee"), AppRunner.rowTexts(list, R.id.nameTextView));
        assertEquals(Arrays.asList(true, true, true, true, true), litStars(row(list, 6)));
    }

    /** Logged out it asks to log in; a pending booking of the user's on the car changes it. */
    @Test
    public void requestButtonFollowsTheUsersBookingOnTheCar() throws Exception {
        MainActivity activity = AppRunner.start().get();
        // Position 1 is car 2, the car createBooking books below.
        ListView list = openCarFromList(activity, 1);
        Button request = (Button) row(list, 0).findViewById(R.id.requestButton);
        assertEquals("Request this Car", request.getText().toString());
        assertTrue(request.isEnabled());

        // Logged out, the button leads to the login walkthrough instead of a request.
        request.performClick();
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof WalkthroughFragment);
        // These properties feed the uid and name used by the Facebook login button in these tests.
        System.setProperty("facebook.uid", "1002");
        System.setProperty("facebook.name", "Bob Lee");
        activity.findViewById(R.id.facebookLoginButton).performClick();
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarDetailsFragment);
        assertEquals("Request this Car", requestButtonOnceLoaded(activity).getText().toString());

        String token = CarShareSession.sharedSession().getLoginUser().getAuthToken();
        // An unpaid booking on this car turns the button into "Continue Payment".
        String ref = createBooking(token, 2);
        // Going back and reopening the car makes the details load the booking state again.
        activity.onBackPressed();
        request = requestButtonOnceLoaded(openCarFromList(activity, 1), activity);
        assertEquals("Continue Payment", request.getText().toString());
        assertTrue(request.isEnabled());

        // Once the payment has gone through, the booking awaits the owner and the button is
        // disabled.
        CarShareServer.shared().paymentSucceeded(ref);
        activity.onBackPressed();
        request = requestButtonOnceLoaded(openCarFromList(activity, 1), activity);
        assertEquals("Waiting for Response", request.getText().toString());
        assertFalse(request.isEnabled());
    }

    private static ListView openCarFromList(MainActivity activity, int position) {
        // Waits until any details screen has been left, so the list found next is the cars list
        // and not the old details.
        AppRunner.waitFor(() -> !(AppRunner.currentScreen(activity) instanceof CarDetailsFragment));
        ListView cars = AppRunner.carsList(activity);
        // The three cars must be listed before a position is tapped.
        AppRunner.waitFor(() -> cars.getAdapter().getCount() == 3);
        cars.performItemClick(null, position, position);
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarDetailsFragment);
        // The same helper now returns the details screen's list.
        return AppRunner.carsList(activity);
    }

    private static Button requestButtonOnceLoaded(MainActivity activity) {
        return requestButtonOnceLoaded(AppRunner.carsList(activity), activity);
    }

    private static Button requestButtonOnceLoaded(ListView list, MainActivity activity) {
        // The button shows "Loading ..." until the user's booking on the car is known, and its
        // text only counts after that.
        AppRunner.waitFor(() -> !"Loading ...".equals(text(row(list, 0), R.id.requestButton)));
        return (Button) row(list, 0).findViewById(R.id.requestButton);
    }

    /** A booking of car carId for tomorrow, made through the server's API as the app makes one. */
    private static String createBooking(String authToken, int carId) throws Exception {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // Pickup is one day from now and return two days from now, both formatted by DateUtil.
        // car_id is sent as a string.
        JSONObject booking = new JSONObject().put("car_id", "" + carId)
                .put("pickup_datetime", DateUtil.formatDate(new Date(System.currentTimeMillis() + day)))
                .put("return_datetime", DateUtil.formatDate(new Date(System.currentTimeMillis() + 2 * day)));
        // Returns the booking_ref that the server's paymentSucceeded takes.
        return AppRunner.call("POST", "/v2/users/renter_bookings.json?auth_token=" + authToken,
                new JSONObject().put("booking", booking)).getJSONObject("booking").getString("booking_ref");
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int drawableId(View row, int id) {
        // The resource id the image's drawable was created from.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * One entry per star in order, true where the star shows the lit icon.
     */
    private static List<Boolean> litStars(View review) {
        List<Boolean> lit = new ArrayList<Boolean>();
        for (int id : new int[] {R.id.rateImageView0, R.id.rateImageView1, R.id.rateImageView2,
                R.id.rateImageView3, R.id.rateImageView4}) {
            lit.add(drawableId(review, id) == R.drawable.icon_star);
        }
        return lit;
    }
}
