/*
 * Collects what a logged-in user submits for account verification and turns each step into an API
 * request: a phone number, then a PIN, then numbered insurance answers with employer and job
 * title, then three document photos. Answers build up in mAnswerPayload through setAnswer until
 * submitInsuranceAnswers sends them. Photos are resized and re-encoded into cache files by
 * setDocument, and the resulting map of file URIs is what isReadyForUpload checks and
 * uploadDocuments reads. Both fields survive being passed through a Parcel. Each submit method
 * adds the login user's auth token and returns the built request, and its success callback updates
 * the login user's matching state.
 */
package com.ixvadex.carshare.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.ixvadex.carshare.model.CarShareAPI.CarShareAPICallback;
import com.ixvadex.carshare.model.CarShareAPI.Request;
import com.ixvadex.carshare.model.CarShareAPI.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVerification implements Parcelable {

	private static final String VERIFY_URL = "/users/verifications/ask_for_verification";
	private static final String VERIFY_PIN_URL = "/users/verifications/verify";
	private static final String VERIFY_INSURANCE_URL = "/users/eligibilities/verify";
	private static final String UPLOAD_FILE_URL = "/users/personal_documents";

	public enum DocumentType {
		HKID, 
		AddressProof, 
		DriverLicense;
	}

	/**
	 * Keys are "answer_1", "answer_2", and so on, written by setAnswer; the whole object is nested
	 * as "user" in the insurance payload.
	 */
	JSONObject mAnswerPayload = new JSONObject();
	public static final String INSURANCE_ANSWER_EMPLOYER = "current_employer";
	public static final String INSURANCE_ANSWER_JOB_TITLE = "job_title";
	
	/**
	 * Holds one cache-file URI per document type, and a later setDocument for the same type
	 * replaces its entry.
	 */
	HashMap<DocumentType, Uri> mDocuments = new HashMap<DocumentType, Uri>();
	
	public UserVerification() {
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (answers JSON, entry count, then name and URI pairs) must match the read
		// order in the Parcel constructor.
		dest.writeString(mAnswerPayload.toString());

		dest.writeInt(mDocuments.size());
		for (DocumentType t : mDocuments.keySet()) {
			dest.writeString(t.name());
			dest.writeString(mDocuments.get(t).toString());
		}
	}

	private UserVerification(Parcel in) {
		try {
			// A JSONException here skips the document loop, leaving the empty defaults from the
			// field initializers.
			mAnswerPayload = new JSONObject(in.readString());

			mDocuments = new HashMap<DocumentType, Uri>();

			int size = in.readInt();
			for (int i  = 0; i < size; i++) {
				// valueOf throws for a name that is not one of the constants, so every name
				// written by writeToParcel must still exist in DocumentType.
				UserVerification.DocumentType type = DocumentType.valueOf(in.readString());
				Uri uri = Uri.parse(in.readString());
				mDocuments.put(type, uri);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final Parcelable.Creator<UserVerification> CREATOR
	= new Parcelable.Creator<UserVerification>() {
		public UserVerification createFromParcel(Parcel in) {

			return new UserVerification(in);
		}

		public UserVerification[] newArray(int size) {
			return new UserVerification[size];
		}
	};

	public Request submitPhoneNumber(final String phoneNumber) {
		JSONObject payload = new JSONObject();
		try {
			// {"auth_token": "...",
			// "user": { "phone_number": "..."}}

			JSONObject user = new JSONObject().put("phone_number", phoneNumber);
			payload.put("user", user);
			payload.put("auth_token", User.getLoginUser().getAuthToken());
		} catch (JSONException e) {
			// not possible;
			throw new RuntimeException(e);
		}

		// No callback is attached here, so the login user's phone state changes only after
		// submitPIN succeeds.
		Request request = CarShareAPI.put(VERIFY_URL).payload(payload);	

		return request;
	}
	
	public Request submitPIN(final String PIN) {
		JSONObject payload = new JSONObject();
		try {
			// {"auth_token": "...",
			// "user": { "verification_code": "..."}}
			JSONObject user = new JSONObject().put("verification_code", PIN);
			payload.put("user", user);
			payload.put("auth_token", User.getLoginUser().getAuthToken());
		} catch (JSONException e) {
			// not possible;
			throw new RuntimeException(e);
		}

		Request request = CarShareAPI.put(VERIFY_PIN_URL).payload(payload)
				.onJSONBody(new CarShareAPICallback() {
					@Override
					public void done(Response response) {
						if (response.isSuccess()) {
							// Only a successful response sets the phone-verified flag; a failure
							// leaves it as it was.
							User.getLoginUser().setPhoneVerified(true);
						}
					}

				});
		return request;
	}

	public void setAnswer(int questionNo, int answer) {
		try {
			// questionNo is zero-based, so question 0 is stored as "answer_1" and question 2 as
			// "answer_3"; calling again with the same number overwrites the earlier answer.
			mAnswerPayload.put(String.format("answer_%s", questionNo+1), answer);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Request submitInsuranceAnswers(String employer, String jobTitle) {
		JSONObject payload = new JSONObject();
		try {
			/*{auth_token: ...,
				user: ...,
				current_employer: ...,
				job_title: ...
				}*/
			payload.put(INSURANCE_ANSWER_EMPLOYER, employer);
			payload.put(INSURANCE_ANSWER_JOB_TITLE, jobTitle);
			// The answers are taken as they stand at this call, so answers set afterwards are not
			// included.
			payload.put("user", mAnswerPayload);
			payload.put("auth_token", User.getLoginUser().getAuthToken());
		} catch (JSONException e) {
			// not possible;
			throw new RuntimeException(e);
		}


		Request request = CarShareAPI.put(VERIFY_INSURANCE_URL)
				.payload(payload).onJSONBody(new CarShareAPICallback() {
					@Override
					public void done(Response response) {
						if (response.isSuccess()) {
							User.getLoginUser().setInsuranceVerified(true);
						}
					}
				});
		return request;
	}
	
	public Request uploadDocuments(Context context) {
		// Each lookup expects setDocument to have stored that type already, which isReadyForUpload
		// checks.
		File hkid = new File(mDocuments.get(DocumentType.HKID).getPath());
		File addressProof = new File(mDocuments.get(DocumentType.AddressProof).getPath());
		File driverLicense = new File(mDocuments.get(DocumentType.DriverLicense).getPath());

		final RequestParams params = new RequestParams();

		try {
			params.put("auth_token", User.getLoginUser().getAuthToken());
			// The third argument is passed as the content type of each file part.
			params.put("hkid_document", hkid, "jpg");
			params.put("address_proof_document", addressProof, "jpg");
			params.put("driving_license_document", driverLicense, "jpg");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return CarShareAPI.post(UPLOAD_FILE_URL).onSuccess(new CarShareAPICallback() {
			@Override
			public void done(Response response) {
				// A successful upload marks the login user's documents as uploaded.
				User.getLoginUser().setDocumentUploaded();
			}
		}).params(params);
	}

	public void setDocument(Context context, DocumentType t, Uri photoUri) {
		// The file name comes from the type's ordinal: HKID goes to 1.jpg, AddressProof to 2.jpg
		// and DriverLicense to 3.jpg. A new photo of the same type overwrites its file.
		File outFile = new File(context.getCacheDir(), String.format("%d.jpg", t.ordinal() + 1));
		try {
			outFile.createNewFile();
			// The photo is decoded at reduced size for a target of 1600, then re-encoded as JPEG
			// at quality 75, so the cached copy is usually smaller than the source.
			Bitmap bitmap = decodeUri(context, photoUri, 1600);
			if (bitmap == null) {
				throw new IOException("Not an image: " + photoUri);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 75, bos);
			FileOutputStream fos = new FileOutputStream(outFile);
			try {
				fos.write(bos.toByteArray());
			} finally {
				fos.close();
			}

			Uri resultUri = Uri.fromFile(outFile);
			mDocuments.put(t, resultUri);
		} catch (IOException e) {
			// Any failure, including a source that is not an image, shows the toast and leaves the
			// earlier entry for that type unchanged.
			Toast.makeText(context, "Unable to create file", 3).show();
		}
	}

	public Bitmap getDocumentThumbnail(Context context, DocumentType type) {
		Uri photoUri = mDocuments.get(type);
		if (photoUri != null) {
			try {
				// The cached file is decoded again with a target of 200 to give a small preview.
				// The method returns null when the type has no entry or the read fails.
				return decodeUri(context, photoUri, 200);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected Bitmap decodeUri(Context context, Uri selectedImage, int REQUIRED_SIZE) throws IOException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass reads only the image dimensions and allocates no pixels.
		o.inJustDecodeBounds = true;
		InputStream stream = context.getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(stream, null, o);
		stream.close();

		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;

		while (true) {
			// The sides are halved only while both halves stay at least REQUIRED_SIZE. For
			// example, a 6400x4800 image with a target of 1600 halves once to 3200x2400, then
			// stops because 2400/2 is below 1600, giving a scale of 2.
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		// A sample size of 2 keeps every second pixel in each dimension, so the decoded bitmap has
		// a quarter of the pixels.
		o2.inSampleSize = scale;
		stream = context.getContentResolver().openInputStream(selectedImage);
		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
		stream.close();
		return bitmap;
	}
	
	public boolean isReadyForUpload() {
		// This is true only when all three document types have an entry.
		return mDocuments.containsKey(DocumentType.HKID) && mDocuments.containsKey(DocumentType.AddressProof)
				&& mDocuments.containsKey(DocumentType.DriverLicense);
	}
	
	
}
