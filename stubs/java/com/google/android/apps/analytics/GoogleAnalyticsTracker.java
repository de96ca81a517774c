/*
 * Stand-in for the Google Analytics tracker, which no registry serves in the form the player
 * calls: it keeps the session, the custom variables, the page views and the events that it gets,
 * logs them (tag "GoogleAnalytics") and sends nothing. Only the members that
 * GSGameWrapperActivity calls.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAnalyticsTracker
{
	private static final GoogleAnalyticsTracker _instance = new GoogleAnalyticsTracker();

	public String accountId;
	public final Map<Integer, String> customVars = new HashMap<Integer, String>();
	public final List<String> pageViews = new ArrayList<String>();
	public final List<String> events = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return _instance;
	}

	public void setCustomVar(int index, String name, String value, int scope) {
		Log.i("GoogleAnalytics", "custom variable " + index + " " + name + "=" + value + " scope " + scope);
		customVars.put(index, name + "=" + value);
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i("GoogleAnalytics", "session started for " + accountId + ", dispatch every " + dispatchPeriod + " s");
		this.accountId = accountId;
	}

	public void stopSession() {
		Log.i("GoogleAnalytics", "session stopped");
		accountId = null;
	}

	public void trackPageView(String page) {
		Log.i("GoogleAnalytics", "page view " + page);
		pageViews.add(page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i("GoogleAnalytics", "event " + category + "/" + action + "/" + label + "=" + value);
		events.add(category + "/" + action + "/" + label + "=" + value);
	}
}
