/*
 * Shows the app's modal dialogs and provides one layout helper. The response overload of
 * showAlertDialog formats the status code into a title pattern, picks a message, and passes both
 * to the plain overload, which builds a dialog with a single OK button. showConfirmCancelAlert
 * chooses its wording from the booking state and runs the caller's listener on Confirm.
 * fixImageViewAspectRatio waits for a layout pass before sizing a view.
 */
package com.ixvadex.carshare.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ixvadex.carshare.model.Booking;
import com.ixvadex.carshare.model.CarShareAPI;

public class AlertDialogUtil {

	/**
	 * These are title patterns for the response overload of showAlertDialog, and %d receives the
	 * HTTP status code.
	 */
	public static String ALERT_REQUEST_FAILED = "Unable to complete the request (%d)";
	public static String ALERT_LOAD_FAILED = "Unable load data from server(%d)";

	public static void showConfirmCancelAlert(Context context, Booking booking,
			DialogInterface.OnClickListener onConfirm) {
		String title, message;
		// A confirmed booking gets the cancellation-fee warning, and every other state gets the
		// plain prompt.
		if (booking.getState().equals(Booking.BookingStateConfirmed)) {
			title = "Are you sure?";
			message = "Attention: A cancellation fee of HK $100 will be applied for administration purposes. For other modifications or any assistance, please call +852 5555-0100.";

		}
		else {
			title = "Cancel booking?";
			message = "You are about to cancel this booking.";
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setPositiveButton("Confirm", onConfirm)
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// User cancelled the dialog
					}
				}).setMessage(message).setTitle(title).create();

		dialog.show();
	}

	public static AlertDialog showAlertDialog(FragmentActivity ac, String title, CarShareAPI.Response response) {
		// For example, ALERT_REQUEST_FAILED with status 404 gives "Unable to complete the request
		// (404)".
		String s = String.format(title, response.getStatusCode());
		String message = response.parseError();
		// Error text from the server takes priority. Without it, a 500 gets the generic message
		// and any other code is treated as a connection problem.
		if (message == null) {
			if (response.getStatusCode() == 500) {
				message = "Oops, something gone wrong. Please contact us for help or try again later.";
			} else{
				message = "Please check your internet connection.";
			}
		}
		return AlertDialogUtil.showAlertDialog(ac, s, message);
	}

	/**
	 * Once laid out, sets the view's height from its width so that it keeps the origW:origH ratio.
	 * @param imageView
	 * @param origW
	 * @param origH
	 */
	public static void fixImageViewAspectRatio(final View imageView, final int origW,final int origH) {

		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout()
			{
				ViewGroup.LayoutParams layout = imageView.getLayoutParams();
				layout.height =
						imageView.getWidth() * origH / origW;
				imageView.setLayoutParams(layout);
				// The listener is removed after its first call, so the height is set once instead
				// of on every later layout pass.
				imageView.getViewTreeObserver()
				.removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	public static AlertDialog showAlertDialog(final Context context, String title, final String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		// A null title or message is simply left unset on the dialog.
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		} 
		
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.show();
		return alertDialog;
	}

}
