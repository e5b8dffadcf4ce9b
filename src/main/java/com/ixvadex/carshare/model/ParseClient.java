/*
 * Connects the app to the Parse backend for push notifications and chat between car owners and
 * renters, and owns the local message database. `initialize` must run first: it opens the SQLite
 * database, upgrades the Cupboard tables, starts Parse, saves the installation and subscribes to
 * the shared channel. It also stores the static database and context that every instance and
 * `logout` use. `userDidLogin` signs in with the session user's Parse credentials and adds a
 * per-user push channel, which `logout` removes again. The conversation, message and participation
 * methods build Parse objects or queries, run them in the background and hand results to the
 * caller's callbacks.
 */
package com.ixvadex.carshare.model;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.PushService;
import com.parse.SaveCallback;
import com.ixvadex.carshare.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseClient {

	public final static String CHANNEL_CARSHARE = "Carshare";
	/**
	 * Joined with the login user's id after a successful Parse login; `logout` drops every
	 * subscribed channel that starts with this prefix.
	 */
	public final static String CHANNEL_USER_PREFIX = "user_";
	public final static String ENTITY_CONVERSATION = "Conversation";
	public final static String ENTITY_MESSAGE = "Message";
	public final static String ENTITY_PARTICIPATION = "Participation";

	/**
	 * Cleared when a login attempt starts and set to the exception message if that attempt fails.
	 */
	private String mParseLoginError;
	/**
	 * Static and shared by all instances, so `getDb` returns null until `initialize` has run.
	 */
	private static SQLiteDatabase mDb;
	private static MessageDbHelper mDbHelper;
	private CarShareSession mCarshareSession;
	private static Context mContext;

	public ParseClient(CarShareSession session) {
		mCarshareSession = session;
	}

	public SQLiteDatabase getDb() {
		return mDb;
	}

	public static void initialize(Context context) {
		Log.d("carshare", "Preparing message database...");
		mDbHelper = new MessageDbHelper(context);
		mDb = mDbHelper.getWritableDatabase();
		mContext = context;
		// Runs after the writable database is opened, so tables are created or updated before any
		// message is stored.
		CupboardFactory.cupboard().withDatabase(mDb).upgradeTables();

		Parse.initialize(context,
				"YOUR_PARSE_APPLICATION_ID", // applicationId
				"YOUR_PARSE_CLIENT_KEY"); // clientKey

		// Set before the subscription below so pushes on the shared channel open `MainActivity`.
		PushService.setDefaultPushCallback(context, MainActivity.class);
		ParseInstallation.getCurrentInstallation().saveInBackground();

		// subscribe to "Carshare" channel.
		PushService.subscribe(context, CHANNEL_CARSHARE, MainActivity.class);
	}

	/**
	 * Reads the channel and JSON payload that Parse pushes put into the intent extras. It returns
	 * null when there are no extras, no data string, or data that is not valid JSON; the channel
	 * itself may be null.
	 */
	public static CarShareNotification parseNotification(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String channel = bundle.getString("com.parse.Channel");
			String parseData = bundle.getString("com.parse.Data");
			if (parseData != null) {
				try {
					JSONObject json = new JSONObject(parseData);
					return new CarShareNotification(channel, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	// Login.
	public static abstract class OnLogin {
		public abstract void success();

		public abstract void fail(String error);
	}

	// Abstract class to fetch parse object.
	public static abstract class OnObjectsLoaded<T> {
		public abstract void success(List<T> objects);

		public abstract void error(String error);
	}

	// Utility methods.

	private static <T> boolean EnsureLoginBeforeLoadData(
			OnObjectsLoaded<T> callback) {
		// If we don't have a login user here, stop loading data.
		User loginUser = User.getLoginUser();
		// Reports "Login first" once and returns false if either the app session or Parse has no
		// current user; otherwise returns true without calling back.
		boolean success = true;
		if (loginUser == null) {
			callback.error("Login first");
			success = false;
		} else {
			ParseUser parseUser = ParseUser.getCurrentUser();
			if (parseUser == null) {
				callback.error("Login first");
				success = false;
			}
		}
		return success;
	}

	/**
	 * Logs in asynchronously; nothing is returned, so failure is only visible through
	 * `mParseLoginError` and the log. For example, if the login user's id is "42", success
	 * subscribes this device to "user_42".
	 */
	public void userDidLogin() {
		mParseLoginError = null;

		String username = mCarshareSession.getLoginUser().getParseUsername();
		String password = mCarshareSession.getLoginUser().getParseToken();

		ParseUser.logInInBackground(username, password, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (user != null) {
					Log.i("carshare", "Parse login success!");
					// subscribe to user-specific channel
					String channel = CHANNEL_USER_PREFIX
							+ mCarshareSession.getLoginUser().getUserId();
					PushService.subscribe(mContext, channel, MainActivity.class);
				} else {
					mParseLoginError = e.getMessage();
					Log.i("carshare", String.format(
							"ERROR: unable to login to parse system! %s",
							mParseLoginError));
				}

			}
		});
	}

	/**
	 * Only per-user channels are removed, so the shared "Carshare" subscription stays. Uses the
	 * context stored by `initialize`.
	 */
	public static void logout() {
		// unsubscribe channel
		List<String> channels = PushService.getSubscriptions(mContext);
		for (String channel : channels) {
			if (channel.startsWith(CHANNEL_USER_PREFIX)) {
				PushService.unsubscribe(mContext, channel);
			}
		}

		ParseUser.logOut();
	}

	// Conversation
	public void getConversation(String carId, String renterId, String ownerId,
			FindCallback findOneCallback) {
		// Matches car, renter and owner together, so the callback gets a list that may be empty.
		// `include` fetches the last message along with each conversation.
		ParseQuery<ParseObject> query = ParseQuery.getQuery(ENTITY_CONVERSATION);
		query.whereEqualTo("carId", carId);
		query.whereEqualTo("renterUserId", renterId);
		query.whereEqualTo("ownerUserId", ownerId);
		query.include("lastMessage");
		query.findInBackground(findOneCallback);
	}

	public void createConversation(String carId, String renterId,
			String ownerId, String carTitle, String carPhotoUrl,
			String ownerName, String ownerFacebookId, String renterName, String renterFacebookId,
			final GetCallback callback) {
		// Owner comes before renter. For car "7", owner "3" and renter "9" the id is
		// "conversation-7-3-9".
		String conversationId = String.format("conversation-%s-%s-%s", carId,
				ownerId, renterId);
		final ParseObject object = new ParseObject(ENTITY_CONVERSATION);
		object.put("conversationId", conversationId);
		object.put("ownerUserId", ownerId);
		object.put("renterUserId", renterId);
		object.put("carTitle", carTitle);
		object.put("carId", carId);
		object.put("carPhotoUrl", carPhotoUrl);
		
		object.put("ownerFullName", ownerName);
		// Facebook ids are written only when known, so the field is absent rather than null
		// otherwise.
		if (ownerFacebookId != null) {
			object.put("ownerFacebookId", ownerFacebookId);
		}
		object.put("renterFullName", renterName);
		if (renterFacebookId != null) {
			object.put("renterFacebookId", renterFacebookId);
		}
		object.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// The callback gets the local object whether or not the save worked; a failure
				// shows only through `e`.
				callback.done(object, e);
			}
		});
	}

	public void createMessage(ParseObject conversationObject, String text,
			final GetCallback callback) {
		final ParseObject object = new ParseObject(ENTITY_MESSAGE);
		object.put("conversation", conversationObject);
		// `text` must not be null because it is trimmed; surrounding whitespace is not stored.
		object.put("text", text.trim());
		// The sender is whoever is signed in to Parse at call time.
		object.put("user", ParseUser.getCurrentUser());
		object.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				callback.done(object, e);
			}
		});
	}

	public void getParticipations(final FindCallback callback) {
		ParseUser user = ParseUser.getCurrentUser();

		ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseClient.ENTITY_PARTICIPATION);
		// Includes the user, the conversation and its last message, so later reads need no further
		// fetch.
		query.whereEqualTo("user", user);
		query.include("user");
		query.include("conversation");
		query.include("conversation.lastMessage");
		query.findInBackground(new FindCallback() {
			@Override
			public void done(List list, ParseException e) {
				if (list != null) {
					// discard those who have no conversation.
					// and sort by converstion update time.
					ArrayList<ParseObject> filteredList = new ArrayList<ParseObject>();
					for (Object obj : list) {
						ParseObject p = (ParseObject)obj;
						// Participations with no conversation are dropped, so every entry the
						// comparator sees has one.
						if (p != null && p.getParseObject("conversation") != null) {
							filteredList.add(p);
						}
					}

					// sort by update time
					Collections.sort(filteredList, new Comparator() {
						public int compare(Object o1, Object o2) {
							ParseObject p1 = ((ParseObject) o1)
									.getParseObject("conversation");
							ParseObject p2 = ((ParseObject) o2)
									.getParseObject("conversation");
							// `p2` is compared to `p1`, so the order is descending: a conversation
							// updated today sorts before one updated yesterday.
							return p2.getUpdatedAt().compareTo(p1.getUpdatedAt());
						}
					});

					callback.done(filteredList, e);
				} else {
					// A null result list is passed through with its exception instead of an empty
					// list.
					callback.done(null, e);
				}
			}
		});
	}

	public void getMessages(ParseObject conversationObject, Date beginTime,
			Date endTime, FunctionCallback<List<ParseObject>> callback) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// At most 1000 messages are requested per call.
		params.put("limit", 1000);
		params.put("conversationObjectId", conversationObject.getObjectId());
		
		// Time bounds are sent only when given, so a null bound leaves that side of the range open
		// to the server function.
		if (beginTime != null) {
			params.put("beginTime", beginTime);
		}
		
		if (endTime != null) {
			params.put("endTime", endTime);
		}
		
		ParseCloud.callFunctionInBackground("fetchMessages", params, callback);
	}

}
