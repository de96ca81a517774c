/*
 * All state is static and shared by the GL-thread engine calls and the UI-thread lifecycle calls.
 * Engine calls become posted runnables that read _kiip only when they run. A call made just after
 * initialize therefore queues behind the runnable that creates the client, and still reaches it.
 * After onDestroy, calls are dropped until initialize runs again.
 */
package com.welbelia.player.kiip;

import android.app.Activity;
import android.os.Handler;

import me.kiip.api.Kiip;

/**
 * Connects the player to the Kiip rewards service. The engine's calls come on the GL thread and
 * reach the client on the UI thread through the handler given to initialize; the activity's
 * lifecycle calls come on the UI thread. Development mode and orientation set before initialize
 * are kept for the client.
 */
public final class GSKiipSupport
{
	private interface ClientCall { void run(Kiip kiip); }

	/**
	 * Read only inside initialize's runnable, so setDevelopment does not change a client that
	 * already exists.
	 */
	private static boolean _development = false;
	private static int _orientation = 0;
	private static Activity _startedActivity;
	private static Handler _handler;
	private static Kiip _kiip;

	public static void setDevelopment() {
		_development = true;
	}

	public static void setOrientation(final int orientation) {
		// Stored as well as posted: before initialize the post is dropped, and initialize then
		// applies the stored value.
		_orientation = orientation;
		post(new ClientCall() { public void run(Kiip kiip) { kiip.setOrientation(orientation); } });
	}

	public static void initialize(final Activity activity, Handler handler, final String key, final String secret) {
		_handler = handler;
		handler.post(new Runnable() {
			public void run() {
				_kiip = Kiip.init(activity, key, secret);
				_kiip.setTestMode(_development);
				_kiip.setOrientation(_orientation);
				// The activity started before the engine initialized Kiip.
				if (_startedActivity != null) {
					_kiip.startSession(_startedActivity);
				}
			}
		});
	}

	public static void onStart(Activity activity) {
		_startedActivity = activity;
		if (_kiip != null) {
			_kiip.startSession(activity);
		}
	}

	public static void onStop(Activity activity) {
		// Cleared so that a later initialize does not start a session for a stopped activity.
		_startedActivity = null;
		if (_kiip != null) {
			_kiip.endSession(activity);
		}
	}

	public static void onDestroy(Activity activity) {
		// The handler is the destroyed activity's; a new game initializes Kiip again.
		_handler = null;
		_kiip = null;
	}

	public static void unlockAchievement(final String achievementID) {
		post(new ClientCall() { public void run(Kiip kiip) { kiip.unlockAchievement(achievementID); } });
	}

	public static void postScore(final double score, final String leaderboardID) {
		post(new ClientCall() { public void run(Kiip kiip) { kiip.saveLeaderboard(leaderboardID, score); } });
	}

	// Before initialize there is no client to act on.
	private static void post(final ClientCall call) {
		// Read once into a local, because onDestroy on the UI thread may clear the field between
		// the check and the post.
		Handler handler = _handler;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					// onDestroy may have cleared the client since the post.
					if (_kiip != null) {
						call.run(_kiip);
					}
				}
			});
		}
	}
}
