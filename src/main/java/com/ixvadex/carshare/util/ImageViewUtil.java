/*
 * Shows a user's Facebook profile picture in an ImageView through the shared image loader, or
 * clears the view when there is no id.
 */
package com.ixvadex.carshare.util;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvadex.carshare.model.CarShareAPI;

public class ImageViewUtil {

	public static void loadFacebookAvatar(ImageView imageview, Context context,
			String facebookId) {

		if (facebookId == null) {
			// Cancelling first stops a pending load from an earlier call from filling the view
			// after it has been cleared.
			ImageLoader.getInstance().cancelDisplayTask(imageview);
			imageview.setImageDrawable(null);
		} else {
			// The avatar is requested at 70 by 70.
			final String fbUrl = CarShareAPI.pathOfFacebookAvatar(facebookId, 70, 70);
			Log.d("carshare", "load fburl=" + fbUrl);
			ImageLoader.getInstance().displayImage(fbUrl, imageview);
		}

	}

}
