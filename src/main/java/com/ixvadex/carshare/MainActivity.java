/*
 * Hosts every screen as a fragment in R.id.container, with a drawer for switching between the main
 * sections. onCreate sets up Parse, restores the session from the activity's private preferences,
 * configures the image loader and builds the drawer. Drawer choices and the show* methods that
 * fragments call all go through showFragment, which puts the new screen on the back stack so Back
 * returns to the previous one. Choosing Cars pops the whole stack back to the root list. Bookings,
 * Messages and Profile need a logged-in session, and their drawer badges are read from the
 * session's cached counts.
 */
package com.ixvadex.carshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvadex.carshare.fragment.BookingsFragment;
import com.ixvadex.carshare.fragment.CarDetailsFragment;
import com.ixvadex.carshare.fragment.CarsFragment;
import com.ixvadex.carshare.fragment.MessagesFragment;
import com.ixvadex.carshare.fragment.ParticipationsFragment;
import com.ixvadex.carshare.fragment.ProfileFragment;
import com.ixvadex.carshare.fragment.WalkthroughFragment;
import com.ixvadex.carshare.model.Car;
import com.ixvadex.carshare.model.CarShareNotification;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.model.Conversation;
import com.ixvadex.carshare.model.ParseClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONException;

/**
 * The app's only activity: prepares the session, Parse and the image loader, shows the cars list
 * in its container and switches screens from the drawer and from the fragments.
 */
public class MainActivity extends FragmentActivity {
    /**
     * The order matters: drawerItemDidSelect and DrawerAdapter.getView pick by position, with 0
     * for Cars, 1 for Bookings, 2 for Messages and 3 for Profile.
     */
    private static final String[] DRAWER_ITEMS = {"Cars", "Bookings", "Messages", "Profile"};

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private BaseAdapter mDrawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseClient.initialize(this);
        // The session is restored from the same store that logout writes to, because both pass the
        // result of getPreferences().
        CarShareSession.restorePreviousSession(getPreferences());
        // ImageLoader is a process-wide singleton that outlives this activity, so after a
        // re-creation it is already set up; the check keeps the setup to a single init.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        setContentView(R.layout.main_activity);
        // The home button opens and closes the drawer in onOptionsItemSelected.
        getActionBar().setHomeButtonEnabled(true);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer);
        mDrawerAdapter = new DrawerAdapter();
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer closes before the choice is handled, so a walkthrough pushed by the
                // login check appears with the drawer shut.
                mDrawerLayout.closeDrawer(mDrawerList);
                drawerItemDidSelect(position);
            }
        });
        mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Badge counts are read only in getView, so redrawing the rows on open shows
                // counts the session has cached since the drawer was last drawn.
                mDrawerAdapter.notifyDataSetChanged();
            }
        });

        // The manager restores the back stack itself after a re-creation, so adding the list again
        // would stack a second one; handling the intent only here keeps a rotation from reopening
        // the messages.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new CarsFragment()).commit();
            CarShareNotification notification = ParseClient.parseNotification(getIntent());
            // A notification without a conversation id opens only the list; a MessagesFragment is
            // pushed over the list, so Back returns to the cars.
            if (notification != null && !notification.getConversationObjectId().isEmpty()) {
                showFragment(new MessagesFragment(notification));
            }
        }
    }

    /**
     * Overloads Activity.getPreferences(int) to return the activity's private preferences file,
     * which holds the session.
     */
    public SharedPreferences getPreferences() {
        return getPreferences(MODE_PRIVATE);
    }

    private void drawerItemDidSelect(int position) {
        if (position == 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only the
            // CarsFragment that onCreate added without addToBackStack. This choice needs no login.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (checkUserLogined()) {
            if (position == 1) {
                showFragment(new BookingsFragment());
            } else if (position == 2) {
                showConversationsFragment();
            } else {
                // With four items this branch handles only position 3, which opens the logged-in
                // user's own profile.
                showUserFragment(CarShareSession.sharedSession().getLoginUser().getUserId());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the app icon enabled in onCreate; other items go to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes back one screen, the same as pressing Back after showFragment.
     */
    public void popback() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Every screen is pushed with a null name, so Back or popback() undoes one step, and
     * drawerItemDidSelect(0) undoes them all.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void showMessagesFragment(Conversation conversation) {
        showFragment(new MessagesFragment(conversation));
    }

    public void showUserFragment(String userId) {
        showFragment(new ProfileFragment(userId));
    }

    public void showCarDetailsFragment(Car car) {
        try {
            // The details screen is built from the car's JSON. If making that JSON throws, the
            // stack trace is printed and no screen is shown.
            showFragment(CarDetailsFragment.createCarDetails(car.getJSONObject()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the details screen from the id alone, without passing any car data.
     */
    public void showCarDetailsFragment(int carId) {
        showFragment(new CarDetailsFragment(carId));
    }

    public void showConversationsFragment() {
        showFragment(new ParticipationsFragment());
    }

    public void showLogoutUserAlert() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the logout, the stack is popped back to the cars list and the
                        // drawer rows are redrawn so their badges reread the session's counts.
                        CarShareSession.userDidLogoutFacebook(getPreferences());
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mDrawerAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * True when a user is logged in; otherwise the login screen is shown.
     */
    public boolean checkUserLogined() {
        if (CarShareSession.sharedSession().isLogin()) {
            return true;
        }
        // The walkthrough is pushed like any screen, so Back leaves it and returns to where the
        // user was.
        showFragment(new WalkthroughFragment());
        return false;
    }

    /**
     * There is one overlay for all fragments: a second call only replaces the message, and one
     * hideLoading hides it whatever the number of callers.
     */
    public void showLoading(String message) {
        ((TextView) findViewById(R.id.loadingTextView)).setText(message);
        findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        findViewById(R.id.loadingLayout).setVisibility(View.GONE);
    }

    /**
     * Cars, Bookings, Messages and Profile; Bookings and Messages show the session's cached pending
     * and unread counts.
     */
    private class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return DRAWER_ITEMS.length;
        }

        @Override
        public Object getItem(int position) {
            return DRAWER_ITEMS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Rows are reused, so the text, count and badge visibility are all set again on
                // every call.
                view = getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
            }
            ((TextView) view.findViewById(R.id.drawerTextView)).setText(DRAWER_ITEMS[position]);
            // Cars and Profile keep a count of 0, so their badge is hidden.
            int count = 0;
            if (position == 1) {
                count = CarShareSession.sharedSession().getCachedPendingCount();
            } else if (position == 2) {
                count = CarShareSession.sharedSession().getCachedUnreadCount();
            }
            TextView badge = (TextView) view.findViewById(R.id.badgeCountTextView);
            badge.setText(String.valueOf(count));
            // For example, 3 pending bookings show a visible "3"; a count of zero or less hides
            // the badge.
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
