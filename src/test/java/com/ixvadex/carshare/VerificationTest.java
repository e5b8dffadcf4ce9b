/*
 * Drives the three verification steps (phone PIN, insurance questionnaire and document photos)
 * through the app's screens under Robolectric, as user 3, who starts with nothing verified. Every
 * test begins with carolOnHerProfile, which fills the activity field that the view helpers read.
 * The helpers look views up by id, type into them and tap them, and wait for results that come
 * later through AppRunner.waitFor. Alerts are caught by comparing the latest ShadowAlertDialog
 * with the one seen before an action. After each flow returns to the profile, its three badge
 * texts are compared as one joined string.
 */
package com.ixvadex.carshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvadex.carshare.fragment.ProfileFragment;
import com.ixvadex.carshare.fragment.VerificationFragment;
import com.ixvadex.carshare.server.AppRunner;
import com.ixvadex.carshare.server.CarShareServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    /**
     * Set only by carolOnHerProfile; view, text, tap, type and photo all read it, so each test
     * calls carolOnHerProfile first.
     */
    private MainActivity activity;

    /** Carol (user 3, nothing verified) logged in; her profile shown. */
    private void carolOnHerProfile() {
        activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1003", "Carol Wong");
        // Drawer item 3 is expected to open the profile; the wait below confirms it.
        AppRunner.tapDrawerItem(activity, 3);
        // The fragment can be current before its view exists, so the wait also requires the phone
        // badge view to be found.
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof ProfileFragment && view(R.id.verifyPhoneTextView) != null);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        // performClick runs the click listener even on a disabled view, so this assertion is what
        // limits the tests to presses a user could make.
        assertTrue(view(id).isEnabled());
        view(id).performClick();
    }

    /**
     * setText fires any TextWatcher on the field; the tests rely on this to see the submit buttons
     * turn on and off.
     */
    private void type(int id, String s) {
        ((EditText) view(id)).setText(s);
    }

    private void openVerification(int badgeId, String title) {
        // The badge or button tapped decides which verification tab opens, and the title assertion
        // checks it.
        tap(badgeId);
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof VerificationFragment && view(R.id.titleTextView) != null);
        assertEquals(title, text(R.id.titleTextView));
    }

    /** Waits for a new alert with this title; returns it. */
    private AlertDialog alert(AlertDialog before, String title) {
        // Comparing with the alert seen before keeps an older dialog, still the latest, from
        // ending the wait; the null check covers a first alert when before was null.
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private String profileBadges() {
        // Each badge text holds two lines, for example "Phone\nVerified", and joining them with
        // "|" lets one assertion check the whole profile.
        return text(R.id.verifyPhoneTextView) + "|" + text(R.id.verifyInsuranceTextView) + "|"
                + text(R.id.verifyDocumentTextView);
    }

    /** Asks for a PIN for this number; returns the "Success" alert. */
    private AlertDialog askForPin() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // With the number field empty, submit starts disabled; after "91234567" it must be
        // enabled, since tap asserts that.
        assertFalse(view(R.id.submitPhoneNumberButton).isEnabled());
        type(R.id.phoneNumberEditText, "91234567");
        tap(R.id.submitPhoneNumberButton);
        AlertDialog success = alert(before, "Success");
        assertEquals("We'll send the PIN number to your phone shortly.", shadowOf(success).getMessage().toString());
        // The PIN submit stays disabled until a PIN is typed, even after the Success alert.
        assertFalse(view(R.id.submitPINButton).isEnabled());
        return success;
    }

    /**
     * Seven question rows; index i maps to item_(i+1).
     */
    private static final int[] ITEMS = {R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5,
            R.id.item_6, R.id.item_7};

    /** Answers question i (0-based) yes or no with its RadioButton. */
    private void answer(int i, boolean yes) {
        // Every row carries radio buttons with the same ids, so the lookup is scoped to the row's
        // own view.
        view(ITEMS[i]).findViewById(yes ? R.id.positiveRadioButton : R.id.negativeRadioButton).performClick();
    }

    private void answerEligibly() {
        for (int i = 0; i < 7; i++) {
            // Yes for questions 0, 1 and 6 and no for 2 to 5; for example i = 2 gives no. The
            // server accepts this pattern, while a yes to question 2 is refused.
            answer(i, i < 2 || i == 6);
        }
        type(R.id.employerEditText, "Harbour Bank");
        type(R.id.jobTitleEditText, "Analyst");
        tap(R.id.submitInsuranceButton);
    }

    /** A small photo written into the app's cache, as a picker would hand it back. */
    private Uri photo(String name) throws Exception {
        // A 64 by 48 solid blue PNG written to the cache directory; its file Uri serves as the
        // picker's result data.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(activity.getCacheDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Each upload button: "Select From Storage", the picker answers with a photo; then submit. */
    private void uploadDocuments() throws Exception {
        int[] buttons = {R.id.uploadHKIDButton, R.id.uploadAddressProofButton, R.id.uploadDriverLicenseButton};
        for (int i = 0; i < 3; i++) {
            // Checked before each upload, so submit must stay disabled until all three photos are
            // in.
            assertFalse(view(R.id.submitDocumentsButton).isEnabled());
            tap(buttons[i]);
            AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Select your image source", shadowOf(source).getTitle().toString());
            assertEquals("Take From Camera", shadowOf(source).getItems()[0].toString());
            assertEquals("Select From Storage", shadowOf(source).getItems()[1].toString());
            // Item 1 is "Select From Storage", which is expected to start a picker rather than the
            // camera.
            shadowOf(source).clickOnItem(1);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The app starts a chooser, and the actual GET_CONTENT intent is wrapped in its
            // EXTRA_INTENT.
            Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            // Delivers the result to the activity as if the picker had returned the photo.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo("doc" + i)));
            // Index 2 of getCompoundDrawables is the right-hand drawable, and a BitmapDrawable
            // there shows the picked image was taken.
            assertTrue(((Button) view(buttons[i])).getCompoundDrawables()[2] instanceof BitmapDrawable);
        }
        tap(R.id.submitDocumentsButton);
    }

    private void backToProfile() {
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof ProfileFragment && view(R.id.verifyPhoneTextView) != null);
    }

    @Test
    public void phoneIsVerifiedWithTheTextedPin() {
        carolOnHerProfile();
        // All three badges start as Not Verified.
        assertEquals("Phone\nNot Verified|Insurance\nNot Verified|Documents\nNot Verified", profileBadges());
        openVerification(R.id.verifyPhoneImageView, "Verify your phone");
        askForPin();
        // The server's PIN for user 3 is typed as the user would type the texted one.
        type(R.id.PINEditText, CarShareServer.shared().pinFor(3));
        tap(R.id.submitPINButton);
        // A right PIN switches the same screen to the insurance tab, so the phone tab is hidden
        // and the insurance tab shown.
        AppRunner.waitFor(() -> text(R.id.titleTextView).equals("Insurance"));
        assertEquals(View.VISIBLE, view(R.id.insuranceTab).getVisibility());
        assertEquals(View.GONE, view(R.id.phoneTab).getVisibility());

        // Back leaves the verification screen, and the profile now shows the phone as Verified.
        activity.onBackPressed();
        backToProfile();
        assertEquals("Phone\nVerified|Insurance\nNot Verified|Documents\nNot Verified", profileBadges());
    }

    @Test
    public void aWrongPinIsRefusedWithTheServersError() {
        carolOnHerProfile();
        AppRunner.tapDrawerItem(activity, 0);
        ListView cars = AppRunner.carsList(activity);
        AppRunner.waitFor(() -> cars.getAdapter().getCount() > 0);
        // Opens the first car; an unverified user's request button leads to phone verification.
        cars.performItemClick(cars.getAdapter().getView(0, null, cars), 0, 0);
        AppRunner.waitFor(() -> view(R.id.requestButton) != null && text(R.id.requestButton).equals("Request this Car"));
        openVerification(R.id.requestButton, "Verify your phone");
        // Typing and then clearing the number must leave submit disabled again, which askForPin
        // asserts first.
        type(R.id.phoneNumberEditText, "9");
        type(R.id.phoneNumberEditText, "");
        AlertDialog success = askForPin();
        String pin = CarShareServer.shared().pinFor(3);
        type(R.id.PINEditText, pin);
        type(R.id.PINEditText, "");
        // The PIN submit goes back to disabled once the field is emptied.
        assertFalse(view(R.id.submitPINButton).isEnabled());
        // The wrong PIN always differs from the real one: "1111" when the real PIN is "0000",
        // otherwise "0000".
        type(R.id.PINEditText, pin.equals("0000") ? "1111" : "0000");
        tap(R.id.submitPINButton);
        // Waits past the Success alert; the refusal title carries the HTTP status 422.
        AlertDialog refused = alert(success, "Unable to complete the request (422)");
        assertEquals("Invalid verification code", shadowOf(refused).getMessage().toString());
        // A refused PIN keeps the user on the phone tab.
        assertEquals("Verify your phone", text(R.id.titleTextView));
        assertEquals(View.VISIBLE, view(R.id.phoneTab).getVisibility());
    }

    @Test
    public void insuranceAnswersMoveOnToTheDocuments() {
        carolOnHerProfile();
        openVerification(R.id.verifyInsuranceImageView, "Insurance");
        assertEquals("Are you aged between 25 and 65?",
                ((TextView) view(R.id.item_1).findViewById(R.id.questionTextView)).getText().toString());
        answerEligibly();
        AppRunner.waitFor(() -> text(R.id.titleTextView).equals("Almost Done!"));
        assertEquals(View.VISIBLE, view(R.id.documentTab).getVisibility());
        assertEquals(View.GONE, view(R.id.insuranceTab).getVisibility());

        activity.onBackPressed();
        backToProfile();
        assertEquals("Phone\nNot Verified|Insurance\nVerified|Documents\nNot Verified", profileBadges());
    }

    @Test
    public void anIncompleteOrIneligibleQuestionnaireIsNotAccepted() {
        carolOnHerProfile();
        openVerification(R.id.verifyInsuranceImageView, "Insurance");
        Button submit = (Button) view(R.id.submitInsuranceButton);
        // Nothing answered yet: the button is disabled and dimmed.
        assertFalse(submit.isEnabled());
        // A disabled submit is dimmed to alpha 0.7.
        assertEquals(0.7f, submit.getAlpha(), 0.001f);

        type(R.id.employerEditText, "Harbour Bank");
        type(R.id.jobTitleEditText, "Analyst");
        for (int i = 0; i < 6; i++) {
            answer(i, i < 3);
            // Six of seven answers, even with both text fields filled, still leave submit
            // disabled.
            assertFalse(submit.isEnabled());
            assertEquals(0.7f, submit.getAlpha(), 0.001f);
        }
        // The seventh answer completes the form, so submit turns on at full alpha; the answer
        // itself is not checked here.
        answer(6, false);
        assertTrue(submit.isEnabled());
        assertEquals(1f, submit.getAlpha(), 0.001f);
        // Clearing a text field disables submit again, so both fields are required as well as all
        // seven answers.
        type(R.id.jobTitleEditText, "");
        assertFalse(submit.isEnabled());
        type(R.id.jobTitleEditText, "Analyst");

        // Question 3 (an accident in the past 3 years) answered yes: the server refuses.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(R.id.submitInsuranceButton);
        AlertDialog refused = alert(before, "Unable to complete the request (422)");
        assertEquals("You are not eligible for the insurance", shadowOf(refused).getMessage().toString());
        // A refusal keeps the insurance tab open.
        assertEquals("Insurance", text(R.id.titleTextView));
    }

    /** The user leaves before the server refuses the answers: no alert comes for the screen left. */
    @Test
    public void leavingBeforeTheInsuranceAnswerArrives() {
        carolOnHerProfile();
        openVerification(R.id.verifyInsuranceImageView, "Insurance");
        for (int i = 0; i < 7; i++) {
            // All yes, which the server refuses, so an alert would follow if the screen still
            // wanted it.
            answer(i, true);
        }
        type(R.id.employerEditText, "Harbour Bank");
        type(R.id.jobTitleEditText, "Analyst");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(R.id.submitInsuranceButton);
        // Back right after submitting, before the answer can arrive.
        activity.onBackPressed();
        // Waits one second of wall time to give the refusal time to come in.
        long end = System.currentTimeMillis() + 1000;
        AppRunner.waitFor(() -> System.currentTimeMillis() > end);
        // The same latest alert as before shows that no refusal alert appeared.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppRunner.currentScreen(activity) instanceof ProfileFragment);
    }

    /** A picked file that is no image: the app says so and takes no document. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileThatIsNoImageIsNotTaken() throws Exception {
        carolOnHerProfile();
        openVerification(R.id.verifyDocumentImageView, "Almost Done!");
        tap(R.id.uploadHKIDButton);
        // Item 1 picks storage; uploadDocuments checks this dialog's contents.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        File notes = new File(activity.getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(notes);
        out.write("not a picture".getBytes("UTF-8"));
        out.close();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("Unable to create file", ShadowToast.getTextOfLatestToast());
        // No image drawable appears on the HKID button, so nothing was taken.
        assertFalse(((Button) view(R.id.uploadHKIDButton)).getCompoundDrawables()[2] instanceof BitmapDrawable);
    }

    @Test
    public void documentsPickedFromStorageAreSubmitted() throws Exception {
        carolOnHerProfile();
        openVerification(R.id.verifyDocumentImageView, "Almost Done!");
        uploadDocuments();
        backToProfile();
        // Uploaded documents read Submitted rather than Verified.
        assertEquals("Phone\nNot Verified|Insurance\nNot Verified|Documents\nSubmitted", profileBadges());
    }

    @Test
    public void aStepWhoseNextStepIsDoneReturnsToTheProfile() throws Exception {
        carolOnHerProfile();
        openVerification(R.id.verifyDocumentImageView, "Almost Done!");
        // Documents must be in first, so the later steps find their next step done.
        uploadDocuments();
        backToProfile();
        // Documents are in: accepted answers pop back instead of showing the documents tab.
        openVerification(R.id.verifyInsuranceImageView, "Insurance");
        answerEligibly();
        backToProfile();
        // Insurance is verified: the right PIN pops back too.
        openVerification(R.id.verifyPhoneImageView, "Verify your phone");
        // The phone flow is repeated with the right PIN, now that insurance is verified.
        askForPin();
        type(R.id.PINEditText, CarShareServer.shared().pinFor(3));
        tap(R.id.submitPINButton);
        backToProfile();
        assertEquals("Phone\nVerified|Insurance\nVerified|Documents\nSubmitted", profileBadges());
    }
}
