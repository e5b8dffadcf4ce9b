/*
 * Static helpers that read typed values from a JSONObject without throwing. Missing keys give
 * null, false, zero or NaN, and dates are parsed with the shared formatters in DateUtil.
 */
package com.ixvadex.carshare.util;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class JSONUtil {

	/**
	 * Returns the string value, or null when the key is missing or JSON null.
	 * @param object
	 * @param key
	 * @return
	 */
	public static String getString(JSONObject object, final String key) {
		return object.isNull(key) ? null : object.optString(key, null);
	}

	public static boolean getBoolean(JSONObject object, final String key) {
		return object.optBoolean(key, false);
	}

	public static Date getDate(JSONObject object, final String key) {
		// The date stays null when the key is missing, holds JSON null, or the string fails to
		// parse, because parse errors are dropped silently.
		Date date = null;
		if (!object.isNull(key)) {
			try {
				date = DateUtil.mDateFormatter.parse(object.optString(key, ""));
			} catch (ParseException e) {
			}
		}
		return date;
	}

	public static Date getDateOnly(JSONObject object, final String key) {
		Date date = null;
		if (!object.isNull(key)) {
			try {
				date = DateUtil.mDateOnlyFormatter.parse(object.optString(key, ""));
			} catch (ParseException e) {
			}
		}
		return date;
	}

	public static int getInt(JSONObject object, final String key) {
		// optInt returns 0 for a missing or non-numeric value, so an absent value cannot be told
		// apart from zero.
		return object.optInt(key);
	}
	
	public static double getDouble(JSONObject object, final String key) {
		// optDouble returns NaN when the key is missing or not numeric.
		return object.optDouble(key);
	}
	
	public static JSONObject getObject(JSONObject object, final String key) {
		// This returns null when the key is missing or its value is not an object.
		return object.optJSONObject(key);
	}
	
}
