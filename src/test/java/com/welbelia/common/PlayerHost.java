/*
 * Each instance sets up a fresh GSGameWrapperActivity, keeps its controller for later lifecycle
 * steps and exposes the GSPlayerActivity the tests call. Tests size a surface to start the game,
 * settle to flush the GL and UI queues, and compare engine calls read back from the log.
 */
package com.welbelia.common;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.welbelia.player.GSGameWrapperActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the player under Robolectric and plays the GL host's part, which Robolectric does not:
 * a GL10 that hands out texture names and reports no error, and the renderer's surface calls.
 * What reached the engine is read from the engine stand-in's log, tag "gsengine".
 */
final class PlayerHost
{
	final ActivityController<GSGameWrapperActivity> controller;
	final GSPlayerActivity activity;
	final List<String> glCalls = new ArrayList<String>();
	final GL10 gl;
	/**
	 * Texture names count up from 1 for each host.
	 */
	private int _lastTexture = 0;

	PlayerHost(Intent intent) {
		controller = Robolectric.buildActivity(GSGameWrapperActivity.class, intent).setup();
		activity = controller.get();
		gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
			glCalls.add(method.getName());
			// Writes the next name into the array at the given offset, one name per call.
			if (method.getName().equals("glGenTextures")) {
				((int[])args[1])[(Integer)args[2]] = ++_lastTexture;
			}
			// Every int result is 0, which glGetError reads as no error; all other calls return
			// null.
			return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
		});
	}

	PlayerHost() {
		this(new Intent());
	}

	/** MediaPlayer under Robolectric plays whatever it is given. */
	static void playAnyMusic() {
		// An empty MediaInfo for every source, so any path or descriptor is accepted as playable.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
	}

	/** The GL host creates and sizes the surface. */
	PlayerHost surface(int width, int height) {
		// No EGLConfig is passed; the renderer gets only the recording GL10.
		activity._renderer.onSurfaceCreated(gl, null);
		activity._renderer.onSurfaceChanged(gl, width, height);
		return this;
	}

	/** Runs what the view queued to the GL thread, then what was posted to the UI thread. */
	PlayerHost settle() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// queueEvent runs in order, so the latch opens only after everything queued before it. The
		// UI looper is idled afterwards because GL-thread work may post to it.
		activity._view.queueEvent(done::countDown);
		// Fails after five seconds instead of hanging.
		assertTrue("the GL thread ran its queue", done.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** The engine's calls, in order, with this player's state handle written S. */
	List<String> engineCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("gsengine")) {
			// Each occurrence of the handle's decimal text becomes S, so expected strings do not
			// depend on its value.
			calls.add(item.msg.replace(String.valueOf(activity._S), "S"));
		}
		return calls;
	}

	/** The engine's last count calls. */
	List<String> lastEngineCalls(int count) {
		List<String> calls = engineCalls();
		return calls.subList(calls.size() - count, calls.size());
	}

	/** Runs the calls as on a device of the given API level. */
	static void atApiLevel(int level, Runnable calls) {
		int sdk = Build.VERSION.SDK_INT;
		// Restored in finally, so later code sees the real level even when the calls throw.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
		try {
			calls.run();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
