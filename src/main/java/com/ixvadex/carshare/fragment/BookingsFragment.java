/*
 * Shows the signed-in user's bookings as one sectioned list, both those they made as a renter and
 * those made on their cars as an owner. On creation, cached lists from CarShareSession fill the
 * list at once; otherwise a loading view is shown. Owner bookings are then fetched, and only after
 * that succeeds are renter bookings fetched. When both succeed, the cache and the fragment's two
 * lists are replaced. The adapter then rebuilds its flat row list and the action bar subtitle is
 * refreshed. Tapping a booking row opens a screen chosen by its row type.
 */
package com.ixvadex.carshare.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kanak.emptylayout.EmptyLayout;
import com.makeramen.RoundedImageView;
import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.Booking;
import com.ixvadex.carshare.model.BookingList;
import com.ixvadex.carshare.model.Car;
import com.ixvadex.carshare.model.CarShareAPI;
import com.ixvadex.carshare.model.CarShareSession;

import java.util.ArrayList;

import org.json.JSONArray;

public class BookingsFragment extends MainActivityFragment {

    /**
     * Wraps the list view so it can be swapped for a loading, empty or error view while data is
     * missing.
     */
    private EmptyLayout mEmptyLayout;
    /**
     * Starts empty rather than null, so updateActionBarTitle can count bookings before any data
     * arrives.
     */
    private BookingList mOwnerBookings = new BookingList();
    private BookingList mRenterBookings = new BookingList();
    /**
     * Flat row list the adapter draws, rebuilt by buildItems. Header rows carry a null booking;
     * item rows carry the booking they show.
     */
    private ArrayList<Pair<RowType, Booking>> mItems = new ArrayList<>();
    private BookingsListAdapter mListAdapter = new BookingsListAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.bookings_fragment, container, false);
        mEmptyLayout = new EmptyLayout(getActivity(), (ListView) rootView.findViewById(R.id.listView), container);
        final ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setDivider(null);

        // A cached list is used only when both owner and renter lists exist. The cached rows show
        // at once while the refresh below still runs.
        if (CarShareSession.sharedSession().getCachedOwnerBookings() != null && CarShareSession.sharedSession().getCachedRenterBookings() != null) {
            mOwnerBookings = CarShareSession.sharedSession().getCachedOwnerBookings();
            mRenterBookings = CarShareSession.sharedSession().getCachedRenterBookings();
            mListAdapter.buildItems();
            listView.setAdapter(mListAdapter);
        } else {
            mEmptyLayout.showLoading();
        }
        updateActionBarTitle();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItem returns the position itself, so index equals position. Row 0 is always a
                // section header whenever any row exists. Other header rows reach
                // showBookingDetailsFragment with a null booking, but no branch there matches a
                // header type, so nothing opens.
                int index = (int) adapterView.getItemAtPosition(position);
                if (index != 0) {
                    Booking booking = mItems.get(index).second;
                    showBookingDetailsFragment(booking, mItems.get(index).first);
                }
            }
        });
        // The renter request is made only inside the owner callback. The list is therefore updated
        // once, with both results, and a failure in either step shows the error view.
        Booking.getOwnerBookings().onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
            if (response.isSuccess()) {
                final BookingList receivedOwnerBookingList = new BookingList((JSONArray) response.getParsedObject(), BookingList.Type.Owner);
                CarShareSession.sharedSession().setCachedOwnerBookings(receivedOwnerBookingList);

                Booking.getRenterBookings().onEnd(new CarShareAPI.CarShareAPICallback() {
                    @Override
                    public void done(CarShareAPI.Response response) {
                        if(response.isSuccess()){
                            BookingList receivedRenterBookingList = new BookingList((JSONArray) response.getParsedObject(), BookingList.Type.Renter);
                            CarShareSession.sharedSession().setCachedRenterBookings(receivedRenterBookingList);
                            // The fields change only after both requests succeed, so the list
                            // never mixes a new owner list with an old renter list.
                            mOwnerBookings = receivedOwnerBookingList;
                            mRenterBookings = receivedRenterBookingList;

                            mListAdapter.buildItems();
                            // Zero rows means both lists are empty, because buildItems adds a
                            // header only above a non-empty group.
                            if (mListAdapter.getCount() == 0) {
                                mEmptyLayout.setEmptyMessage("No booking yet.");
                                mEmptyLayout.showEmpty();
                            }
                            updateActionBarTitle();

                            // On the cached path the adapter is already attached, so its observers
                            // are told to redraw. Otherwise it is attached here for the first
                            // time.
                            if (listView.getAdapter() != null) {
                                ((BookingsListAdapter)listView.getAdapter()).notifyChanges();
                            } else {
                                listView.setAdapter(mListAdapter);
                            }
                        }else{
                            mEmptyLayout.showError();
                        }
                    }
                }).commit();
            }else {
                // A failed owner request skips the renter request entirely.
                mEmptyLayout.showError();
            }
            }
        }).commit();

        return rootView;
    }

    private void updateActionBarTitle() {
        // The callbacks can run after the fragment has left its activity; then getActivity would
        // return null, so nothing is set.
        if (isAdded()) {
            getActivity().getActionBar().setTitle("Bookings");
            int count = mRenterBookings.length() + mOwnerBookings.length();

            // Worked example: two renter bookings and one owner booking give count 3 and the
            // subtitle "3 bookings".
            getActivity().getActionBar().setSubtitle(count == 0 ? "No bookings" : count == 1 ? "1 booking" : String.format("%d bookings", count));
        }
    }

    /**
     * True when the row is the last of its group, meaning the next row has a different type or
     * there is no next row. With rows [payment header, A, B, renter header, C], index 2 returns
     * true, since a header follows, and index 1 returns false. Index 4 is the last row, so it
     * returns true.
     */
    private boolean isLastItemAtIndex(int index) {
        if (index < mItems.size() - 1) {
            RowType rowType = mItems.get(index).first;
            RowType nextRowType = mItems.get(index + 1).first;
            return rowType != nextRowType;
        }
        return true;
    }

    private void showBookingDetailsFragment(Booking booking, RowType rowType) {
        // Pending-payment rows open the car request screen with both the car and the booking.
        // Owner and pending-confirmation rows pass true to BookingDetailsFragment, and plain
        // renter rows pass false.
        if (rowType == RowType.PendingPaymentBookingItem) {
            RequestCarFragment requestCarFragment = new RequestCarFragment(booking.getCar(), booking);
            getMainActivity().showFragment(requestCarFragment);
        }else if (rowType == RowType.OwnerBookingItem || rowType == RowType.PendingConfirmBookingItem) {
            BookingDetailsFragment bookingDetailsFragment = new BookingDetailsFragment(booking, true);
            getMainActivity().showFragment(bookingDetailsFragment);
        } else if (rowType == RowType.RenterBookingItem) {
            BookingDetailsFragment bookingDetailsFragment = new BookingDetailsFragment(booking, false);
            getMainActivity().showFragment(bookingDetailsFragment);
        }
    }

    /**
     * Each row kind names the layout inflated for it. The four headers share one layout but remain
     * distinct types, because getView sets their text only when the view is first inflated.
     */
    private enum RowType {
        OwnerSectionHeader(R.layout.bookings_section_header),
        OwnerBookingItem(R.layout.bookings_owner_item),
        RenterSectionHeader(R.layout.bookings_section_header),
        RenterBookingItem(R.layout.bookings_renter_item),
        PendingPaymentSectionHeader(R.layout.bookings_section_header),
        PendingPaymentBookingItem(R.layout.bookings_renter_red_item),
        PendingConfirmSectionHeader(R.layout.bookings_section_header),
        PendingConfirmBookingItem(R.layout.bookings_owner_red_item);
        int mLayoutId = 0;

        RowType(int layoutId) {
            mLayoutId = layoutId;
        }

        int getLayoutId() {
            return mLayoutId;
        }
    }

    /**
     * Holds the child views of a booking row so rebinding avoids repeated lookups. It is stored as
     * the row view's tag; header rows have none.
     */
    static class ViewHolder {
        ViewGroup backgroundLayout;
        RoundedImageView avatarImageView;
        TextView titleTextView;
        TextView detailTextView;
        TextView priceTextView;
        ImageView stateImageView;
        View dividerView;
    }

    private class BookingsListAdapter implements ListAdapter {
        /**
         * Filled by the ListView when it registers itself; notifyChanges calls onChanged on each
         * entry to make the list redraw.
         */
        private ArrayList<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

        public void notifyChanges() {
            for (DataSetObserver observer : mObservers) {
                observer.onChanged();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            mObservers.add(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            mObservers.remove(dataSetObserver);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // The position is returned as the item, which is what onItemClick reads back as its
            // index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, and positions move whenever buildItems reorders the rows.
            return false;
        }

        /**
         * Update the display order of items
         */
        public void buildItems() {
            // A new list replaces mItems, so an attached ListView sees the change only after
            // notifyChanges.
            mItems = new ArrayList<Pair<RowType, Booking>>();
            ArrayList<Pair<RowType, Booking>> pendingRenterItems = new ArrayList<Pair<RowType, Booking>>();
            ArrayList<Pair<RowType, Booking>> otherRenterItems = new ArrayList<Pair<RowType, Booking>>();
            ArrayList<Pair<RowType, Booking>> pendingOwnerItems = new ArrayList<Pair<RowType, Booking>>();
            ArrayList<Pair<RowType, Booking>> otherOwnerItems = new ArrayList<Pair<RowType, Booking>>();

            // Renter bookings with a pending payment are split from the rest. Owner bookings
            // waiting for the owner's response are split the same way, each keeping its list
            // order.
            for (int i = 0; i < mRenterBookings.length(); i++) {
                Booking booking = mRenterBookings.getBookingAt(i);
                if (booking.hasPendingPayment()) {
                    pendingRenterItems.add(new Pair<>(RowType.PendingPaymentBookingItem, booking));
                } else {
                    otherRenterItems.add(new Pair<>(RowType.RenterBookingItem, booking));
                }
            }

            for (int i = 0; i < mOwnerBookings.length(); i++) {
                Booking booking = mOwnerBookings.getBookingAt(i);
                if (booking.isWaitingForOwnerResponse()) {
                    pendingOwnerItems.add(new Pair<>(RowType.PendingConfirmBookingItem, booking));
                } else {
                    otherOwnerItems.add(new Pair<>(RowType.OwnerBookingItem, booking));
                }
            }

            // Groups appear in this order: pending payment, pending confirmation, renter, owner.
            // Empty groups get no header. For example, one unpaid renter booking, two other renter
            // bookings and no owner bookings give five rows: payment header, unpaid booking,
            // renter header, then the two others.
            if (pendingRenterItems.size() > 0) {
                mItems.add(new Pair<RowType, Booking>(RowType.PendingPaymentSectionHeader, null));
                mItems.addAll(pendingRenterItems);
            }
            if (pendingOwnerItems.size() > 0) {
                mItems.add(new Pair<RowType, Booking>(RowType.PendingConfirmSectionHeader, null));
                mItems.addAll(pendingOwnerItems);
            }
            if (otherRenterItems.size() > 0) {
                mItems.add(new Pair<RowType, Booking>(RowType.RenterSectionHeader, null));
                mItems.addAll(otherRenterItems);
            }
            if (otherOwnerItems.size() > 0) {
                mItems.add(new Pair<RowType, Booking>(RowType.OwnerSectionHeader, null));
                mItems.addAll(otherOwnerItems);
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            final RowType rowType = mItems.get(position).first;

            // A recycled view always has this row's type, because getItemViewType separates the
            // types. So header text and the holder are set up only when a view is first inflated.
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(rowType.getLayoutId(), viewGroup, false);

                if (rowType == RowType.RenterSectionHeader) {
                    TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
                    headerTextView.setText("Your Reservations");
                } else if (rowType == RowType.OwnerSectionHeader) {
                    TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
                    headerTextView.setText("Bookings of Your Car");
                } else if (rowType == RowType.PendingPaymentSectionHeader) {
                    TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
                    headerTextView.setText("Pending Payment");
                } else if (rowType == RowType.PendingConfirmSectionHeader) {
                    TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
                    headerTextView.setText("Pending Confirmation");
                } else {
                    final ViewHolder holder = new ViewHolder();
                    holder.backgroundLayout = (ViewGroup) view.findViewById(R.id.backgroundLayout);
                    holder.avatarImageView = (RoundedImageView) view.findViewById(R.id.avatarImageView);
                    holder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
                    holder.detailTextView = (TextView) view.findViewById(R.id.detailTextView);
                    holder.priceTextView = (TextView) view.findViewById(R.id.priceTextView);
                    holder.stateImageView = (ImageView) view.findViewById(R.id.stateImageView);
                    holder.dividerView = view.findViewById(R.id.divider);
                    view.setTag(holder);
                }
            }

            // Only booking rows are rebound on every call; header rows need nothing further.
            if (rowType == RowType.OwnerBookingItem || rowType == RowType.RenterBookingItem || rowType == RowType.PendingPaymentBookingItem || rowType == RowType.PendingConfirmBookingItem) {
                final ViewHolder holder = (ViewHolder) view.getTag();
                final Booking booking = mItems.get(position).second;
                boolean lastBookingInGroup = isLastItemAtIndex(position);

                // Owner-side rows show the renter's picture and name with the owner's profit.
                // Renter-side rows show the car's picture and title with the renter's total
                // charge.
                if (rowType == RowType.OwnerBookingItem || rowType == RowType.PendingConfirmBookingItem) {
                    booking.configureRenterImageView(getActivity(), holder.avatarImageView, Car.ImageSize.Thumbnail);
                    booking.configureRenterTitleTextView(holder.titleTextView);
                    booking.configureOwnerProfitTextView(holder.priceTextView);
                } else if (rowType == RowType.RenterBookingItem || rowType == RowType.PendingPaymentBookingItem) {
                    booking.configureCarImageView(getActivity(), holder.avatarImageView, Car.ImageSize.Thumbnail);
                    booking.configureTitleTextView(holder.titleTextView);
                    booking.configureTotalRenterChargeTextView(holder.priceTextView);
                }
                // Only pending-payment rows make the avatar open the car's details. Other booking
                // rows clear the listener; findViewById returns null when the layout lacks that
                // view, which the check covers.
                if (rowType == RowType.PendingPaymentBookingItem) {
                    holder.avatarImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getMainActivity().showCarDetailsFragment(booking.getCar().getCarId());
                        }
                    });
                } else {
                    if (holder.avatarImageView != null) {
                        holder.avatarImageView.setOnClickListener(null);
                    }
                }

                booking.configureDetailTextView(holder.detailTextView);
                booking.configureStateImageView(holder.stateImageView);
                // INVISIBLE, not GONE, hides the last row's divider in a group while keeping its
                // space.
                holder.dividerView.setVisibility(lastBookingInGroup ? View.INVISIBLE : View.VISIBLE);
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // The ordinal gives each RowType its own view type in the range 0 to 7, which stays
            // below getViewTypeCount.
            return mItems.get(position).first.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return RowType.values().length;
        }

        @Override
        public boolean isEmpty() {
            // buildItems yields either no rows or at least a header plus one booking, so with its
            // output this is true only for an empty list.
            return getCount() <= 1;
        }
    }
}
