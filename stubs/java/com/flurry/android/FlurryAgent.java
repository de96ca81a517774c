/*
 * Stand-in for the Flurry analytics agent, which no registry serves in the form the player calls:
 * it keeps the session and the events that it gets, logs them (tag "FlurryAgent") and sends
 * nothing. Only the members that GSGameWrapperActivity calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
	public static String sessionKey;
	public static final List<String> events = new ArrayList<String>();
	public static final List<Map<String, String>> eventParameters = new ArrayList<Map<String, String>>();

	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session started with key " + apiKey);
		sessionKey = apiKey;
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session ended");
		sessionKey = null;
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i("FlurryAgent", "event " + eventId + " " + parameters);
		events.add(eventId);
		eventParameters.add(new HashMap<String, String>(parameters));
	}
}
