/*
 * Fetches the cars each time the view is created and shows them in a list. The loading overlay
 * stays up until the reply arrives; on success mCars is replaced and the adapter is told to
 * redraw, and on failure an alert is shown. The adapter reads mCars directly, so swapping the
 * field and notifying is enough to refresh the list. A tap uses the row position as an index into
 * mCars.
 */
package com.ixvadex.carshare.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.Car;
import com.ixvadex.carshare.model.CarList;
import com.ixvadex.carshare.model.CarShareAPI;
import com.ixvadex.carshare.util.AlertDialogUtil;

import org.json.JSONArray;

/**
 * The home screen: the ranked list of cars. A tap opens the car's details.
 */
public class CarsFragment extends MainActivityFragment {
    /**
     * Starts empty, so the list shows no rows until the load finishes; it is replaced as a whole,
     * never changed in place.
     */
    private CarList mCars = new CarList();
    private CarsListAdapter mListAdapter = new CarsListAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Other screens change the title, so it is set again here; clearing the subtitle drops one
        // that an earlier screen left behind.
        getActivity().getActionBar().setTitle("Cars");
        getActivity().getActionBar().setSubtitle(null);

        View rootView = inflater.inflate(R.layout.cars_fragment, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match mCars indexes because the adapter reads rows straight from the
                // same list.
                getMainActivity().showCarDetailsFragment(mCars.getCarAt(position));
            }
        });

        startLoading();
        // Runs on every onCreateView, including a return from the details screen by Back, so the
        // list is fetched again then.
        Car.getCars().onEnd(new CarShareAPI.CarShareAPICallback() {
            @Override
            public void done(CarShareAPI.Response response) {
                // A reply that arrives after the fragment is detached is ignored.
                if (isAdded()) {
                    stopLoading();
                    if (response.isSuccess()) {
                        mCars = new CarList((JSONArray) response.getParsedObject());
                        mListAdapter.notifyDataSetChanged();
                    } else {
                        AlertDialogUtil.showAlertDialog(getActivity(), AlertDialogUtil.ALERT_LOAD_FAILED, response);
                    }
                }
            }
        }).commit();
        return rootView;
    }

    private class CarsListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCars.length();
        }

        @Override
        public Object getItem(int position) {
            return mCars.getCarAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // A reused row has all four of its views written again below.
                view = getActivity().getLayoutInflater().inflate(R.layout.cars_list_item, parent, false);
            }
            Car car = mCars.getCarAt(position);
            car.configureCarImageView(getActivity(), (ImageView) view.findViewById(R.id.carImageView), Car.ImageSize.Thumbnail);
            car.configureTitleTextView((TextView) view.findViewById(R.id.carTitleTextView));
            car.configureDailyAndHourlyRateTextView((TextView) view.findViewById(R.id.priceTextView));
            ((TextView) view.findViewById(R.id.locationTextView)).setText(car.getLocationText(getActivity()));
            return view;
        }
    }
}
