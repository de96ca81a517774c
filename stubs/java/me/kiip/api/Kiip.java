/*
 * Stand-in for the Kiip rewards service's client, which is not part of this project and is not
 * rebuilt: it keeps the session and what it is told, logs each call (tag "Kiip") and reaches no
 * server. Only the members that GSKiipSupport calls.
 */
package me.kiip.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one instance, replaced on each init and null before it, recording settings, the session
 * activity, achievement ids and each leaderboard's last score; the secret is ignored.
 */
public class Kiip
{
	private static Kiip _instance;

	public final String key;
	public boolean testMode = false;
	public int orientation = 0;
	public Activity sessionActivity;
	public final List<String> achievements = new ArrayList<String>();
	public final Map<String, Double> scores = new LinkedHashMap<String, Double>();

	private Kiip(String key) {
		this.key = key;
	}

	public static Kiip init(Context context, String key, String secret) {
		Log.i("Kiip", "init " + context.getPackageName() + " key " + key);
		_instance = new Kiip(key);
		return _instance;
	}

	public static Kiip getInstance() {
		return _instance;
	}

	public void setTestMode(boolean testMode) {
		Log.i("Kiip", "test mode " + testMode);
		this.testMode = testMode;
	}

	public void setOrientation(int orientation) {
		Log.i("Kiip", "orientation " + orientation);
		this.orientation = orientation;
	}

	public void startSession(Activity activity) {
		Log.i("Kiip", "session started");
		sessionActivity = activity;
	}

	public void endSession(Activity activity) {
		Log.i("Kiip", "session ended");
		sessionActivity = null;
	}

	public void unlockAchievement(String achievementId) {
		Log.i("Kiip", "achievement " + achievementId);
		achievements.add(achievementId);
	}

	public void saveLeaderboard(String leaderboardId, double score) {
		Log.i("Kiip", "score " + score + " on " + leaderboardId);
		scores.put(leaderboardId, score);
	}
}
