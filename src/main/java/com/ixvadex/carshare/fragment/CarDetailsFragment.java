/*
 * Shows one car as a single ListView built from mixed row kinds: a header with photos, rates and
 * the request and message buttons, an optional two-per-row feature grid, the owner row, and an
 * optional review section. onCreateView reads the car id, then starts loadCar and loadBookings in
 * parallel. Each callback stores its result in a field and calls reloadListView, which rebuilds
 * mItems as (RowType, index) pairs from whatever data has arrived so far. The inner adapter serves
 * mItems to the ListView, and configureView fills each row from mCar, mCarFeatures, mBookings and
 * mReviewList.
 */
package com.ixvadex.carshare.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kanak.emptylayout.EmptyLayout;
import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.Booking;
import com.ixvadex.carshare.model.BookingList;
import com.ixvadex.carshare.model.Car;
import com.ixvadex.carshare.model.CarShareAPI;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.model.Conversation;
import com.ixvadex.carshare.model.Review;
import com.ixvadex.carshare.model.ReviewList;
import com.ixvadex.carshare.model.User;
import com.ixvadex.carshare.util.AlertDialogUtil;
import com.ixvadex.carshare.util.ImageViewUtil;
import com.ixvadex.carshare.util.TextViewUtil;
import com.ixvadex.carshare.view.CarImageViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarDetailsFragment extends MainActivityFragment {
    private EmptyLayout mEmptyLayout;
    private ListView mListView;
    /**
     * Read from the "car_id" argument in onCreateView; both the car request and the booking
     * request use it.
     */
    private int mCarId;
    /**
     * Null until createCarDetails supplies a car or loadCar succeeds; while it is null,
     * reloadListView produces no rows.
     */
    private Car mCar;
    private ItemListAdapter mListAdapter;
    private ReviewList mReviewList;
    /**
     * Snapshot taken by reloadListView; each FeatureItem row reads two consecutive entries from
     * it.
     */
    private String mCarFeatures[];
    /**
     * Handed to RequestCarFragment along with the car. loadBookings resets it to null, and the
     * header binding sets it to the pending booking when that booking awaits payment.
     */
    private Booking mBooking;
    private BookingList mBookings;
    /**
     * Set when the car or booking response has no parsed object; the header then shows a disabled
     * "Load Error" button. Nothing here sets it back to false.
     */
    private boolean mLoadError;
    /**
     * One entry per list row. The Integer is a feature row number for FeatureItem, a review index
     * for ReviewItem, and 0 for every other kind.
     */
    private ArrayList<Pair<RowType, Integer>> mItems = new ArrayList<>();

    /**
     * Android recreates fragments through the public no-argument constructor; in that case the
     * arguments must already hold "car_id".
     */
    public CarDetailsFragment() {
        super();
    }

    /**
     * Only the id is stored, so mCar stays null and loadCar shows the loading state until the car
     * arrives.
     */
    public CarDetailsFragment(int carId) {
        super();
        Bundle args = new Bundle();
        args.putInt("car_id", carId);
        setArguments(args);
    }

    /**
     * Pre-fills mCar from JSON so onCreateView can draw rows at once, while loadCar still
     * refreshes the car; a JSONException from parsing reaches the caller.
     */
    public static CarDetailsFragment createCarDetails(JSONObject car) throws JSONException {
        CarDetailsFragment newFragment = new CarDetailsFragment();
        newFragment.mCar = new Car(car);

        Bundle args = new Bundle();
        args.putInt("car_id", newFragment.mCar.getCarId());
        newFragment.setArguments(args);

        return newFragment;
    }

    private Button mRequestButton;
    /**
     * Only acts when checkUserLogined returns true. Approved users go straight to the request
     * screen. Otherwise the verification tab for the first missing step opens, checked in the
     * order phone, insurance, document; if all three are done, a dialog says verification is
     * pending. Every unapproved branch then reloads the user.
     */
    public void requestButtonDidTap() {
        if(getMainActivity().checkUserLogined()) {
            User user = CarShareSession.sharedSession().getLoginUser();
            if(user.hasApproved()) {
                getMainActivity().showFragment(new RequestCarFragment(mCar, mBooking));
            } else {
                if(!user.isPhoneVerified()) {
                    getMainActivity().showFragment(new VerificationFragment(VerificationFragment.Tab.PhoneTab));
                } else if(!user.isInsuranceVerified()) {
                    getMainActivity().showFragment(new VerificationFragment(VerificationFragment.Tab.InsuranceTab));
                } else if(!user.isDocumentUploaded()) {
                    getMainActivity().showFragment(new VerificationFragment(VerificationFragment.Tab.DocumentTab));
                } else {
                    final String message = "We are handling your verification and will confirm with you asap";
                    final String title = user.getFullName();
                    AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    // The listener is empty because tapping an AlertDialog button already
                    // dismisses the dialog.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }

                user.reloadUser(getMainActivity()).commit();
            }
        }
    }

    private ImageButton mMessageButton;
    /**
     * The car's owner is taken to the conversation list instead of messaging themselves; anyone
     * else gets a conversation started on this car, with the loading indicator shown until the
     * callback runs.
     */
    public void messageButtonDidTap() {
        if(getMainActivity().checkUserLogined()) {
            if(mCar.getOwnerUserId() == CarShareSession.sharedSession().getLoginUser().getId()) {
                getMainActivity().showConversationsFragment();
            } else {
                startLoading();
                Conversation.startConversationOnCar(mCar, new Conversation.OnObjectLoaded<Conversation>() {
                    @Override
                    public void done(Conversation object, String errMsg) {
                        // The callback may arrive after the fragment has been removed; skipping it
                        // then avoids using an activity that is no longer attached.
                        if(isAdded()) {
                            stopLoading();
                            if(errMsg != null) {
                                AlertDialogUtil.showAlertDialog(getMainActivity(), "Unable to complete the request", errMsg);
                            } else if (object != null) {
                                getMainActivity().showMessagesFragment(object);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Does nothing while detached or before the car exists, which is why carDidLoad calls it
     * again.
     */
    public void updateActionBarTitle() {
        if(isAdded() && mCar != null) {
            getActivity().getActionBar().setTitle(mCar.getTitle());
            getActivity().getActionBar().setSubtitle(mCar.getLocationText(getActivity()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        updateActionBarTitle();

        View rootView = inflater.inflate(R.layout.car_details_fragment, container, false);
        mCarId = getArguments().getInt("car_id");
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListAdapter = new ItemListAdapter();
        mListView.setAdapter(mListAdapter);
        // A car supplied by createCarDetails is shown immediately; loadCar below still runs to
        // refresh it.
        if(mCar != null) {
            carDidLoad();
        }

        // The two requests are independent and both callbacks rebuild the list, so they may
        // complete in either order.
        loadCar();
        loadBookings();

        return rootView;
    }

    /**
     * Only runs when someone is logged in; otherwise mBookings stays null and the header offers
     * "Request this Car".
     */
    public void loadBookings() {
        if(User.getLoginUser() != null) {
            Booking.getRenterBookingWithCarId(mCarId).onEnd(new CarShareAPI.CarShareAPICallback() {
                @Override
                public void done(CarShareAPI.Response response) {
                    mBookings = new BookingList((JSONArray)response.getParsedObject(), BookingList.Type.Renter);
                    // Clearing mBooking lets the next header binding pick the current pending
                    // booking from the fresh list.
                    mBooking = null;
                    if(response.getParsedObject() == null) {
                        mLoadError = true;
                    }
                    reloadListView();
                }
            }).commit();
        }
    }

    /**
     * Called only after mCar has been loaded, because the reviews request comes from the car
     * object.
     */
    public void loadReviews() {
        mCar.getReviews().onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                mReviewList = (ReviewList)response.getParsedObject();
                reloadListView();
            }
        }).commit();
    }

    /**
     * invalidateOptionsMenu makes the activity rebuild its menu now that the car is known.
     */
    public void carDidLoad() {
        reloadListView();
        updateActionBarTitle();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Rebuilding lets an already-shown header pick up mLoadError. If no car was ever set,
     * reloadListView only clears the rows.
     */
    public void carDidLoadFailed() {
        reloadListView();
    }

    public void loadCar() {
        // The loading indicator is shown only when there is nothing to display yet; a pre-filled
        // car stays visible during the refresh.
        if(mCar == null) {
            startLoading();
        }
        Car.getCarWithId(mCarId).onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                // stopLoading runs for both outcomes. Success replaces mCar and then requests
                // reviews; failure sets the error flag.
                if(isAdded()) {
                    stopLoading();
                    Car car = (Car)response.getParsedObject();
                    if (car != null) {
                        mCar = car;
                        loadReviews();
                        carDidLoad();
                    } else {
                        mLoadError = true;
                        carDidLoadFailed();
                    }
                }
            }
        }).commit();
    }

    /**
     * Row order is Header, then FeatureHeader plus ceil(n/2) FeatureItems if features are loaded
     * and non-empty, then Owner, then ReviewHeader plus one row per review if any exist. For
     * example, 5 features and 2 reviews give Header, FeatureHeader, FeatureItem 0/1/2, Owner,
     * ReviewHeader, ReviewItem 0/1, for 9 rows.
     */
    public void reloadListView() {
        if(mCar == null) {
            mItems.clear();
        } else {
            mItems.clear();
            mItems.add(new Pair<RowType, Integer>(RowType.Header, 0));

            if(mCar.isFeaturesLoaded()) {
                mCarFeatures = mCar.getFeatures();
                if(mCarFeatures.length > 0) {
                    mItems.add(new Pair<RowType, Integer>(RowType.FeatureHeader, 0));
                    // (n+1)/2 rounds up, so 5 features give 3 rows and the last row holds only one
                    // feature.
                    for(int i=0; i<(mCarFeatures.length+1)/2; i++) {
                        mItems.add(new Pair<RowType, Integer>(RowType.FeatureItem, i));
                    }
                }
            }

            mItems.add(new Pair<RowType, Integer>(RowType.Owner, 0));

            if(mReviewList != null && mReviewList.length() > 0) {
                mItems.add(new Pair<RowType, Integer>(RowType.ReviewHeader, 0));
                for(int i=0; i<mReviewList.length(); i++) {
                    mItems.add(new Pair<RowType, Integer>(RowType.ReviewItem, i));
                }
            }

            // Observers are notified only in this branch; the ListView then queries getCount and
            // getView again.
            mListAdapter.notifyChanges();
        }
    }

    /**
     * Chooses by the row's layout id. Here position is the index stored in mItems, not the row's
     * place in the list. A JSONException from the car or review accessors is printed, and the row
     * may be left partly filled.
     */
    public void configureView(RowType item, int position, View view) {
        try {
            if(item.getLayoutId() == R.layout.car_details_list_item_header) {
                CarImageViewPager pager = (CarImageViewPager)view.findViewById(R.id.pager);
                AlertDialogUtil.fixImageViewAspectRatio(pager, 320, 200);

                mCar.configureCarImageViewPager(getActivity(), pager, Car.ImageSize.FullSize);
                mCar.configureHourlyRateTextView((TextView) view.findViewById(R.id.hourlyRateTextView));
                mCar.configureDailyRateTextView((TextView) view.findViewById(R.id.dailyRateTextView));

                // The checks run in priority order: a load error wins; logged-out users get an
                // enabled button; the button stays disabled until bookings load; a pending payment
                // allows continuing; waiting for the owner disables it; otherwise a new request is
                // allowed.
                Button requestButton = (Button)view.findViewById(R.id.requestButton);
                if(mLoadError) {
                    requestButton.setText("Load Error");
                    requestButton.setAlpha(0.7f);
                    requestButton.setEnabled(false);
                } else if(User.getLoginUser() == null) {
                    requestButton.setText("Request this Car");
                    requestButton.setAlpha(1.0f);
                    requestButton.setEnabled(true);
                } else if(mBookings == null) {
                    requestButton.setText("Loading ...");
                    requestButton.setAlpha(0.7f);
                    requestButton.setEnabled(false);
                } else if(hasPendingBooking() && getPendingBooking().hasPendingPayment()) {
                    // This assignment is what makes requestButtonDidTap pass the pending booking
                    // to RequestCarFragment. It only happens when the header row is bound.
                    mBooking = getPendingBooking();
                    requestButton.setText("Continue Payment");
                    requestButton.setAlpha(1.0f);
                    requestButton.setEnabled(true);
                } else if(hasPendingBooking() && getPendingBooking().isWaitingForOwnerResponse()) {
                    requestButton.setText("Waiting for Response");
                    requestButton.setAlpha(0.7f);
                    requestButton.setEnabled(false);
                } else {
                    requestButton.setText("Request this Car");
                    requestButton.setAlpha(1.0f);
                    requestButton.setEnabled(true);
                }

                mCar.configureCarInfoTextView((TextView) view.findViewById(R.id.carInfoTextView));
                mCar.configureLocationTextView(getActivity(), (TextView) view.findViewById(R.id.locationTextView));
                mCar.configureAccessInstruction((TextView) view.findViewById(R.id.accessInstructionTextView));
            } else if(item.getLayoutId() == R.layout.car_details_list_item_feature_header) {
                /* Nothing Changes */
            } else if(item.getLayoutId() == R.layout.car_details_list_item_feature) {
                // Row i shows features 2i and 2i+1. With 5 features, row 2 shows index 4 on the
                // left, and the right side gets null because index 5 is out of range.
                int feature_index = 2*position;
                mCar.configureCarFeatureTextView((TextView) view.findViewById(R.id.leftFeatureTextView), mCarFeatures[feature_index]);
                mCar.configureCarFeatureImageView((ImageView) view.findViewById(R.id.leftFeatureImageView), mCarFeatures[feature_index]);
                feature_index += 1;
                if(feature_index < mCarFeatures.length) {
                    mCar.configureCarFeatureTextView((TextView) view.findViewById(R.id.rightFeatureTextView), mCarFeatures[feature_index]);
                    mCar.configureCarFeatureImageView((ImageView) view.findViewById(R.id.rightFeatureImageView), mCarFeatures[feature_index]);
                } else {
                    mCar.configureCarFeatureTextView((TextView) view.findViewById(R.id.rightFeatureTextView), null);
                    mCar.configureCarFeatureImageView((ImageView) view.findViewById(R.id.rightFeatureImageView), null);
                }
            } else if(item.getLayoutId() == R.layout.car_details_list_item_owner) {
                mCar.configureOwnerAvatarImageView(getActivity(), (ImageView) view.findViewById(R.id.ownerAvatarImageView));
                ImageView imageView = (ImageView) view.findViewById(R.id.ownerAvatarImageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The owner id is passed as a string.
                        getMainActivity().showUserFragment(String.valueOf(mCar.getOwnerUserId()));
                    }
                });
                mCar.configureOwnerNameTextView((TextView) view.findViewById(R.id.ownerNameTextView));
                mCar.configureLocationTextView(getActivity(), (TextView) view.findViewById(R.id.ownerLocationTextView));
            } else if(item.getLayoutId() == R.layout.car_details_list_item_review_header) {
                TextView reviewSectionLabel = (TextView)view.findViewById(R.id.reviewSectionLabel);
                // Gives "1 Review" for a single review and "3 Reviews" for three; this row only
                // exists when there is at least one review.
                TextViewUtil.setText(reviewSectionLabel, String.format(mReviewList.length() == 0 || mReviewList.length() <= 1 ? "%d Review" : "%d Reviews", mReviewList.length()));
            } else if(item.getLayoutId() == R.layout.car_details_list_item_review) {
                ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
                TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
                ImageView[] rateImageViews = new ImageView[] {
                        (ImageView) view.findViewById(R.id.rateImageView0),
                        (ImageView) view.findViewById(R.id.rateImageView1),
                        (ImageView) view.findViewById(R.id.rateImageView2),
                        (ImageView) view.findViewById(R.id.rateImageView3),
                        (ImageView) view.findViewById(R.id.rateImageView4) };
                TextView commentTextView = (TextView) view.findViewById(R.id.commentTextView);
                View divider = view.findViewById(R.id.divider);

                final Review review = mReviewList.getReviewAt(position);

                avatarImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getMainActivity().showFragment(new ProfileFragment(review.getUserId()));
                    }
                });
                TextViewUtil.setText(nameTextView, review.getUserFullname());
                ImageViewUtil.loadFacebookAvatar(avatarImageView, getActivity(), review.getUserFacebookId());
                TextViewUtil.setText(commentTextView, review.getCommentText());

                // A rating of 3 lights the first three stars and leaves the last two inactive; a
                // rating below 1 lights none.
                rateImageViews[0].setImageResource(review.getRating() >= 1 ? R.drawable.icon_star: R.drawable.icon_star_inactive);
                rateImageViews[1].setImageResource(review.getRating() >= 2 ? R.drawable.icon_star: R.drawable.icon_star_inactive);
                rateImageViews[2].setImageResource(review.getRating() >= 3 ? R.drawable.icon_star: R.drawable.icon_star_inactive);
                rateImageViews[3].setImageResource(review.getRating() >= 4 ? R.drawable.icon_star: R.drawable.icon_star_inactive);
                rateImageViews[4].setImageResource(review.getRating() >= 5 ? R.drawable.icon_star: R.drawable.icon_star_inactive);

                // Hides the divider under the final review; with 2 reviews, only index 1 hides it.
                boolean isLast = position >= mReviewList.length()-1;
                divider.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans bookings in list order and returns the first one that awaits payment or the owner's
     * reply. It returns null when bookings haven't loaded or none match, and rescans on every
     * call.
     */
    public Booking getPendingBooking() {
        if (mBookings != null) {
            for (int i = 0; i < mBookings.length(); i++) {
                Booking booking = mBookings.getBookingAt(i);
                if (booking.hasPendingPayment() || booking.isWaitingForOwnerResponse()) {
                    return booking;
                }
            }
        }
        return null;
    }

    public boolean hasPendingBooking() {
        return getPendingBooking() != null;
    }

    /**
     * Options are enabled in onCreateView, but this fragment adds no items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * The adapter uses each ordinal as the ListView view type, so declaration order defines the
     * type numbers 0 to 5.
     */
    private static enum RowType {
        Header(R.layout.car_details_list_item_header),
        FeatureHeader(R.layout.car_details_list_item_feature_header),
        FeatureItem(R.layout.car_details_list_item_feature),
        Owner(R.layout.car_details_list_item_owner),
        ReviewHeader(R.layout.car_details_list_item_review_header),
        ReviewItem(R.layout.car_details_list_item_review);

        private int mLayoutId;
        RowType(int layoutId) {
            mLayoutId = layoutId;
        }

        public int getLayoutId() { return mLayoutId; }
    }

    /**
     * A hand-written adapter over mItems. It keeps its own observer list so that reloadListView
     * can trigger a refresh through notifyChanges.
     */
    private class ItemListAdapter implements ListAdapter {
        private ArrayList<DataSetObserver> mObservers = new ArrayList<>();

        public void notifyChanges() {
            for(DataSetObserver observer : mObservers) {
                observer.onChanged();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are never selectable; taps are handled only by the buttons and avatars inside
            // them.
            return false;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mObservers.add(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mObservers.remove(observer);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * The row position doubles as the id, which is why hasStableIds returns false.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // ListView only passes a convertView that was inflated for the same view type, so a
            // recycled row always matches item's layout.
            RowType item = RowType.values()[getItemViewType(position)];

            if(rowView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(item.getLayoutId() , parent, false);
                // Button listeners are attached only when a header is inflated, and the fields
                // refer to the most recently inflated header.
                if(item == RowType.Header) {
                    mRequestButton = (Button)rowView.findViewById(R.id.requestButton);
                    mRequestButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestButtonDidTap();
                        }
                    });

                    mMessageButton = (ImageButton)rowView.findViewById(R.id.messageButton);
                    mMessageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageButtonDidTap();
                        }
                    });
                }
            }

            configureView(item, mItems.get(position).second, rowView);

            return rowView;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position).first.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return RowType.values().length;
        }

        @Override
        public boolean isEmpty() {
            // Always false, so the ListView treats the list as non-empty even when it has zero
            // rows.
            return false;
        }
    }
}
