/*
 * Wraps a user record from the car-share API. The numeric id, auth token and Parse credentials are
 * copied out at construction. Other getters read the JSON on each call, so `reloadUser` replacing
 * it updates them but not the copied fields. `getLoginUser` reads the shared session, and the
 * request builders fetch "/users/:id.json". They add the auth token only when the requested id is
 * the login user's.
 */
package com.ixvadex.carshare.model;

import com.ixvadex.carshare.MainActivity;
import com.ixvadex.carshare.util.JSONUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	
	private JSONObject mObject;
	private int mId;
	private String mAuthToken;
	private String mParseUsername;
	private String mParseToken;
	
	public User(JSONObject obj) {
		mObject = obj;
		// A missing or non-numeric "user_id" becomes -1.
		mId = obj.optInt("user_id", -1);
		mAuthToken = JSONUtil.getString(obj, "auth_token");
		mParseUsername = JSONUtil.getString(obj, "parse_username");
		mParseToken = JSONUtil.getString(obj, "parse_token");
	}
	
	public static User getLoginUser() {
		if (CarShareSession.sharedSession() == null) {
			return null;
		} else {
			return CarShareSession.sharedSession().getLoginUser();
		}
	}
	
	public boolean isLoginUser() {
		// Compares the cached numeric ids, so two separate `User` objects with the same id both
		// count as the login user.
		return User.getLoginUser() != null && User.getLoginUser().mId == this.mId;
	}
	
	/**
	 * Read from the JSON as a string on each call, unlike the cached int from `getId`.
	 */
	public String getUserId() {
		return JSONUtil.getString(mObject, "user_id");
	}
	
	public int getId() {
		return mId;
	}
	
	public String getAuthToken() {
		return mAuthToken;
	}
	
	public String getFacebookId() {
		return JSONUtil.getString(mObject, "fb_uid");
	}
	
	public Date getJoinedAt() {
		return JSONUtil.getDateOnly(mObject, "joined");
	}
	
	public String getCarId() {
		return JSONUtil.getString(mObject, "car_id");
	}
	
	public String getBio() {
		return JSONUtil.getString(mObject, "bio");
	}
	
	public String getFullName() {
		return JSONUtil.getString(mObject, "full_name");
	}
	
	public String getLocation() {
		return JSONUtil.getString(mObject, "location");
	}
	
	public boolean hasApproved() {
		return JSONUtil.getBoolean(mObject, "approved"); 
	}
	
	public String getParseUsername() {
		return mParseUsername;
	}
	
	public String getParseToken() {
		return mParseToken;
	}
	
	public boolean isFacebookVerified() {
		String fbUid = getFacebookId();
		return fbUid != null && fbUid.length() > 0;
	}

	public boolean isPhoneVerified() {
		// `optBoolean` gives false when the key is missing or not a boolean.
		return mObject.optBoolean("phone_number_verified");
	}

	protected void setPhoneVerified(boolean verified) {
		try {
			mObject.put("phone_number_verified", verified);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isInsuranceVerified() {
		return mObject.optBoolean("occupation_verified");
	}

	protected void setInsuranceVerified(boolean verified) {
		try {
			mObject.put("occupation_verified", verified);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when all three document flags are true; any missing flag makes it false.
	 */
	public boolean isDocumentUploaded() {
		boolean uploaded = true;
		uploaded = uploaded && mObject.optBoolean("document_hkid_uploaded");
		uploaded = uploaded && mObject.optBoolean("document_address_proof_uploaded");
		uploaded = uploaded && mObject.optBoolean("document_driving_license_uploaded");
		return uploaded;
	}

	/**
	 * Changes only this object's JSON; no request is sent.
	 */
	public void setDocumentUploaded() {
		try {
			mObject.put("document_hkid_uploaded", true);
			mObject.put("document_address_proof_uploaded", true);
			mObject.put("document_driving_license_uploaded", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isApproved() {
		return mObject.optBoolean("approved");
	}
	
	/**
	 * Returns the live object, so edits by the caller change this user.
	 */
	public JSONObject asJSONObject() {
		return mObject;
	}
	
	public static CarShareAPI.Request getUserWithId(String userId) {
        CarShareAPI.Request request = CarShareAPI
		.get("/users/:id.json")
        .param("id", "" + userId)
		.onJSONBody(new CarShareAPI.CarShareAPICallback() {
			public void done(CarShareAPI.Response response) {
				if (response.JSON() != null) {
					User user = new User(response.JSON());
					response.setParsedObject(user);
				} else {
					response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
				}
			}
		});

        // The auth token is attached only when requesting the logged-in user's own record.
        if (getLoginUser() != null && getLoginUser().getUserId().equals(userId)) {
            request.param("auth_token", getLoginUser().getAuthToken());
        }
        return request;
	}

    public CarShareAPI.Request reloadUser(final MainActivity context) {
        CarShareAPI.Request request =  CarShareAPI
            .get("/users/:id.json")
            .param("id", getUserId())
            .onJSONBody(new CarShareAPI.CarShareAPICallback() {
                public void done(CarShareAPI.Response response) {
                    if (response.JSON() != null) {
                        // Replaces the JSON in place, so this same `User` is the parsed result;
                        // the id, token and Parse fields cached at construction keep their old
                        // values.
                        mObject = response.JSON();
                        response.setParsedObject(User.this);

                        // The session is persisted to the activity's preferences only when the
                        // reloaded user is the login user.
                        if (isLoginUser()) {
                            CarShareSession.sharedSession().saveCurrentSession(context.getPreferences());
                        }

                    } else {
                        response.setError(CarShareAPI.ErrorType.PARSING_ERROR);
                    }
                }
            });
        if (getLoginUser().getUserId().equals(getUserId())) {
            request.param("auth_token", getLoginUser().getAuthToken());
        }
        return request;
    }
}
