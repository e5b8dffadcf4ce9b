/*
 * Robolectric tests of the bookings screen, run against the in-process CarShareServer through
 * AppRunner. Each test first creates bookings over the server's JSON API with book, then logs a
 * user in. Logging in after the bookings exist means the list fetched on opening already holds
 * them. The tests then open the list from drawer item 1 and check its sections, the action bar and
 * the drawer badge, then what the owner and renter booking views show and write back to the
 * server. Server state is read back as Bob, user "1002", whose requests every such check concerns.
 */
package com.ixvadex.carshare;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.ixvadex.carshare.fragment.MessagesFragment;
import com.ixvadex.carshare.fragment.RequestCarFragment;
import com.ixvadex.carshare.server.AppRunner;
import com.ixvadex.carshare.server.CarShareServer;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookingsTest {

    @Test
    public void bookingsListShowsTheFourSectionsInOrderWithCountAndDrawerBadge() throws Exception {
        // Three bookings are made here, yet the subtitle below reads "4 bookings". The fourth row
        // comes from the server's own data.
        MainActivity activity = AppRunner.start().get();
        book("1001", 2, "2030-03-01T10:00:00+0800", false);  // Alice renting, unpaid
        book("1001", 3, "2030-02-01T10:00:00+0800", true);   // Alice renting, awaiting David
        book("1002", 1, "2030-01-01T10:00:00+0800", true);   // Bob asking Alice
        AppRunner.logIn(activity, "1001", "Alice Chan");
        ListView list = openBookings(activity);

        // Renter rows are titled with the car and owner rows with the renter's name, so "Bob Lee"
        // appears for both of Alice's owner rows.
        assertEquals(Arrays.asList("Pending Payment", "Pending Confirmation", "Your Reservations",
                "Bookings of Your Car"), AppRunner.rowTexts(list, R.id.headerTextView));
        assertEquals(Arrays.asList("Toyota Prius 2021", "Bob Lee", "Tesla Model 3", "Bob Lee"),
                AppRunner.rowTexts(list, R.id.titleTextView));
        assertEquals("Bookings", activity.getActionBar().getTitle());
        assertEquals("4 bookings", activity.getActionBar().getSubtitle());
        // one payment of hers and one request to her are pending
        assertEquals("2", drawerBadge(activity).getText().toString());

        // Position 1 is the pending request from Bob, and tapping it opens the request view rather
        // than the car.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppRunner.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof RequestCarFragment);
    }

    /**
     * Carol starts with no bookings. A booking made while she is logged in shows only once the
     * list is fetched again, which is why drawer item 0 is tapped before reopening.
     */
    @Test
    public void noBookingYetThenOneBooking() throws Exception {
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1003", "Carol Wong");
        ListView list = openBookings(activity);
        // The empty list is only known once the load finishes, so the subtitle is polled rather
        // than read at once.
        AppRunner.waitFor(() -> "No bookings".equals(activity.getActionBar().getSubtitle()));
        assertEquals("No booking yet.", ((TextView) list.getEmptyView()).getText().toString());
        assertEquals(View.VISIBLE, list.getEmptyView().getVisibility());

        // Unpaid, so it lands in the payment section.
        book("1003", 3, "2030-01-01T10:00:00+0800", false);
        AppRunner.tapDrawerItem(activity, 0);
        list = openBookings(activity);
        AppRunner.waitFor(() -> "1 booking".equals(activity.getActionBar().getSubtitle()));
        assertEquals(Collections.singletonList("Pending Payment"), AppRunner.rowTexts(list, R.id.headerTextView));
    }

    /**
     * The list is opened by hand, not with openBookings, because that helper waits for an adapter
     * that a failed load never sets.
     */
    @Test
    public void failedLoadShowsTheErrorView() {
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "2000", "Zoe Lam");
        CarShareServer.shared().reset();  // the server forgets her, so her token is refused
        AppRunner.tapDrawerItem(activity, 1);
        ListView list = AppRunner.carsList(activity);
        AppRunner.waitFor(() -> list.getEmptyView() != null
                && "Unable to load data".equals(((TextView) list.getEmptyView()).getText().toString()));
        assertNull(list.getAdapter());
    }

    /**
     * Both requests are Bob's and paid, so they await Alice. The first one has the later pickup.
     */
    @Test
    public void ownerAcceptsOneRequestAndDeclinesAnother() throws Exception {
        MainActivity activity = AppRunner.start().get();
        JSONObject first = book("1002", 1, "2030-01-02T10:00:00+0800", true);
        JSONObject second = book("1002", 1, "2030-01-01T10:00:00+0800", true);
        AppRunner.logIn(activity, "1001", "Alice Chan");

        // As the serverState assertion after accepting shows, the row at position 1 is the request
        // made first.
        openRow(activity, openBookings(activity), 1);
        assertEquals("Bob Lee", activity.getActionBar().getTitle());
        assertEquals("Honda Civic 2019", text(activity, R.id.carTitleTextView));
        assertEquals("Waiting for response...", text(activity, R.id.responseTextView));
        activity.findViewById(R.id.acceptButton).performClick();
        AppRunner.waitFor(() -> "Confirmed".equals(text(activity, R.id.responseTextView)));
        assertEquals(View.GONE, activity.findViewById(R.id.acceptDeclineButtons).getVisibility());
        assertEquals("confirmed", serverState(first));
        // the other request still waits
        assertEquals("1", drawerBadge(activity).getText().toString());

        activity.getSupportFragmentManager().popBackStack();
        // Popping back reloads the list, so the wait is for a fresh adapter before the same
        // position is tapped again.
        AppRunner.waitFor(() -> AppRunner.carsList(activity) != null && AppRunner.carsList(activity).getAdapter() != null);
        // With the first request confirmed, position 1 now holds the other request, as the
        // "rejected" check confirms.
        openRow(activity, AppRunner.carsList(activity), 1);
        activity.findViewById(R.id.declineButton).performClick();
        AppRunner.waitFor(() -> "Declined".equals(text(activity, R.id.responseTextView)));
        assertEquals("rejected", serverState(second));
    }

    /**
     * The booking is cancelled through the API by its numeric id after Alice has the view open.
     * Her accept then gets a 422, and the response text stays on its waiting value.
     */
    @Test
    public void refusedAcceptShowsTheRequestFailedAlert() throws Exception {
        MainActivity activity = AppRunner.start().get();
        JSONObject booking = book("1002", 1, "2030-01-01T10:00:00+0800", true);
        AppRunner.logIn(activity, "1001", "Alice Chan");
        openRow(activity, openBookings(activity), 1);
        // Bob withdraws his request while Alice reads it
        AppRunner.call("PUT", "/users/renter_bookings/" + booking.getInt("id") + "/cancel.json", auth("1002"));

        activity.findViewById(R.id.acceptButton).performClick();
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to complete the request (422)", shadowOf(alert).getTitle().toString());
        assertEquals("This booking is cancelled and cannot be changed", shadowOf(alert).getMessage().toString());
        assertEquals("Waiting for response...", text(activity, R.id.responseTextView));
    }

    /**
     * Bob's row 1 is his own confirmed booking on Alice's car, so the renter view shows and the
     * accept and decline buttons are hidden.
     */
    @Test
    public void renterRowOpensTheRenterView() {
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1002", "Bob Lee");
        openRow(activity, openBookings(activity), 1);

        assertEquals("Honda Civic 2019", activity.getActionBar().getTitle());
        // 28 hours: a day at 500 and 4 hours at 60, and 224 insurance
        assertEquals("964", text(activity, R.id.priceTextView));
        assertEquals("Going hiking in Sai Kung.", text(activity, R.id.requestCustomMessageTextView));
        assertEquals("Confirmed", text(activity, R.id.responseTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.acceptDeclineButtons).getVisibility());
    }

    /**
     * Title and subtitle of the chat come from the booking: the renter's name and the car.
     */
    @Test
    public void messageButtonOpensTheChatWithTheRenter() {
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1001", "Alice Chan");
        openRow(activity, openBookings(activity), 1);

        activity.findViewById(R.id.messageButton).performClick();
        AppRunner.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof MessagesFragment);
        assertEquals("Bob Lee", activity.getActionBar().getTitle());
        assertEquals("Honda Civic 2019", activity.getActionBar().getSubtitle());
    }

    /**
     * Bob cancels his confirmed booking from the options menu. The alert must be confirmed before
     * anything is sent.
     */
    @Test
    public void cancelThroughTheMenuAfterTheConfirmAlert() throws Exception {
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1002", "Bob Lee");
        openRow(activity, openBookings(activity), 1);

        MenuBuilder menu = (MenuBuilder) shadowOf(activity).getOptionsMenu();
        menu.performItemAction(cancelItem(menu), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // his confirmed booking: the server records the penalty
        AppRunner.waitFor(() -> "Cancelled!".equals(text(activity, R.id.responseTextView)));
        // serverState reads only the id, so a bare object holding id 1 is enough to query this
        // booking.
        assertEquals("cancelled_with_penalty", serverState(new JSONObject().put("id", 1)));
        // a cancelled booking has nothing left to cancel
        assertNull(cancelItem((MenuBuilder) shadowOf(activity).getOptionsMenu()));
    }

    // ------------------------------------------------------------------ helpers

    private static ListView openBookings(MainActivity activity) {
        AppRunner.tapDrawerItem(activity, 1);
        ListView list = AppRunner.carsList(activity);
        // Returns once the list has an adapter. A load that fails never sets one, so callers
        // expecting an error must not use this.
        AppRunner.waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static void openRow(MainActivity activity, ListView list, int position) {
        // A fresh row view built by the adapter is passed to performItemClick, with the position
        // doubling as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The booking view counts as shown once its response text exists, which holds for both
        // owner and renter views.
        AppRunner.waitFor(() -> activity.findViewById(R.id.responseTextView) != null);
    }

    /**
     * Finds the menu item by its title. Returns null when the menu has no such item.
     */
    private static MenuItem cancelItem(MenuBuilder menu) {
        for (int i = 0; i < menu.size(); i++) {
            if ("Cancel Booking".equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static String text(MainActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Returns null while the view is absent, so waitFor conditions can poll before the screen
        // has loaded.
        return view == null ? null : view.getText().toString();
    }

    private static TextView drawerBadge(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer);
        // Builds the drawer's row 1 anew from the adapter and takes its badge.
        return (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.badgeCountTextView);
    }

    /** A request of that user for the car, a day from pickup; paid, it awaits the owner. */
    private static JSONObject book(String fbUid, int carId, String pickup, boolean paid) throws Exception {
        // The body carrying the user's token gets the booking added to it. The return time swaps
        // "T10" for "T18", so 2030-03-01T10:00:00+0800 returns at 2030-03-01T18:00:00+0800.
        JSONObject body = auth(fbUid);
        body.put("booking", new JSONObject().put("car_id", carId).put("pickup_datetime", pickup)
                .put("return_datetime", pickup.replaceFirst("T10", "T18")));
        JSONObject booking = AppRunner.call("POST", "/v2/users/renter_bookings.json", body).getJSONObject("booking");
        if (paid) {
            // Payment is submitted by booking_ref, and the server is then told the payment went
            // through.
            String ref = booking.getString("booking_ref");
            AppRunner.call("PUT", "/users/renter_bookings/" + ref + "/submit_payment.json", auth(fbUid));
            CarShareServer.shared().paymentSucceeded(ref);
        }
        return booking;
    }

    /** The state the server holds for that booking of Bob's. */
    private static String serverState(JSONObject booking) throws Exception {
        // A GET carries no body, so the token travels in the query string.
        return AppRunner.call("GET", "/users/renter_bookings/" + booking.getInt("id") + ".json?auth_token="
                + auth("1002").getString("auth_token"), null).getJSONObject("renter_booking").getString("state");
    }

    private static JSONObject auth(String fbUid) throws Exception {
        // Every call opens a fresh server session for the uid. The returned object holds only
        // auth_token, so callers can add fields to it.
        JSONObject user = AppRunner.call("POST", "/users/sessions", new JSONObject().put("user",
                new JSONObject().put("fb_uid", fbUid)));
        return new JSONObject().put("auth_token", user.getString("auth_token"));
    }
}
