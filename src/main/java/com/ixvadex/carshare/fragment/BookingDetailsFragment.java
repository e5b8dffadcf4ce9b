/*
 * Shows one booking and lets the owner or renter act on it. The booking and the viewer's side are
 * passed to the constructor and also saved in the arguments, so a fragment re-created through the
 * empty constructor reloads them in onCreateView. configureView fills the screen from mBooking.
 * Accept, decline and cancel all go through respond, which takes the new state from the server's
 * reply, copies it into the session's cached owner list, redraws the screen and rebuilds the menu.
 * The message button opens the booking's conversation. Replies that arrive after the fragment is
 * detached are ignored.
 */
package com.ixvadex.carshare.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.Booking;
import com.ixvadex.carshare.model.BookingList;
import com.ixvadex.carshare.model.Car;
import com.ixvadex.carshare.model.CarShareAPI;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.model.Conversation;
import com.ixvadex.carshare.util.AlertDialogUtil;

/**
 * One booking, seen by the car's owner (ownerView) or by its renter. The owner answers a request
 * that awaits a response; either side can message the other and cancel an active booking.
 */
public class BookingDetailsFragment extends MainActivityFragment {
    /**
     * respond changes this booking's state in place, and configureView and isCancellable then read
     * the new state.
     */
    private Booking mBooking;
    private boolean mOwnerView;
    private View mRootView;

    /**
     * Used when the framework re-creates the fragment; the fields are then filled from the
     * arguments.
     */
    public BookingDetailsFragment() {
    }

    public BookingDetailsFragment(Booking booking, boolean ownerView) {
        mBooking = booking;
        mOwnerView = ownerView;
        Bundle args = new Bundle();
        args.putParcelable("booking", booking);
        args.putBoolean("owner_view", ownerView);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Null only after a re-creation through the empty constructor.
        if (mBooking == null) {
            mBooking = getArguments().getParcelable("booking");
            mOwnerView = getArguments().getBoolean("owner_view");
        }
        // The options menu holds Cancel Booking, added in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.booking_details_fragment, container, false);

        mRootView.findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // acceptByOwner only builds the request; respond commits it. The button can be
                // seen only when configureView allows an answer.
                respond(mBooking.acceptByOwner());
            }
        });
        mRootView.findViewById(R.id.declineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                respond(mBooking.declineByOwner());
            }
        });
        mRootView.findViewById(R.id.messageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageButtonDidTap();
            }
        });
        configureView();
        return mRootView;
    }

    private void configureView() {
        ImageView imageView = (ImageView) mRootView.findViewById(R.id.carImageView);
        TextView titleTextView = (TextView) mRootView.findViewById(R.id.carTitleTextView);
        TextView priceTextView = (TextView) mRootView.findViewById(R.id.priceTextView);
        ImageView avatarImageView = (ImageView) mRootView.findViewById(R.id.avatarImageView);
        mBooking.configureCarImageView(getActivity(), imageView, Car.ImageSize.FullSize);
        mBooking.configureTitleTextView(titleTextView);
        // The owner sees the renter's avatar and the owner's profit; the renter sees the owner's
        // avatar, the total charge and the renter's action bar.
        if (mOwnerView) {
            mBooking.configureActionBar(getActivity().getActionBar());
            mBooking.configureRenterImageView(getActivity(), avatarImageView, Car.ImageSize.Thumbnail);
            mBooking.configureOwnerProfitTextView(priceTextView);
        } else {
            mBooking.configureRenterActionBar(getActivity().getActionBar());
            mBooking.configureOwnerImageView(getActivity(), avatarImageView, Car.ImageSize.Thumbnail);
            mBooking.configureTotalRenterChargeTextView(priceTextView);
        }
        mBooking.configurePickupTimeTextView((TextView) mRootView.findViewById(R.id.pickupTimeTextView));
        mBooking.configureReturnTimeTextView((TextView) mRootView.findViewById(R.id.returnTimeTextView));
        mBooking.configureRequestMessageCustomTextView((TextView) mRootView.findViewById(R.id.requestCustomMessageTextView));

        TextView responseTextView = (TextView) mRootView.findViewById(R.id.responseTextView);
        responseTextView.setText(mBooking.getStateText());
        responseTextView.setTextColor(mBooking.getStateColor());

        // After respond changes the state, the redraw hides these buttons again once the booking
        // no longer awaits an answer.
        boolean canAnswer = mOwnerView && mBooking.isWaitingForOwnerResponse();
        mRootView.findViewById(R.id.acceptDeclineButtons).setVisibility(canAnswer ? View.VISIBLE : View.GONE);
    }

    /**
     * A cancel is offered only while the booking awaits the owner's answer or once it is
     * confirmed; any other state gets no menu item.
     */
    private boolean isCancellable() {
        return mBooking.isWaitingForOwnerResponse() || mBooking.getState().equals(Booking.BookingStateConfirmed);
    }

    /**
     * An answer (accept, decline or cancel); on success the booking shows the state of the booking
     * in the server's answer, and the cached owner list takes that state too, so its pending count
     * stays right.
     */
    private void respond(CarShareAPI.Request request) {
        // The overlay stays up until the reply arrives.
        startLoading();
        request.onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                // If the screen has been left, getActivity() could be null, so the reply is
                // dropped.
                if (isAdded()) {
                    stopLoading();
                    if (response.isSuccess()) {
                        // The state comes from the reply's "booking" object and is not inferred
                        // from the action, so the screen shows whatever state the server recorded.
                        mBooking.setState(new Booking(response.JSON().optJSONObject("booking")).getState());
                        BookingList ownerBookings = CarShareSession.sharedSession().getCachedOwnerBookings();
                        // When no owner list is cached, the null check in the loop condition skips
                        // the loop. Every entry whose id matches gets the new state.
                        for (int i = 0; ownerBookings != null && i < ownerBookings.length(); i++) {
                            if (mBooking.getId().equals(ownerBookings.getBookingAt(i).getId())) {
                                ownerBookings.getBookingAt(i).setState(mBooking.getState());
                            }
                        }
                        CarShareSession.sharedSession().setCachedOwnerBookings(ownerBookings);
                        configureView();
                        // Rebuilds the menu so that isCancellable runs again against the new
                        // state, adding or removing Cancel Booking.
                        getActivity().invalidateOptionsMenu();
                    } else {
                        // On failure the booking and the screen are left as they were.
                        AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_REQUEST_FAILED, response);
                    }
                }
            }
        }).commit();
    }

    private void messageButtonDidTap() {
        startLoading();
        // The callback gives either a conversation or an error message, and a non-null error takes
        // precedence.
        Conversation.startConversationOnBooking(mBooking, new Conversation.OnObjectLoaded<Conversation>() {
            @Override
            public void done(Conversation conversation, String errorMessage) {
                if (isAdded()) {
                    stopLoading();
                    if (errorMessage != null) {
                        AlertDialogUtil.showAlertDialog(getActivity(), "Unable to complete the request", errorMessage);
                    } else {
                        getMainActivity().showMessagesFragment(conversation);
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs each time the menu is built, including after respond invalidates it.
        if (isCancellable()) {
            menu.add("Cancel Booking").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The cancel request is sent only if the user confirms, and it goes through
                    // respond in the same way as accept and decline.
                    AlertDialogUtil.showConfirmCancelAlert(getActivity(), mBooking, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            respond(mBooking.cancel());
                        }
                    });
                    return true;
                }
            });
        }
    }
}
