/*
 * Robolectric tests cover booking a car with payment. The renter opens a car's request screen and
 * picks pickup and return times through dialogs. The screen shows prices from the test server; a
 * request then opens a card-form dialog, and confirming it loads a gateway page into a WebView.
 * openRequestScreen must run first in every test because it sets the activity field that the other
 * instance helpers read. serverState reads booking id 2 from the server, and gateway simulates the
 * payment provider by handing the WebViewClient the success or failure URL found in the page.
 */
package com.ixvadex.carshare;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvadex.carshare.fragment.CarDetailsFragment;
import com.ixvadex.carshare.fragment.RequestCarFragment;
import com.ixvadex.carshare.model.User;
import com.ixvadex.carshare.server.AppRunner;
import com.ixvadex.carshare.server.CarShareServer;
import com.ixvadex.carshare.view.HackedTimePickerDialog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RequestCarTest {
    /**
     * Null until openRequestScreen assigns it.
     */
    MainActivity activity;

    @Test
    public void requestShowsTheServerPricesAndOpensTheCardForm() {
        // Pickup is 7 days ahead at 10:30, and return is one day later at 12:30, which gives 26
        // hours; the total 828 is the $208 insurance fee plus the $620 rental.
        openRequestScreen();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 7);
        pickDate(R.id.pickupDateButton, day);
        pickTime(R.id.pickupTimeButton, 10, 2);
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(R.id.untilDateButton, day);
        pickTime(R.id.untilTimeButton, 12, 2);
        AppRunner.waitFor(() -> text(R.id.priceTextView).equals("828"));
        // The narrow no-break space that some time formatters put before AM/PM is replaced with a
        // normal space so the comparison holds either way.
        assertEquals("at 10:30 AM", text(R.id.pickupTimeButton).replace('\u202f', ' '));
        assertEquals("at 12:30 PM", text(R.id.untilTimeButton).replace('\u202f', ' '));
        assertEquals("Duration: 26 hours", text(R.id.durationTextView));
        assertEquals("$208", text(R.id.insuranceFeeTextView));
        assertEquals("$620", text(R.id.rentalPriceTextView));
        assertEquals("Insurance fee", infoDialogTitle(R.id.infoInsuranceButton));
        assertEquals("Rental price", infoDialogTitle(R.id.infoRentalButton));

        View form = requestAndOpenCardForm();
        // Requesting creates the booking CS100002, and the deposit shown equals the total price.
        assertEquals("CS100002", text(form.findViewById(R.id.bookingRefTextView)));
        assertTrue(text(form.findViewById(R.id.infoTextView)).contains("A deposit of HKD$828 will be authorized."));
        assertEquals("awaiting_payment_authorization", serverState());
    }

    @Test
    public void payFailsByDefaultAndSucceedsWhenTheGatewaySaysSo() {
        openRequestScreen();
        // The web view is looked up before confirming because the gateway page will be loaded into
        // it.
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        String page = confirmCard(requestAndOpenCardForm());
        assertEquals("payment_in_progress", serverState());
        assertTrue(page.contains("name=\"cardNo\" value=\"4111111111111111\""));
        // The gateway page must carry the card number as a form value but never the user's auth
        // token.
        assertFalse("no login token goes to the gateway", page.contains(User.getLoginUser().getAuthToken()));

        // Following the failure URL returns the booking to awaiting_payment_authorization, shows
        // an alert and hides the web view.
        gateway(webView, page, "failUrl");
        AppRunner.waitFor(() -> serverState().equals("awaiting_payment_authorization"));
        assertEquals("Unable to complete the transaction", latestAlertTitle());
        assertEquals(View.GONE, webView.getVisibility());

        // Tapping Request again reopens the card form for the same booking.
        activity.findViewById(R.id.requestButton).performClick();
        page = confirmCard(cardForm());
        // The server is told that CS100002 was paid before the success URL is followed; the app
        // then returns to the car details, which show Waiting for Response.
        CarShareServer.shared().paymentSucceeded("CS100002");
        gateway(webView, page, "successUrl");
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarDetailsFragment
                && text(R.id.requestButton).equals("Waiting for Response"));
        assertEquals("Car Requested!", latestAlertTitle());
        assertEquals("awaiting_owner_response", serverState());
    }

    @Test
    public void cardFormConfirmsOnlyAValidCard() {
        openRequestScreen();
        View form = requestAndOpenCardForm();
        // Confirm stays disabled until the fields are valid.
        assertFalse(form.findViewById(R.id.confirmButton).isEnabled());
        // fill sets only as many fields as it is given, so each later call changes one field and
        // keeps the rest from this valid set; for example, the next line swaps in a 16-digit
        // number.
        assertTrue(fill(form, "4111111111111", "12", "2030", "123", "Bob Lee"));
        assertTrue(fill(form, "5111111111111111"));
        assertFalse(fill(form, "411111111111"));
        assertFalse(fill(form, "41111111111111111"));
        assertFalse(fill(form, "4111111111111111", "1"));
        assertFalse(fill(form, "4111111111111111", "12", "30"));
        assertFalse(fill(form, "4111111111111111", "12", "2030", "1234"));
        assertFalse(fill(form, "4111111111111111", "12", "2030", "123", "Bob"));

        // The name "Bob" left the form invalid, so tapping confirm keeps the dialog open and the
        // booking state unchanged.
        form.findViewById(R.id.confirmButton).performClick();
        AppRunner.waitFor(() -> true);
        assertTrue(cardFormDialog().isShowing());
        assertEquals("awaiting_payment_authorization", serverState());
    }

    @Test
    public void pendingPaymentReopensWithFixedDatesToContinue() {
        openRequestScreen();
        requestAndOpenCardForm();
        // Cancelling the dialog and leaving the screen keeps the booking pending.
        cardFormDialog().cancel();
        activity.onBackPressed();
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarDetailsFragment
                && text(R.id.requestButton).equals("Continue Payment"));
        activity.findViewById(R.id.requestButton).performClick();
        // The reopened screen shows the pending booking's 3-hour period and price 204, not freshly
        // picked dates, and all four date and time buttons are disabled.
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof RequestCarFragment && text(R.id.priceTextView).equals("204"));

        assertEquals("Continue with Payment", text(R.id.requestButton));
        for (int id : new int[] {R.id.pickupDateButton, R.id.pickupTimeButton, R.id.untilDateButton, R.id.untilTimeButton}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        assertEquals("Duration: 3 hours", text(R.id.durationTextView));
        activity.findViewById(R.id.requestButton).performClick();
        // Continuing reuses the same booking reference, CS100002.
        assertEquals("CS100002", text(cardForm().findViewById(R.id.bookingRefTextView)));
    }

    @Test
    public void cancelAsksAndCancelsTheBooking() {
        openRequestScreen();
        requestAndOpenCardForm();
        // Cancel is tapped on the request screen once the card form is gone; the booking is
        // cancelled only after the confirmation alert is accepted.
        cardFormDialog().cancel();
        activity.findViewById(R.id.cancelButton).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel booking?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarDetailsFragment
                && text(R.id.requestButton).equals("Request this Car"));
        assertEquals("Booking cancelled", latestAlertTitle());
        assertEquals("cancelled", serverState());
    }

    @Test
    public void returnBeforePickupIsAnIncorrectPeriod() {
        openRequestScreen();
        Calendar day = Calendar.getInstance();
        // Pickup is 3 days ahead and return 2 days ahead, so the return comes before the pickup.
        day.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(R.id.pickupDateButton, day);
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(R.id.untilDateButton, day);
        assertEquals("Incorrect Period", text(R.id.dollarTextView));
        assertFalse(activity.findViewById(R.id.requestButton).isEnabled());
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.untilDateButton)).getCurrentTextColor());

        // Return becomes 4 days ahead, one day after pickup; the "$" shows again once prices load,
        // and Request is enabled.
        day.add(Calendar.DAY_OF_MONTH, 2);
        pickDate(R.id.untilDateButton, day);
        AppRunner.waitFor(() -> text(R.id.dollarTextView).equals("$"));
        assertTrue(activity.findViewById(R.id.requestButton).isEnabled());
    }

    /** Bob (approved) logs in, opens car 1 and taps "Request this Car"; returns once prices show. */
    private void openRequestScreen() {
        // Logs in with the login ids and name that the other tests in this class also use.
        activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1002", "Bob Lee");
        ListView cars = AppRunner.carsList(activity);
        AppRunner.waitFor(() -> cars.getAdapter().getCount() > 0);
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        AppRunner.waitFor(() -> activity.findViewById(R.id.requestButton) != null
                && text(R.id.requestButton).equals("Request this Car"));
        activity.findViewById(R.id.requestButton).performClick();
        // The "$" in the dollar view signals that prices have loaded and the period is valid.
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof RequestCarFragment && text(R.id.dollarTextView).equals("$"));
    }

    private <T extends Dialog> T openDialog(int buttonId, Class<T> type) {
        activity.findViewById(buttonId).performClick();
        // Waits until the newest dialog has the expected type and is showing, then casts it to
        // that type.
        AppRunner.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private void pickDate(int buttonId, Calendar day) {
        DatePickerDialog dialog = openDialog(buttonId, DatePickerDialog.class);
        // DatePickerDialog months are zero-based like Calendar.MONTH, so the value passes through
        // unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> !dialog.isShowing());
    }

    /** Sets the hour and the minute picker's step (0 to 3: :00, :15, :30, :45). */
    private void pickTime(int buttonId, int hourOfDay, int minuteStep) {
        HackedTimePickerDialog dialog = openDialog(buttonId, HackedTimePickerDialog.class);
        // The minute picker holds step indexes, not minutes; step 2 shows as :30, as the asserted
        // "at 10:30 AM" confirms.
        dialog.getTimePicker().setCurrentHour(hourOfDay);
        dialog.getTimePicker().getMinutePicker().setValue(minuteStep);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> !dialog.isShowing());
    }

    private String infoDialogTitle(int buttonId) {
        activity.findViewById(buttonId).performClick();
        AppRunner.waitFor(() -> fragment("info_dialog") != null && fragment("info_dialog").getView() != null);
        View view = fragment("info_dialog").getView();
        // Descends through first children until it reaches a TextView, which holds the dialog's
        // title.
        while (!(view instanceof TextView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        ((DialogFragment) fragment("info_dialog")).dismiss();
        AppRunner.waitFor(() -> fragment("info_dialog") == null);
        return text(view);
    }

    private View requestAndOpenCardForm() {
        activity.findViewById(R.id.requestButton).performClick();
        return cardForm();
    }

    private View cardForm() {
        // The form is ready only when the "creditCard" fragment exists, has a view, and its dialog
        // is showing.
        AppRunner.waitFor(() -> fragment("creditCard") != null && fragment("creditCard").getView() != null
                && cardFormDialog().isShowing());
        return fragment("creditCard").getView();
    }

    private Dialog cardFormDialog() {
        return ((DialogFragment) fragment("creditCard")).getDialog();
    }

    /**
     * The order matters: fill maps its arguments onto these fields by position.
     */
    private static final int[] CARD_FIELDS = {R.id.cardNumberEditText, R.id.monthEditText, R.id.yearEditText,
            R.id.cvcEditText, R.id.nameEditText};

    private static boolean fill(View form, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextView) form.findViewById(CARD_FIELDS[i])).setText(values[i]);
        }
        // Read right after the setText calls, with no wait, so it reflects the form's current
        // validation.
        return form.findViewById(R.id.confirmButton).isEnabled();
    }

    /** Fills a valid card, confirms, and returns the gateway form the web view was given. */
    private String confirmCard(View form) {
        // Uses the valid card that the class's other tests also use.
        fill(form, "4111111111111111", "12", "2030", "123", "Bob Lee");
        form.findViewById(R.id.confirmButton).performClick();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Waits until the web view is visible and has been given HTML through loadData.
        AppRunner.waitFor(() -> webView.getVisibility() == View.VISIBLE && shadowOf(webView).getLastLoadData() != null);
        return shadowOf(webView).getLastLoadData().data;
    }

    /** Plays the gateway: the web view is sent to the URL that the form names in that field. */
    private static void gateway(WebView webView, String page, String field) {
        // Finds the hidden input with that name; the value is HTML-escaped, so &amp; turns back
        // into & before the URL is used.
        Matcher m = Pattern.compile("name=\"" + field + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(m.find());
        // A true return means the app's WebViewClient handled the URL itself instead of letting
        // the web view load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, m.group(1).replace("&amp;", "&")));
    }

    private static String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** The state of the new booking (id 2) as the server holds it. */
    private static String serverState() {
        try {
            // The request uses the logged-in user's auth token; checked exceptions are wrapped so
            // the lambdas passed to waitFor can call this.
            return AppRunner.call("GET", "/users/renter_bookings/2.json?auth_token=" + User.getLoginUser().getAuthToken(), null)
                    .getJSONObject("renter_booking").getString("state");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Fragment fragment(String tag) {
        // Returns null when no fragment has that tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private String text(int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        // Fails with a ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }
}
