/*
 * Wraps one car record received as JSON from the server and reads its fields on demand instead of
 * copying them into Java fields. Getters pull values from the held JSONObject with fallbacks such
 * as -1, an empty string or null, and the configure methods put those values into Android views,
 * loading remote photos and avatars through ImageLoader. Static and instance factory methods build
 * CarShareAPI.Request objects but do not send them; the caller must still commit them. Their
 * callbacks turn the reply into a Car, a price, a fee or a ReviewList. A Car moves between
 * components as a Parcelable by writing its JSON text and parsing it back.
 */
package com.ixvadex.carshare.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvadex.carshare.R;
import com.ixvadex.carshare.model.CarShareAPI.CarShareAPICallback;
import com.ixvadex.carshare.model.CarShareAPI.ErrorType;
import com.ixvadex.carshare.model.CarShareAPI.Request;
import com.ixvadex.carshare.model.CarShareAPI.Response;
import com.ixvadex.carshare.util.DateUtil;
import com.ixvadex.carshare.util.JSONUtil;
import com.ixvadex.carshare.view.CarImageViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in mJSON. Two Cars built from the same JSONObject share it, so a change made
 * through getJSONObject() shows in both.
 */
public class Car implements Parcelable {

    JSONObject mJSON;
    /**
     * Stores the given object by reference without checking it. A null argument is accepted, as
     * the Parcelable creator passes on a parse failure, and isValid() reports that case.
     */
    public Car(JSONObject carJSON) {
        mJSON = carJSON;
    }
    
    public int getCarId() {
        // -1 means car_id is absent or not a number; isValid() depends on this sentinel.
        return mJSON.optInt("car_id", -1);
    }
    
    public int getOwnerUserId() {
        // Both owner and its user_id are checked for JSON null first, so a missing or null owner
        // gives -1 instead of reading into an absent object.
        if (!mJSON.isNull("owner") && !mJSON.optJSONObject("owner").isNull("user_id")) {
            return mJSON.optJSONObject("owner").optInt("user_id", -1);
        }
        return -1;
    }
    
    public boolean isValid() {
        // A Car counts as usable only when it has JSON and a car_id. A Car rebuilt from an
        // unparsable Parcel fails the first test.
        return (mJSON != null && getCarId() != -1);
    }
    
    public JSONObject getJSONObject() {
        return mJSON;
    }
    
    public String getFirstHeroPhotoThumbnail() {
        return getFirstHeroPhoto(mJSON, ImageSize.Thumbnail);
    }

    /**
     * Returns the URL of the first photo flagged is_hero, else the first photo's URL, else null
     * when photos is missing, JSON null or empty. Thumbnail reads file.thumb.url and any other
     * size reads file.url. Example: for [A, B(hero), C(hero)] the loop returns B; for [A, B] with
     * no hero flags it falls through to A.
     */
    private static String getFirstHeroPhoto(JSONObject carJSON, ImageSize imageSize) {
        String carImageURL = null;
        if (!carJSON.isNull("photos")) {
            JSONArray photos = carJSON.optJSONArray("photos");
            
            for (int i = 0; i < photos.length(); i++) {
                JSONObject p = photos.optJSONObject(i);
                if (p.optBoolean("is_hero", false)) {
                    return imageSize == ImageSize.Thumbnail? p.optJSONObject("file").optJSONObject("thumb").optString("url"): p.optJSONObject("file").optString("url");
                }
            }
            
            // no hero photo
            if (photos.length() > 0) {
                JSONObject p = photos.optJSONObject(0);
                carImageURL = imageSize == ImageSize.Thumbnail? p.optJSONObject("file").optJSONObject("thumb").optString("url"): p.optJSONObject("file").optString("url");
            }
        }
        
        return carImageURL;
    }
    
    /**
     * Collects a URL from every photo in order and moves each hero photo to the front, so the
     * pager shows it first. With several heroes the last one seen ends up at index 0: [A, H1, B,
     * H2] becomes [H2, H1, A, B]. The null test sits in the loop condition, so a missing photos
     * key gives an empty list, never null.
     */
    private List<String> getCarPhotos(JSONObject carJSON, ImageSize imageSize) {
        List<String> photoUrls = new ArrayList<String>();
        
        JSONArray photos = carJSON.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject p = photos.optJSONObject(i);
            String photoUrl = imageSize == ImageSize.Thumbnail? p.optJSONObject("file").optJSONObject("thumb").optString("url"): p.optJSONObject("file").optString("url");
            
            if (photoUrl != null) {
                boolean isHero = p.optBoolean("is_hero", false);
                if (isHero) {
                    photoUrls.add(0, photoUrl);
                } else {
                    photoUrls.add(photoUrl);
                }
            }
        }
        
