/*
 * Looks up a location label by key in a raw JSON resource. The resource is parsed on first use and
 * kept in a static field for later calls. A found label gets a fixed ", Hong Kong" suffix; an
 * unknown key returns null.
 */
package com.ixvadex.carshare.model;

import android.content.Context;

import com.ixvadex.carshare.R;
import com.ixvadex.carshare.util.InputStreamUtil;

import java.io.InputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Location {
    private static JSONObject mLocations;
    public static String getLocationTextWithKey(Context context, String key) {
        if (mLocations == null) {
            InputStream inputStream = context.getResources().openRawResource(R.raw.locations_json);
            String jsonString = InputStreamUtil.convertStreamToString(inputStream);
            try {
                mLocations = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The key is uppercased with Locale.US, so "kln" looks up "KLN" whatever the device locale
        // is.
        String locationText = mLocations.optString(key.toUpperCase(Locale.US), null);
        if (locationText != null) {
            locationText = locationText + ", Hong Kong";
        }
        return locationText;
    }
}
