/*
 * Stand-in for Flurry's analytics SDK, which no registry serves: it keeps the session's key and
 * user and logs each call under the tag FlurryAgent. It sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static String mKey;
	private static String mUserId;

	public static void onStartSession(Context context, String key) {
		mKey = key;
		log("onStartSession");
	}

	public static void logEvent(String event) {
		log("logEvent " + event);
	}

	public static void setUserId(String userId) {
		mUserId = userId;
		log("setUserId");
	}

	public static void onEndSession(Context context) {
		log("onEndSession");
		mKey = null;
	}

	private static void log(String call) {
		Log.i(TAG, call + " key=" + mKey + " user=" + mUserId);
	}
}
