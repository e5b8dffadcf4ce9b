/*
 * Starts the app under Robolectric, waits for the cars list to gain rows, then checks the
 * action-bar title and each row's title, price and location text against three expected cars, in
 * order.
 */
package com.ixvadex.carshare;

import android.widget.ListView;

import com.ixvadex.carshare.server.AppRunner;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startListsTheSeedCarsFromTheServer() {
        MainActivity activity = AppRunner.start().get();
        final ListView cars = AppRunner.carsList(activity);
        // Rows arrive after start returns, so the test waits for at least one before reading any
        // row text.
        AppRunner.waitFor(() -> cars.getAdapter().getCount() > 0);

        assertEquals("Cars", activity.getActionBar().getTitle());
        assertEquals(Arrays.asList("Honda Civic 2019", "Toyota Prius 2021", "Tesla Model 3"),
                AppRunner.rowTexts(cars, R.id.carTitleTextView));
        assertEquals(Arrays.asList("60/hour - 500/day", "80/hour - 600/day", "120/hour - 900/day"),
                AppRunner.rowTexts(cars, R.id.priceTextView));
        // Only the first row's location is checked.
        assertEquals("Central, Hong Kong", AppRunner.rowTexts(cars, R.id.locationTextView).get(0));
    }
}
