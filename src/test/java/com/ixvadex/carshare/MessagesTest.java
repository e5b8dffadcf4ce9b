/*
 * Robolectric tests drive the car-share app's chat features through the real MainActivity UI and
 * its Parse backend. A renter opens a chat from a car's details, messages are stored as Parse
 * objects, and the owner sees conversations, unread badges and counts. The helpers navigate
 * screens (tapMessageButtonOfCar, openChatOnCar, logOut). Others render list rows into compact
 * strings (rows, conversations, drawerMessagesBadge) so each assertion compares plain lists. find
 * and reply read or write the backend directly to play the other phone. Asynchronous work is
 * awaited by polling with AppRunner.waitFor, while idleFor advances the main looper's clock to
 * test the timed refresh.
 */
package com.ixvadex.carshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvadex.carshare.fragment.CarDetailsFragment;
import com.ixvadex.carshare.fragment.CarsFragment;
import com.ixvadex.carshare.fragment.MessagesFragment;
import com.ixvadex.carshare.fragment.ParticipationsFragment;
import com.ixvadex.carshare.fragment.PhotoFragment;
import com.ixvadex.carshare.fragment.ProfileFragment;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.server.AppRunner;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests depend on backend data that the assertions name: users with userId 1, 2 and 4, and the
 * cars in rows 0 and 1 of the cars list, owned by users 1 and 4.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void renterMessagesTheOwnerFromTheCarAndTheOwnerGetsHerConversations() {
        MainActivity a = AppRunner.start().get();
        AppRunner.logIn(a, "1002", "Bob Lee");
        // Row 0 is the car with carId 1, owned by user 1, so the chat title is the owner's name
        // and the subtitle is the car title.
        openChatOnCar(a, 0);
        assertEquals("Alice Chan", a.getActionBar().getTitle());
        assertEquals("Honda Civic 2019", a.getActionBar().getSubtitle());
        StringBuilder fields = new StringBuilder();
        // Reads each field from the single Conversation and joins them with ';', so one assert
        // covers all nine; a missing field would appear as "null".
        for (String key : new String[] {"carId", "carTitle", "carPhotoUrl", "ownerUserId", "ownerFullName",
                "ownerFacebookId", "renterUserId", "renterFullName", "renterFacebookId"}) {
            fields.append(find("Conversation", null, null).get(0).getString(key)).append(';');
        }
        // The facebook ids match the ids passed to logIn, with userId 1 for the owner and 2 for
        // the renter.
        assertEquals("1;Honda Civic 2019;http://127.0.0.1/photos/car1-thumb.jpg;1;Alice Chan;1001;2;Bob Lee;1002;",
                fields.toString());
        // Opening the same car's chat a second time must reuse the existing Conversation rather
        // than save a new one.
        openChatOnCar(a, 0);
        assertEquals("found again, not made twice", 1, find("Conversation", null, null).size());

        logOut(a);
        AppRunner.logIn(a, "1001", "Alice Chan");
        // When the owner taps the message button on her own car, she gets the conversations list
        // with one row, not a chat.
        tapMessageButtonOfCar(a, 0);
        waitForScreen(a, ParticipationsFragment.class, 1);
        assertEquals("Conversations", a.getActionBar().getTitle());
        assertEquals(asList("Bob Lee"), AppRunner.rowTexts(list(a), R.id.opponentNameTextView));
    }

    @Test
    public void chatShowsPendingThenStoredMessagesAndRefreshesEveryFiveSecondsWhileShown() {
        MainActivity a = AppRunner.start().get();
        AppRunner.logIn(a, "1002", "Bob Lee");
        openChatOnCar(a, 0);
        // An empty field is sent first; waitFor(() -> true) serves as a settle step before
        // asserting that no row and no Message appeared.
        send(a, "");
        AppRunner.waitFor(() -> true);
        assertEquals(0, list(a).getAdapter().getCount());
        assertEquals("an empty field sends nothing", 0, find("Message", null, null).size());

        send(a, "Hi Alice");
        assertEquals("", ((EditText) a.findViewById(R.id.messageEditText)).getText().toString());
        // A pending message is dimmed to alpha 0.4 and shows no time and no indicator until it is
        // stored.
        assertEquals(asList("> Hi Alice (0.4)"), rows(list(a)));
        AppRunner.waitFor(() -> rows(list(a)).equals(asList("> Hi Alice [just now] *")));
        send(a, "Is it free on Sunday?");
        // Once the second row loses its 0.4 alpha it is stored, and the first row no longer shows
        // its time and indicator, so only the last row carries them.
        AppRunner.waitFor(() -> !rows(list(a)).get(1).contains("0.4"));
        assertEquals(asList("> Hi Alice", "> Is it free on Sunday? [just now] *"), rows(list(a)));

        // The reply from user 1 has both text and an image, yet its row shows only "[picture]", so
        // the text view is hidden when there is an image.
        reply(1, "Honda Civic 2019", "Here", new ParseFile("drawable://" + R.drawable.icon_star));
        // After 4 seconds of looper time there are still 2 rows; one more second reaches 5 and the
        // refresh brings in the reply as the third row.
        idleFor(4);
        assertEquals(2, list(a).getAdapter().getCount());
        idleFor(1);
        waitForScreen(a, MessagesFragment.class, 3);
        assertEquals(asList("> Hi Alice", "> Is it free on Sunday? [just now] *", "< [picture] [just now] *"),
                rows(list(a)));
        // The picture loads asynchronously, so the test waits for a drawable before tapping it to
        // open the photo overlay.
        AppRunner.waitFor(() -> picture(a) != null && picture(a).getDrawable() != null);
        picture(a).performClick();
        AppRunner.waitFor(() -> AppRunner.currentScreen(a) instanceof PhotoFragment);
        assertTrue(((ImageView) a.findViewById(R.id.overlayPhotoView)).getDrawable() != null);

        // The first back closes the photo; the second leaves the chat for the car details.
        a.onBackPressed();
        a.onBackPressed();
        AppRunner.waitFor(() -> AppRunner.currentScreen(a) instanceof CarDetailsFragment);
        reply(1, "Honda Civic 2019", "Any time", null);
        // Eleven seconds would cover two refresh periods, yet user 2's Participation still counts
        // the new reply as unread, so no fetch ran after the chat was left.
        idleFor(11);
        assertEquals("no fetch after leaving (it marks all read)", 1, find("Participation", "user",
                find("_User", "userId", 2).get(0)).get(0).getInt("unreadCount"));
    }

    @Test
    public void conversationsNewestFirstWithUnreadBadgesTheirTotalAndATapOpensTheChat() {
        MainActivity a = AppRunner.start().get();
        AppRunner.logIn(a, "1002", "Bob Lee");
        openChatOnCar(a, 0);
        // Row 1 is the car owned by user 4, so the renter ends up with two conversations.
        openChatOnCar(a, 1);
        reply(1, "Honda Civic 2019", "Hello Bob", null);
        reply(4, "Toyota Prius 2021", "Hi", null);
        reply(4, "Toyota Prius 2021", "Still looking?", null);
        AppRunner.tapDrawerItem(a, 2);
        waitForScreen(a, ParticipationsFragment.class, 2);
        // The most recent reply puts the Toyota conversation first with 2 unread; the drawer total
        // 3 is 2 + 1.
        assertEquals(asList("David Ho | Toyota Prius 2021 | Still looking? | 2",
                "Alice Chan | Honda Civic 2019 | Hello Bob | 1"), conversations(a));
        assertEquals("3", drawerMessagesBadge(a));

        // Row 1 is now the Honda conversation because of the newest-first order.
        tapRow(a, 1);
        waitForScreen(a, MessagesFragment.class, 1);
        assertEquals("Alice Chan", a.getActionBar().getTitle());
        send(a, "Yes please");
        // The two rows are the owner's earlier reply and the renter's own message, which must no
        // longer be dimmed.
        AppRunner.waitFor(() -> list(a).getAdapter().getCount() == 2 && !rows(list(a)).get(1).contains("0.4"));
        a.onBackPressed();
        AppRunner.waitFor(() -> AppRunner.currentScreen(a) instanceof ParticipationsFragment && conversations(a).get(0).startsWith("Alice"));
        // Sending moves the Honda conversation back to the top, and opening it cleared its badge,
        // so the drawer total drops from 3 to 2.
        assertEquals(asList("Alice Chan | Honda Civic 2019 | Yes please | -",
                "David Ho | Toyota Prius 2021 | Still looking? | 2"), conversations(a));
        assertEquals("2", drawerMessagesBadge(a));
    }

    @Test
    public void notificationOpensItsChatAndAsksForALoginWithoutOne() {
        MainActivity a = AppRunner.start().get();
        AppRunner.logIn(a, "1002", "Bob Lee");
        openChatOnCar(a, 0);
        send(a, "Hi Alice");
        String conversationObjectId = find("Conversation", null, null).get(0).getObjectId();

        // b is a second activity started straight from the push intent, with no prior navigation,
        // and it opens the conversation named in the data.
        MainActivity b = openNotification(conversationObjectId);
        waitForScreen(b, MessagesFragment.class, 1);
        assertEquals("Alice Chan", b.getActionBar().getTitle());
        assertEquals("Honda Civic 2019", b.getActionBar().getSubtitle());
        assertEquals(asList("> Hi Alice [just now] *"), rows(list(b)));
        assertEquals(View.VISIBLE, b.findViewById(R.id.inputBottomBar).getVisibility());
        // A push on another channel whose data has only an alert, and no conversationId, falls
        // back to the cars list.
        Intent broadcast = new Intent(Intent.ACTION_MAIN).putExtra("com.parse.Channel", "Carshare")
                .putExtra("com.parse.Data", "{\"alert\":\"New cars in Sha Tin this week\"}");
        assertTrue(AppRunner.currentScreen(Robolectric.buildActivity(MainActivity.class, broadcast).setup().get()) instanceof CarsFragment);

        logOut(b);
        // The logout confirmation is remembered so the wait below can tell the new "Need to login
        // first" alert from it.
        AlertDialog logoutAlert = ShadowAlertDialog.getLatestAlertDialog();
        MainActivity c = openNotification(conversationObjectId);
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != logoutAlert);
        assertEquals("Need to login first", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(AppRunner.currentScreen(c) instanceof MessagesFragment);
        // Without a login, the chat still opens, but its input bar is hidden.
        assertEquals(View.GONE, c.findViewById(R.id.inputBottomBar).getVisibility());
    }

    /** A chat recreated, as on a rotation, finds its conversation again. */
    @Test
    public void recreatedChatShowsItsConversationAgain() {
        // The controller is kept so the same activity can be recreated later in the test.
        ActivityController<MainActivity> controller = AppRunner.start();
        MainActivity a = controller.get();
        AppRunner.logIn(a, "1002", "Bob Lee");
        openChatOnCar(a, 0);
        send(a, "Hi Alice");
        AppRunner.waitFor(() -> rows(list(a)).equals(asList("> Hi Alice [just now] *")));
        // recreate() returns a new MainActivity instance; the chat must restore its conversation,
        // title and input bar in it.
        MainActivity b = controller.recreate().get();
        waitForScreen(b, MessagesFragment.class, 1);
        assertEquals("Alice Chan", b.getActionBar().getTitle());
        assertEquals(View.VISIBLE, b.findViewById(R.id.inputBottomBar).getVisibility());
    }

    @Test
    public void whatTheRenterSendsTheOwnerSeesUnreadAfterLoggingIn() {
        MainActivity a = AppRunner.start().get();
        AppRunner.logIn(a, "1002", "Bob Lee");
        openChatOnCar(a, 0);
        send(a, "Is it free on Sunday?");
        logOut(a);

        AppRunner.logIn(a, "1001", "Alice Chan");
        AppRunner.tapDrawerItem(a, 2);
        waitForScreen(a, ParticipationsFragment.class, 1);
        // The renter's message reaches the owner as one unread conversation, and the drawer badge
        // shows the same count.
        assertEquals(asList("Bob Lee | Honda Civic 2019 | Is it free on Sunday? | 1"), conversations(a));
        assertEquals("1", drawerMessagesBadge(a));
        tapRow(a, 0);
        waitForScreen(a, MessagesFragment.class, 1);
        assertEquals("Bob Lee", a.getActionBar().getTitle());
        // The row starts with "<" because for the owner the message was received, not sent.
        assertEquals(asList("< Is it free on Sunday? [just now] *"), rows(list(a)));
        a.onBackPressed();
        // Coming back from the chat marks the conversation read, so its badge and the drawer badge
        // are both hidden.
        AppRunner.waitFor(() -> AppRunner.currentScreen(a) instanceof ParticipationsFragment && conversations(a).get(0).endsWith("-"));
        assertEquals("", drawerMessagesBadge(a));
    }

    private static ListView list(MainActivity a) {
        // The search stays inside the fragment container so it finds the current screen's list
        // rather than the drawer; it returns null when the screen has no listView.
        return (ListView) a.findViewById(R.id.container).findViewById(R.id.listView);
    }

    private static void waitForScreen(MainActivity a, Class<?> screen, int rows) {
        // The row count must match exactly, so a list with more rows than expected keeps the wait
        // going until it times out.
        AppRunner.waitFor(() -> screen.isInstance(AppRunner.currentScreen(a)) && list(a) != null && list(a).getAdapter() != null
                && list(a).getAdapter().getCount() == rows);
    }

    private static void tapRow(MainActivity a, int i) {
        // A fresh row view comes from the adapter, and its position is also passed as the id;
        // performItemClick then calls the list's item click listener.
        list(a).performItemClick(list(a).getAdapter().getView(i, null, list(a)), i, i);
    }

    /** From the cars list: opens the car and taps the message button of its header row. */
    private static void tapMessageButtonOfCar(MainActivity a, int row) {
        // Drawer item 0 is the cars list; an empty back stack shows it is the root screen again
        // before a row is tapped.
        AppRunner.tapDrawerItem(a, 0);
        AppRunner.waitFor(() -> a.getSupportFragmentManager().getBackStackEntryCount() == 0
                && list(a) != null && list(a).getAdapter().getCount() > row);
        tapRow(a, row);
        // getChildAt(0) is the first laid-out child of the details list, its header row; the wait
        // ends once that row's message button exists.
        AppRunner.waitFor(() -> AppRunner.currentScreen(a) instanceof CarDetailsFragment && list(a).getChildAt(0) != null
                && list(a).getChildAt(0).findViewById(R.id.messageButton) != null);
        list(a).getChildAt(0).findViewById(R.id.messageButton).performClick();
    }

    private static void openChatOnCar(MainActivity a, int row) {
        tapMessageButtonOfCar(a, row);
        // Callers that should land on the chat use this; the owner's case calls
        // tapMessageButtonOfCar directly because it leads elsewhere.
        AppRunner.waitFor(() -> AppRunner.currentScreen(a) instanceof MessagesFragment && list(a).getAdapter() != null);
    }

    private static void send(MainActivity a, String text) {
        ((EditText) a.findViewById(R.id.messageEditText)).setText(text);
        a.findViewById(R.id.sendButton).performClick();
    }

    /** The profile's menu item Logout, then the alert's Logout button. */
    private static void logOut(MainActivity a) {
        // Drawer item 3 opens the profile, whose options menu holds Logout as item 0.
        AppRunner.tapDrawerItem(a, 3);
        AppRunner.waitFor(() -> AppRunner.currentScreen(a) instanceof ProfileFragment);
        Menu menu = shadowOf(a).getOptionsMenu();
        assertEquals("Logout", menu.getItem(0).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns only after the shared session reports that no one is logged in.
        AppRunner.waitFor(() -> !CarShareSession.sharedSession().isLogin());
    }

    /** MainActivity as a tap on a push notification for that conversation starts it. */
    private static MainActivity openNotification(String conversationObjectId) {
        // The Data extra carries JSON naming the conversation by objectId; setup() takes the
        // activity through create, start and resume, as on a cold start.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("com.parse.Channel", "user_2");
        intent.putExtra("com.parse.Data", "{\"conversationId\":\"" + conversationObjectId + "\"}");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void idleFor(int seconds) {
        // Advances the paused main looper's clock and runs any posts that fall due, so the
        // 5-second refresh is tested without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Chat rows: > sent or < received, text or [picture], (alpha) when dim, [time], * indicator. */
    private static List<String> rows(ListView chat) {
        // Each row is rendered through the adapter, so items count even if they are not on screen;
        // for example, a pending sent row reads "> Hi Alice (0.4)".
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < chat.getAdapter().getCount(); i++) {
            View row = chat.getAdapter().getView(i, null, chat);
            TextView text = (TextView) row.findViewById(R.id.textTextView);
            TextView time = (TextView) row.findViewById(R.id.timeTextView);
            float alpha = row.findViewById(R.id.bubbleView).getAlpha();
            // Right gravity marks a message sent by the logged-in user.
            boolean right = (((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
            rows.add((right ? "> " : "< ") + (text.getVisibility() == View.VISIBLE ? text.getText() : "")
                    + (row.findViewById(R.id.imageView).getVisibility() == View.VISIBLE ? "[picture]" : "")
                    + (alpha < 1 ? " (" + alpha + ")" : "")
                    + (time.getVisibility() == View.VISIBLE ? " [" + time.getText() + "]" : "")
                    + (row.findViewById(R.id.indicatorImageView).getVisibility() == View.VISIBLE ? " *" : ""));
        }
        return rows;
    }

    /** The picture of the chat's last row as laid out on screen. */
    private static ImageView picture(MainActivity a) {
        // Uses the last laid-out child, not the adapter's last item; it is null before layout,
        // which callers wait out.
        View last = list(a).getChildAt(list(a).getChildCount() - 1);
        return last == null ? null : (ImageView) last.findViewById(R.id.imageView);
    }

    /** Conversation rows: name | car | last message | badge (- when hidden). */
    private static List<String> conversations(MainActivity a) {
        // For example, "Alice Chan | Honda Civic 2019 | Hello Bob | 1", with "-" when the badge is
        // hidden.
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
            View row = list(a).getAdapter().getView(i, null, list(a));
            TextView badge = (TextView) row.findViewById(R.id.badgeCountTextView);
            rows.add(((TextView) row.findViewById(R.id.opponentNameTextView)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.carTitleTextView)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.lastMessageTextView)).getText() + " | "
                    + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-"));
        }
        return rows;
    }

    /** The drawer's Messages count as the opened drawer shows it ("" when hidden). */
    private static String drawerMessagesBadge(MainActivity a) {
        ListView drawer = (ListView) a.findViewById(R.id.drawer);
        // Position 2 is the Messages item; its view is built through the adapter rather than read
        // from the screen.
        TextView badge = (TextView) drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.badgeCountTextView);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** A message sent from the other side's phone, saved to the Parse backend as its SDK would. */
    private static void reply(int userId, String carTitle, String text, ParseFile image) {
        // The conversation is found by car title and the sender by userId; the image may be null.
        // saveInBackground is not awaited, so the tests' later waits cover the save.
        ParseObject message = new ParseObject("Message");
        message.put("conversation", find("Conversation", "carTitle", carTitle).get(0));
        message.put("user", find("_User", "userId", userId).get(0));
        message.put("text", text);
        message.put("image", image);
        message.saveInBackground();
    }

    /** What the Parse backend holds. */
    private static List<ParseObject> find(String className, String key, Object value) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        // A null key returns every object of the class.
        if (key != null) {
            query.whereEqualTo(key, value);
        }
        List<ParseObject> found = new ArrayList<ParseObject>();
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException e) {
                // A null is appended after the results as a completion marker, so the wait also
                // ends when the query finds nothing; it is removed before returning.
                found.addAll(list);
                found.add(null);
            }
        });
        AppRunner.waitFor(() -> found.contains(null));
        found.remove(null);
        return found;
    }
}
