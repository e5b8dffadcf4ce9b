// Runs the app under Robolectric against the CarShare stand-in server: the start command and the
// tests begin here.
package com.ixvadex.carshare.server;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.ixvadex.carshare.MainActivity;
import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.CarShareSession;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class AppRunner {

    /**
     * Fresh server data, then MainActivity created, started and resumed as a launch does.
     */
    public static ActivityController<MainActivity> start() {
        CarShareServer.shared().reset();
        Session.setActiveSession(null);
        System.clearProperty("facebook.uid");
        System.clearProperty("facebook.name");
        System.clearProperty("facebook.email");
        if (!ImageLoader.getInstance().isInited()) {
            // Runs fetch no pictures: every network image load fails at once.
            Context context = RuntimeEnvironment.getApplication();
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                    .imageDownloader(new BaseImageDownloader(context) {
                        @Override
                        protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                            throw new IOException("No network in this run: " + imageUri);
                        }
                    }).build());
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper, where the server's answers and the stand-ins' callbacks arrive, until
     * the condition holds; fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Logs in as a user would: the drawer's Profile shows the login screen, whose button signs in
     * through the Facebook stand-in with this profile; returns once the login screen has popped.
     */
    public static void logIn(MainActivity activity, String fbUid, String name) {
        System.setProperty("facebook.uid", fbUid);
        System.setProperty("facebook.name", name);
        System.setProperty("facebook.email", name.toLowerCase().replace(' ', '.') + "@example.com");
        tapDrawerItem(activity, 3);
        waitFor(() -> activity.findViewById(R.id.facebookLoginButton) != null);
        activity.findViewById(R.id.facebookLoginButton).performClick();
        waitFor(() -> CarShareSession.sharedSession().isLogin() && ParseUser.getCurrentUser() != null
                && activity.findViewById(R.id.facebookLoginButton) == null);
    }

    /**
     * Taps a row of the drawer: 0 Cars, 1 Bookings, 2 Messages, 3 Profile.
     */
    public static void tapDrawerItem(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        waitFor(() -> true);
    }

    /**
     * One request to the stand-in server, as another phone or the gateway would make it; answers
     * the JSON body, also of an error.
     */
    public static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(CarShareServer.shared().getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The texts of one view id in each row the list shows.
     */
    public static List<String> rowTexts(ListView listView, int textViewId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            TextView textView = (TextView) row.findViewById(textViewId);
            if (textView != null) {
                texts.add(textView.getText().toString());
            }
        }
        return texts;
    }

    /**
     * The screen that MainActivity's container shows.
     */
    public static Fragment currentScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static ListView carsList(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.container).findViewById(R.id.listView);
    }
}
