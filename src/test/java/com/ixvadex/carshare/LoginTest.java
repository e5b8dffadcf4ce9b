/*
 * Robolectric tests of logging in, keeping the session and logging out, with the app run against
 * the in-process server through AppRunner. Login goes through AppRunner.logIn or by clicking the
 * Facebook login button, whose uid and name come from the facebook.uid and facebook.name system
 * properties. Checks cover the session string kept in the activity's preferences, the Parse user
 * and its push channels, and own and other users' profiles reached from drawer item 3 or a car's
 * owner row. They also cover failed and interrupted logins.
 */
package com.ixvadex.carshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.ixvadex.carshare.fragment.CarDetailsFragment;
import com.ixvadex.carshare.fragment.CarsFragment;
import com.ixvadex.carshare.fragment.VerificationFragment;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.server.AppRunner;
import com.parse.ParseUser;
import com.parse.PushService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with Facebook, the session kept across restarts, profiles, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logInAndSeeOwnProfile() {
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1001", "Alice Chan");
        // The session is stored as a string under this preference key, and it holds the user's
        // name.
        assertTrue(activity.getPreferences().getString(CarShareSession.PREF_CURRENT_SESSION_KEY, "").contains("Alice Chan"));
        // Login adds a per-user push channel next to the general one. Logging out below drops it
        // again.
        assertEquals(Arrays.asList("Carshare", "user_1"), PushService.getSubscriptions(activity));

        openOwnProfile(activity);
        AppRunner.waitFor(() -> text(activity, R.id.carTitleTextView).length() > 0);
        assertEquals("Alice Chan", text(activity, R.id.nameTextView));
        assertEquals(Arrays.asList("Facebook\nVerified", "Phone\nVerified", "Insurance\nVerified", "Documents\nVerified"),
                badgeTexts(activity));
        assertEquals(R.drawable.verify_id_active, drawableId(activity, R.id.verifyDocumentImageView));
        assertEquals("I share my car when I work from home.", text(activity, R.id.carInfoTextView));
        assertEquals("Central", text(activity, R.id.locationTextView));
        // "year" or "years", with any count, since the join date is relative to now.
        assertTrue(text(activity, R.id.joinDateTextView).matches("Joined \\d+ years? ago"));
        assertEquals("Alice Chan's Car", text(activity, R.id.ownerCarTitleTextView));
        assertEquals("Honda Civic 2019", text(activity, R.id.carTitleTextView));
        // Rates are shown as hourly/hour - daily/day.
        assertEquals("60/hour - 500/day", text(activity, R.id.priceTextView));
    }

    /** A new Facebook user is created by the server: nothing verified, no bio, no location, no car. */
    @Test
    public void newUsersOwnProfileShowsWhatIsMissingAndOpensVerification() {
        // Uid "2001" is unknown, so the server creates the user during login.
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "2001", "Eve Young");
        openOwnProfile(activity);
        // The join date is the last field to load, so the checks wait for it.
        AppRunner.waitFor(() -> text(activity, R.id.joinDateTextView).startsWith("Joined "));

        assertEquals("Eve Young", text(activity, R.id.nameTextView));
        assertEquals(Arrays.asList("Facebook\nVerified", "Phone\nNot Verified", "Insurance\nNot Verified",
                "Documents\nNot Verified"), badgeTexts(activity));
        assertEquals(R.drawable.verify_phone, drawableId(activity, R.id.verifyPhoneImageView));
        assertEquals("No description yet.", text(activity, R.id.carInfoTextView));
        assertEquals(View.GONE, activity.findViewById(R.id.locationSection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ownerCarSectionContent).getVisibility());

        // Tapping an unverified badge opens verification on that one tab, with the others hidden.
        activity.findViewById(R.id.verifyInsuranceImageView).performClick();
        AppRunner.waitFor(() -> activity.findViewById(R.id.insuranceTab) != null);
        assertTrue(AppRunner.currentScreen(activity) instanceof VerificationFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.insuranceTab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.phoneTab).getVisibility());
    }

    @Test
    public void restartKeepsTheUserLoggedIn() {
        // The first activity logs in and is destroyed, and the login state a new process would
        // lack is then cleared.
        ActivityController<MainActivity> first = AppRunner.start();
        AppRunner.logIn(first.get(), "1002", "Bob Lee");
        first.pause().stop().destroy();
        // What a new process would not have: the Parse login and the Facebook session.
        ParseUser.logOut();
        Session.setActiveSession(null);

        // The new activity restores the user from preferences at once. The Parse login comes back
        // later, so it is polled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Bob Lee", CarShareSession.sharedSession().getLoginUser().getFullName());
        AppRunner.waitFor(() -> ParseUser.getCurrentUser() != null);
        assertEquals(2, ParseUser.getCurrentUser().getInt("userId"));
        openOwnProfile(activity);
        assertEquals("Bob Lee", text(activity, R.id.nameTextView));
    }

    @Test
    public void logOutFromTheProfileMenu() {
        MainActivity activity = AppRunner.start().get();
        AppRunner.logIn(activity, "1001", "Alice Chan");
        openOwnProfile(activity);

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Logout", menu.getItem(0).getTitle().toString());
        // Logout asks first, and nothing is cleared until the positive button is clicked.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarsFragment);

        assertEquals("Cars", activity.getActionBar().getTitle());
        assertFalse(CarShareSession.sharedSession().isLogin());
        // Logout clears the session, its saved preference, the user's push channel and the Parse
        // user.
        assertFalse(activity.getPreferences().contains(CarShareSession.PREF_CURRENT_SESSION_KEY));
        assertEquals(Arrays.asList("Carshare"), PushService.getSubscriptions(activity));
        assertNull(ParseUser.getCurrentUser());
        // Drawer item 3 shows the login button again instead of a profile.
        AppRunner.tapDrawerItem(activity, 3);
        assertTrue(activity.findViewById(R.id.facebookLoginButton) != null);
    }

    /** A refused Facebook login, then a login the server refuses. */
    @Test
    public void failedLoginsShowWhyAndLetTheUserRetry() {
        MainActivity activity = AppRunner.start().get();
        AppRunner.tapDrawerItem(activity, 3);
        View button = activity.findViewById(R.id.facebookLoginButton);

        // The first click is refused on the Facebook side. The button stays disabled while the
        // alert is up and is enabled again after it is dismissed.
        button.performClick();
        AlertDialog alert = waitForAlert("Something went wrong");
        assertFalse(button.isEnabled());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
        assertTrue(button.isEnabled());

        // A blank Facebook id: the server answers 422 {"errors":["Facebook user id is missing"]}.
        System.setProperty("facebook.uid", " ");
        // Here the server refuses instead, and its error text becomes the alert message. The
        // button is already enabled while this alert shows.
        button.performClick();
        alert = waitForAlert("Login failed");
        assertEquals("Facebook user id is missing", shadowOf(alert).getMessage().toString());
        assertTrue(button.isEnabled());
        assertFalse(CarShareSession.sharedSession().isLogin());
        assertTrue(activity.findViewById(R.id.facebookLoginButton) != null);
    }

    /** A name outside Latin-1 reaches the server whole. */
    @Test
    public void aChineseNameIsSentWhole() {
        MainActivity activity = AppRunner.start().get();
        // The name is given as Unicode escapes and must come back unchanged from the server.
        AppRunner.logIn(activity, "2002", "\u9673\u5927\u6587");
        openOwnProfile(activity);
        assertEquals("\u9673\u5927\u6587", text(activity, R.id.nameTextView));
    }

    /** The user leaves the login screen before the server answers: the login lands and is kept. */
    @Test
    public void leavingTheLoginScreenBeforeTheServerAnswersKeepsTheLogin() {
        MainActivity activity = AppRunner.start().get();
        AppRunner.tapDrawerItem(activity, 3);
        System.setProperty("facebook.uid", "1002");
        System.setProperty("facebook.name", "Bob Lee");
        activity.findViewById(R.id.facebookLoginButton).performClick();
        // Idling the main looper lets the click's work start before back is pressed, so the
        // server's answer arrives after the login screen is gone.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        AppRunner.waitFor(() -> activity.getPreferences().contains(CarShareSession.PREF_CURRENT_SESSION_KEY));
        assertEquals("Bob Lee", CarShareSession.sharedSession().getLoginUser().getFullName());
    }

    /** The user leaves another user's profile before it loads: the screen left stays as it is. */
    @Test
    public void leavingAProfileBeforeItLoads() {
        MainActivity activity = AppRunner.start().get();
        // Another user's profile is opened and left at once.
        activity.showUserFragment("4");
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        // A wall-clock second is waited out so that a late profile response would have arrived
        // before the screen is checked.
        long end = System.currentTimeMillis() + 1000;
        AppRunner.waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(AppRunner.currentScreen(activity) instanceof CarsFragment);
        assertEquals("Cars", activity.getActionBar().getTitle());
    }

    /** Another user's profile, from a car's owner row; the car section opens that owner's car. */
    @Test
    public void carOwnerRowOpensTheOwnersProfile() {
        MainActivity activity = AppRunner.start().get();
        ListView cars = AppRunner.carsList(activity);
        AppRunner.waitFor(() -> cars.getAdapter().getCount() == 3);
        // Position 1 is David's car, whose owner row sits at position 4.
        cars.performItemClick(null, 1, 1);
        AppRunner.waitFor(() -> AppRunner.currentScreen(activity) instanceof CarDetailsFragment);
        ListView details = AppRunner.carsList(activity);
        // Header, features header, two feature rows, then the owner row.
        AppRunner.waitFor(() -> details.getAdapter().getCount() > 4);
        View owner = details.getAdapter().getView(4, null, details);
        owner.findViewById(R.id.ownerAvatarImageView).performClick();
        // The profile is done once the owner's car section becomes visible.
        AppRunner.waitFor(() -> activity.findViewById(R.id.ownerCarSectionContent) != null
                && activity.findViewById(R.id.ownerCarSectionContent).getVisibility() == View.VISIBLE);

        assertEquals("David Ho", text(activity, R.id.nameTextView));
        assertEquals("David Ho", activity.getActionBar().getTitle());
        assertEquals("Two cars, one garage.", text(activity, R.id.carInfoTextView));
        assertEquals("Wan Chai", text(activity, R.id.locationTextView));
        assertEquals("David Ho's Car", text(activity, R.id.ownerCarTitleTextView));
        assertEquals("Toyota Prius 2021", text(activity, R.id.carTitleTextView));

        // Tapping the car image in the profile opens that car's details.
        activity.findViewById(R.id.carImageView).performClick();
        AppRunner.waitFor(() -> "Toyota Prius 2021".equals(activity.getActionBar().getTitle()));
    }

    private static void openOwnProfile(MainActivity activity) {
        AppRunner.tapDrawerItem(activity, 3);
        // The profile screen counts as shown once the join date field exists.
        AppRunner.waitFor(() -> activity.findViewById(R.id.joinDateTextView) != null);
    }

    private static AlertDialog waitForAlert(String title) {
        // Matches only a showing alert with this title, so an earlier alert with another title is
        // not taken.
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> badgeTexts(MainActivity activity) {
        // Labels in the order Facebook, phone, insurance, documents.
        return Arrays.asList(text(activity, R.id.verifyFacebookTextView), text(activity, R.id.verifyPhoneTextView),
                text(activity, R.id.verifyInsuranceTextView), text(activity, R.id.verifyDocumentTextView));
    }

    private static int drawableId(MainActivity activity, int id) {
        // The resource id the image's drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
