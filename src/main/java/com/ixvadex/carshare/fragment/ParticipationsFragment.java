/*
 * Lists the user's conversations with the opponent's image, the car title, the opponent's name,
 * the last message and an unread badge. Tapping a row opens its messages, and tapping the image
 * opens the opponent's profile. fetchData shows the session's cached list at once when there is
 * one, then always requests a fresh list, caches it and notifies the adapter. The adapter
 * implements ListAdapter by hand, reads mParticipations by index and keeps its own observers, so
 * notifyChanges must follow every replacement of mParticipations.
 */
package com.ixvadex.carshare.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kanak.emptylayout.EmptyLayout;
import com.ixvadex.carshare.MainActivity;
import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.CarShareSession;
import com.ixvadex.carshare.model.Participation;
import com.ixvadex.carshare.model.ParticipationList;
import com.ixvadex.carshare.util.AlertDialogUtil;

import java.util.ArrayList;

public class ParticipationsFragment extends MainActivityFragment {
  /**
   * Starts empty so the adapter reports zero rows before any data arrives; it is replaced as a
   * whole and not changed in place here.
   */
  private ParticipationList mParticipations = new ParticipationList();
  private ParticipationsListAdapter mListAdapter = new ParticipationsListAdapter();
  private EmptyLayout mEmptyLayout;

  /**
   * Narrows the activity to MainActivity for the navigation calls.
   */
  @Override
  public MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    setHasOptionsMenu(true);
    getActivity().getActionBar().setTitle("Conversations");

    View view = inflater.inflate(R.layout.participations_fragment, container,
        false);
    // Wraps the list for loading and empty states; showEmpty is called only when a load yields
    // zero rows.
    mEmptyLayout = new EmptyLayout(getActivity(), (ListView) view.findViewById(R.id.listView), container);
    mEmptyLayout.showLoading();
    ListView listView = (ListView) view.findViewById(R.id.listView);
    listView.setAdapter(mListAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // getItem returns the boxed position, so index equals the row position.
        int index = (Integer) parent.getItemAtPosition(position);
        if (index >= 0) {
          Participation participation = mParticipations
              .getParticipationAt(index);
          getMainActivity().showMessagesFragment(
              participation.getConversation());
        }
      }

    });
    fetchData();
    return view;
  }

  private void fetchData() {
    // A list cached from an earlier load is shown immediately, and the network request goes out in
    // either case.
    if (CarShareSession.sharedSession().getCachedParticipants() != null) {
      mParticipations = CarShareSession.sharedSession()
          .getCachedParticipants();
      mListAdapter.notifyChanges();
      if(mListAdapter.getCount() == 0) {
        mEmptyLayout.showEmpty();
      }

    }

    Participation.getParticipations(new Participation.OnLoaded() {

      @Override
      public void done(ParticipationList result, String errorMessage) {

        // Results that arrive after detachment are dropped.
        if (isAdded()) {
          if (result != null) {
            Log.i("Participation", "Successfully loaded participations");
            mParticipations = result;
            mListAdapter.notifyChanges();
            if(mListAdapter.getCount() == 0) {
              mEmptyLayout.showEmpty();
            }
            // The fresh list goes into the session so the next visit can show it at once.
            CarShareSession.sharedSession().setCachedParticipants(
                mParticipations);
          } else {
            // On failure, any cached list already shown stays on screen.
            AlertDialogUtil.showAlertDialog(getActivity(),
                "Unable to load data", errorMessage);
          }
        }
      }
    });
  }

  /**
   * Implements ListAdapter directly rather than extending a base adapter, so it tracks its
   * observers itself.
   */
  private class ParticipationsListAdapter implements ListAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Views are inflated and their children cached only when there is no recycled view; recycled
      // rows reuse their holder.
      if(convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.participations_list_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.opponentImageView = (ImageView) convertView.findViewById(R.id.opponentImageView);
        viewHolder.carTitleTextView = (TextView) convertView.findViewById(R.id.carTitleTextView);
        viewHolder.opponentNameTextView = (TextView) convertView.findViewById(R.id.opponentNameTextView);
        viewHolder.lastMessageTextView = (TextView) convertView.findViewById(R.id.lastMessageTextView);
        viewHolder.badgeCountTextView = (TextView) convertView.findViewById(R.id.badgeCountTextView);
        convertView.setTag(viewHolder);
      }
      ViewHolder viewHolder = (ViewHolder) convertView.getTag();
      final Participation participation  = mParticipations.getParticipationAt(position);
      binder().bind(viewHolder.opponentImageView, participation.getOpponentImageUrl()).
        bind(viewHolder.carTitleTextView, participation.getConversation().getCarTitle()).
        bind(viewHolder.opponentNameTextView, participation.getOpponentName()).
        bind(viewHolder.lastMessageTextView, participation.getLastMessageText());
      
      // A new listener on each bind captures this row's participation.
      viewHolder.opponentImageView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          getMainActivity().showUserFragment(participation.getOpponentUserId());

        }
      });

      // The badge shows only for positive counts.
      if (participation.getUnreadCount() > 0) {
        viewHolder.badgeCountTextView.setText(String.valueOf(participation
            .getUnreadCount()));
        viewHolder.badgeCountTextView.setVisibility(View.VISIBLE);
      } else {
        viewHolder.badgeCountTextView.setVisibility(View.GONE);
      }
      return convertView;
    }

    @Override
    public boolean isEmpty() {
      return getCount() == 0;
    }

    private ArrayList<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

    /**
     * Tells the ListView to re-read the count and rows; this is needed after each replacement of
     * mParticipations.
     */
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
    public void registerDataSetObserver(DataSetObserver observer) {
      mObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      mObservers.remove(observer);
    }

    @Override
    public int getCount() {
      return mParticipations.length();
    }

    /**
     * Returns the position as an Integer, which onItemClick unboxes.
     */
    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Ids are positions, which refer to different conversations once the list is replaced.
     */
    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public int getItemViewType(int position) {
      // There is a single row layout, so there is one view type.
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

  }

  static class ViewHolder {
    ImageView opponentImageView;
    TextView carTitleTextView;
    TextView opponentNameTextView;
    TextView lastMessageTextView;
    TextView badgeCountTextView;

  }

}
