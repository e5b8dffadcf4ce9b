// The start command: launches MainActivity under Robolectric with the CarShare stand-in server on
// loopback and prints what the first screen shows.
package com.ixvadex.carshare.server;

import android.widget.ListView;

import com.ixvadex.carshare.MainActivity;
import com.ixvadex.carshare.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        final MainActivity activity = AppRunner.start().get();
        final ListView cars = AppRunner.carsList(activity);
        AppRunner.waitFor(() -> cars.getAdapter().getCount() > 0);

        System.out.println("== " + activity.getActionBar().getTitle() + " ==");
        List<String> titles = AppRunner.rowTexts(cars, R.id.carTitleTextView);
        List<String> prices = AppRunner.rowTexts(cars, R.id.priceTextView);
        List<String> locations = AppRunner.rowTexts(cars, R.id.locationTextView);
        for (int i = 0; i < titles.size(); i++) {
            System.out.println(titles.get(i) + " | " + prices.get(i) + " | " + locations.get(i));
        }
    }
}