        return photoUrls;
    }
    
    public String getOwnerFacebookId() {
        // Returns null rather than an empty string when owner or fb_uid is missing or JSON null.
        return !mJSON.isNull("owner") && !mJSON.optJSONObject("owner").isNull("fb_uid")? mJSON.optJSONObject("owner").optString("fb_uid"): null;
    }
    
    /**
     * With a fb_uid it loads a 70x70 avatar through ImageLoader. Without one it cancels any
     * pending load bound to this view and clears the image, so an earlier load cannot show a stale
     * avatar.
     */
    public void configureOwnerAvatarImageView(Context ctx, ImageView imageview) {
        if (!mJSON.isNull("owner") && !mJSON.optJSONObject("owner").isNull("fb_uid")) {
            String fbUrl = CarShareAPI.pathOfFacebookAvatar(mJSON.optJSONObject("owner").optString("fb_uid"), 70, 70);
            Log.d("carshare", "load fburl=" + fbUrl);
            ImageLoader.getInstance().displayImage(fbUrl, imageview);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(imageview);
            imageview.setImageDrawable(null);
        }
    }
    
    public void configureTitleTextView(TextView textView) {
        textView.setText(getTitle());
    }

    public String getTitle() {
        // The isNull check is needed because optString turns a JSON null into the text "null"; a
        // missing or null title both give an empty string.
        return (mJSON.isNull("title")? "": mJSON.optString("title", ""));
    }
    
    public void configureLocationTextView(Context ctx, TextView textView) throws JSONException {
        textView.setText(getLocationText(ctx));
    }

    public String getLocationText(Context ctx) {
        // The stored location is a key, which Location.getLocationTextWithKey turns into display
        // text using the context. A missing or null key gives an empty string.
        return (mJSON.isNull("location")? "": Location.getLocationTextWithKey(ctx, mJSON.optString("location", "")));
    }

    /**
     * Shows the hero or first photo at the requested size. With no photo it only cancels pending
     * loads and leaves the view's current image in place.
     */
    public void configureCarImageView(Activity activity, ImageView imageView, ImageSize prefImageSize) {
        String carImageURL = getFirstHeroPhoto(mJSON, prefImageSize);
        Log.d("URL: Cars list", carImageURL != null? carImageURL: "");
        
        if (carImageURL != null) {
            ImageLoader.getInstance().displayImage(carImageURL, imageView);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
        }
    }
    
    /**
     * Hands the pager every photo URL, hero first, or an empty list when the car has no photos.
     */
    public void configureCarImageViewPager(FragmentActivity activity, CarImageViewPager pager, ImageSize prefImageSize) {
        List<String> carImageURLs = getCarPhotos(mJSON, prefImageSize);
        pager.setPhotoUrls(carImageURLs);
    }
    
    /**
     * Chooses between a photo's file.thumb.url and file.url entries.
     */
    public static enum ImageSize {
        Thumbnail,
        FullSize
    }

    public int getHourlyRate() {
        return JSONUtil.getInt(mJSON, "hourly_rate");
    }
    
    public int getDailyRate() {
        return JSONUtil.getInt(mJSON, "daily_rate");
    }
    
    public void configureHourlyRateTextView(TextView textView) throws JSONException {
        textView.setText(getHourlyRate()+"");
    }
    
    public void configureDailyRateTextView(TextView textView) throws JSONException {
        textView.setText(getDailyRate()+"");
    }
    
    /**
     * Example: an hourly rate of 12 and a daily rate of 80 give "12/hour - 80/day".
     */
    public void configureDailyAndHourlyRateTextView(TextView textView) {
        textView.setText(getHourlyRate() + "/hour - " + getDailyRate() + "/day");
    }
    
    public void configureCarInfoTextView(TextView textView) throws JSONException {
        // isNull is true for both a missing and a JSON null car_info, so either case shows the
        // placeholder text.
        textView.setText(mJSON.isNull("car_info")? "No description yet.": mJSON.getString("car_info"));
    }
    
    public boolean isFeaturesLoaded() {
        // True whenever the key exists, even with a JSON null value, which getFeatures treats as
        // no features.
        return mJSON.has("features");
    }
    
    public String getOwnerName() {
        // Returns null for a missing owner. If owner exists without full_name, optString gives an
        // empty string.
        return (mJSON.isNull("owner")? null: mJSON.optJSONObject("owner").optString("full_name"));
    }

    public void configureOwnerNameTextView(TextView textView) {
        String ownerName = getOwnerName();
        
        textView.setText(ownerName == null? "": ownerName);
    }
    
    /**
     * Splits the comma-separated features string, and a missing, null or empty value gives an
     * empty array. Example: "gps,usb" gives ["gps", "usb"]. Spaces are kept, so "gps, usb" gives
     * "gps" and " usb", and trailing empty entries are dropped by split.
     */
    public String[] getFeatures() {
        String features = null;
        
        if (!mJSON.isNull("features")) {
            features = mJSON.optString("features", null);
        }

        if (features == null || features.length() == 0) {
            return new String[0];
        }
        
        return features.split(",");
    }
    
    public void configureAccessInstruction(TextView textView) throws JSONException {
        // Uses the same placeholder as car info when the instruction is missing or null.
        if (mJSON.isNull("access_instruction")) {
            textView.setText("No description yet.");
        } else {
            textView.setText(mJSON.getString("access_instruction"));
        }
    }
    
    public void configureCarFeatureTextView(TextView textView, String carFeature) {
        // Values of zero or one character are hidden with INVISIBLE, which keeps their layout
        // space. Longer ones get a capital first letter, so "gps" shows as "Gps".
        if (carFeature == null || carFeature.length() <= 1) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(carFeature.substring(0, 1).toUpperCase() + carFeature.substring(1));
        }
    }
    
    /**
     * Maps feature names to drawable ids. The map is shared by all Car instances and filled on
     * first use.
     */
    static HashMap<String, Integer> mFeatureImageIds;
    public void configureCarFeatureImageView(ImageView imageView, String carFeature) {
        if (mFeatureImageIds == null) {
            mFeatureImageIds = new HashMap<String, Integer>();
            mFeatureImageIds.put("aux", R.drawable.blue_aux);
            mFeatureImageIds.put("babyseats", R.drawable.blue_babyseats);
            mFeatureImageIds.put("beach", R.drawable.blue_beach);
            mFeatureImageIds.put("bikerack", R.drawable.blue_bikerack);
            mFeatureImageIds.put("bluetooth", R.drawable.blue_bluetooth);
            mFeatureImageIds.put("cd", R.drawable.blue_cd);
            mFeatureImageIds.put("cruise", R.drawable.blue_cruise);
            mFeatureImageIds.put("default", R.drawable.blue_default);
            mFeatureImageIds.put("dvd", R.drawable.blue_dvd);
            mFeatureImageIds.put("fourwheel", R.drawable.blue_fourwheel);
            mFeatureImageIds.put("gps", R.drawable.blue_gps);
            mFeatureImageIds.put("leather", R.drawable.blue_leather);
            mFeatureImageIds.put("longterm", R.drawable.blue_longterm);
            mFeatureImageIds.put("manual", R.drawable.blue_manual);
            mFeatureImageIds.put("maximum", R.drawable.blue_maximum);
            mFeatureImageIds.put("pet", R.drawable.blue_pet);
            mFeatureImageIds.put("premiumgas", R.drawable.blue_premiumgas);
            mFeatureImageIds.put("roof", R.drawable.blue_roof);
            mFeatureImageIds.put("seats", R.drawable.blue_seats);
            mFeatureImageIds.put("smoke", R.drawable.blue_smoking);
            mFeatureImageIds.put("sunroof", R.drawable.blue_sunroof);
            mFeatureImageIds.put("tinted", R.drawable.blue_tinted);
            mFeatureImageIds.put("usb", R.drawable.blue_usb);
            mFeatureImageIds.put("wheelchair", R.drawable.blue_wheelchair);
            mFeatureImageIds.put("wheels", R.drawable.blue_wheels);
            mFeatureImageIds.put("windows", R.drawable.blue_windows);
        }
        
        // Only exact names match, so an unknown name, or one with surrounding spaces, gets a
        // transparent image rather than the "default" icon.
        Integer resId = mFeatureImageIds.get(carFeature);
        if (resId == null || resId == 0) {
            imageView.setImageResource(android.R.color.transparent);
        } else {
            imageView.setImageResource(resId);
        }
    }
    
    /**
     * Builds a ranked car-list GET. The body callback stores the reply's cars array as the parsed
     * object and marks a reply without that array as PARSING_ERROR.
     */
    public static Request getCars() {
        return CarShareAPI.get("/cars.json").param("rank", "true").onJSONBody(new CarShareAPICallback() {
            public void done(Response response) {
                try {
                    response.setParsedObject(response.JSON().getJSONArray("cars"));
                } catch (JSONException e) {
                    response.setError(ErrorType.PARSING_ERROR);
                }
            }
        });
    }
    
    /**
     * commit() fills the :id placeholder in the path from the id param. Any JSON object reply is
     * wrapped as a Car without checking car_id, so a reply without car_id still yields a Car whose
     * isValid() is false.
     */
    public static Request getCarWithId(int carId) {
        return CarShareAPI.get("/cars/:id.json")
                .param("id", carId+"")
                .onJSONBody(new CarShareAPICallback() {
            public void done(Response response) {
                if (response.JSON() != null) {
                    Car car = new Car(response.JSON());
                    response.setParsedObject(car);
                } else {
                    // Reached only for a JSON array reply, since the body callback runs only when
                    // the reply parsed as an object or an array.
                    response.setError(ErrorType.PARSING_ERROR);
                }
            }
        });
    }
    
    /**
     * Same as the int overload, for an id already held as text.
     */
    public static Request getCarWithId(String carId) {
        return CarShareAPI.get("/cars/:id.json").param("id", carId).onJSONBody(new CarShareAPICallback() {
            public void done(Response response) {
                if (response.JSON() != null) {
                    Car car = new Car(response.JSON());
                    response.setParsedObject(car);
                } else {
                    response.setError(ErrorType.PARSING_ERROR);
                }
            }
        });
    }

    
    /**
     * Expects a body that is a JSON array with the price first, so [123.5] gives 123.5. Because it
     * uses onSuccess it runs only for a 2xx reply, and it parses the raw text again instead of
     * using the cached array.
     */
    public Request getRentalPrice(Date pickupDate, Date returnDate) {
        return CarShareAPI.get("/cars/:car_id/rental_prices.json")
            .param("car_id", this.getCarId()+"")
            .param("pickup_datetime", DateUtil.formatDate(pickupDate))
            .param("return_datetime", DateUtil.formatDate(returnDate))
            .onSuccess(new CarShareAPICallback() {
                public void done(Response response) {
                    try {
                        double price = new JSONArray(response.string()).getDouble(0);
                        response.setParsedObject(price);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        response.setError(ErrorType.PARSING_ERROR);
                    }
                }
            });
    }
    
    /**
     * Needs a logged-in user, because the auth token is read from User.getLoginUser() when the
     * request is built, not when it is sent. optDouble gives NaN when insurance_fee is absent.
     */
    public Request getInsuranceFee(Date pickupDate, Date dropOffDate) {
        return CarShareAPI.get("/v2/cars/:car_id/insurance_fee.json")
            .param("car_id", this.getCarId()+"")
            .param("pickup_datetime", DateUtil.formatDate(pickupDate))
            .param("return_datetime", DateUtil.formatDate(dropOffDate))
            .param("auth_token", User.getLoginUser().getAuthToken())
            .onJSONBody(new CarShareAPICallback() {
                public void done(Response response) {
                    double insurancePrice = response.JSON().optDouble("insurance_fee");
                    response.setParsedObject(insurancePrice);
                }
            });
    }
    
    public Request getReviews() {
        // The id is written straight into the path instead of through a placeholder. A reply that
        // is not an array leaves the parsed object null.
        String url = String.format("/cars/%d/reviews.json", this.getCarId());
        return CarShareAPI.get(url).onJSONBody(new CarShareAPICallback() {
            public void done(Response response) {
                JSONArray reviews = response.JSONArray();
                if (reviews != null) {
                    response.setParsedObject(new ReviewList(reviews));
                }
            }
        });
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written, so the other side rebuilds the Car by parsing it again.
        dest.writeString(mJSON.toString());
    }
    
    public static final Parcelable.Creator<Car> CREATOR = new Parcelable.Creator<Car>() {
        public Car createFromParcel(Parcel source) {
            try {
                JSONObject result = new JSONObject(source.readString());
                return new Car(result);
            } catch (JSONException e) {
                // Text that does not parse gives a Car with null JSON, which isValid() reports as
                // false, instead of throwing here.
                return new Car(null);
            }
        }

        public Car[] newArray(int size) {
            return new Car[size];
        }
    };

}
