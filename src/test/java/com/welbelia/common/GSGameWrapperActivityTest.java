/*
 * Runs GSGameWrapperActivity through PlayerHost and checks the engine calls logged under gsengine,
 * the GameState view fields, the Kiip client and the two analytics recorders. Frames are driven by
 * calling the renderer directly. The main looper is idled wherever work was posted to the UI
 * thread. The analytics classes keep static state, so it is emptied before every test.
 */
package com.welbelia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import me.kiip.api.Kiip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GSGameWrapperActivityTest
{
	private final GoogleAnalyticsTracker _tracker = GoogleAnalyticsTracker.getInstance();

	@Before
	public void clearAnalytics() {
		FlurryAgent.events.clear();
		FlurryAgent.eventParameters.clear();
		FlurryAgent.sessionKey = null;
		_tracker.pageViews.clear();
		_tracker.events.clear();
		_tracker.accountId = null;
	}

	@Test
	public void start() throws Exception {
		PlayerHost host = new PlayerHost();
		// Init receives the engine asset's length twice and the files folder path with a trailing
		// slash.
		int engineLength = host.activity.getAssetBytes("engine32.luo").length;
		String files = host.activity.getFilesDir().getPath() + "/";
		assertEquals(Arrays.asList("NewState() = S", "Init(S, " + engineLength + " bytes, " + engineLength + ", " + files + ")"), host.engineCalls());
		assertEquals(View.GONE, host.activity._loadingIndicator.getVisibility());

		host.surface(800, 1280);
		host.activity._renderer.onDrawFrame(host.gl); // carries out the resume that onResume requested
		// The sleep sets the second frame's step: Update gets the seconds since the previous
		// frame, so 16 ms is written 0.016.
		SystemClock.sleep(16);
		host.activity._renderer.onDrawFrame(host.gl);
		// subList(2, 9) skips NewState and Init and takes the seven calls caused by the surface
		// and the two frames.
		assertEquals(Arrays.asList("LoadGame(S, game.gameproj)", "Reset(S)", "GetIntendedDisplaySize(S) = 320x480",
				"Play(S)", "GetIntendedDisplaySize(S) = 320x480", "Play(S)", "Update(S, 0.016)"),
				host.engineCalls().subList(2, 9));
		// a 320x480 game letterboxed on an 800x1280 surface
		assertEquals(0, GameState.viewX);
		// The scale is the smaller of 800/320 = 2.5 and 1280/480 ≈ 2.67, so 2.5. The game fills
		// 800x1200, leaving (1280 - 1200) / 2 = 40 above and below.
		assertEquals(40, GameState.viewY);
		assertEquals(800, GameState.viewWidth);
		assertEquals(1200, GameState.viewHeight);
	}

	@Test
	public void gameLoopPillarboxesAndCarriesOutRequestsOnTheGlThread() throws Exception {
		// The game extra names the project to load in place of game.gameproj.
		PlayerHost host = new PlayerHost(new Intent().putExtra("game", "levels/other.gameproj")).surface(1280, 800);
		assertTrue(host.engineCalls().contains("LoadGame(S, levels/other.gameproj)"));
		// a 480x320 game pillarboxed on a 1280x800 surface
		assertEquals(40, GameState.viewX);
		assertEquals(0, GameState.viewY);
		// Here 1280/480 ≈ 2.67 and 800/320 = 2.5 give a scale of 2.5. The game fills 1200x800,
		// leaving (1280 - 1200) / 2 = 40 at each side.
		assertEquals(1200, GameState.viewWidth);
		assertEquals(800, GameState.viewHeight);

		GameRenderer renderer = host.activity._renderer;
		renderer.onDrawFrame(host.gl);
		// Pausing and resuming between frames only makes requests; the expected calls show both
		// carried out in the order asked, and the 250 ms sleep becomes the Update step 0.25.
		renderer.requestPause();
		renderer.requestResume();
		renderer.onDrawFrame(host.gl);
		renderer.onDrawFrame(host.gl);
		SystemClock.sleep(250);
		renderer.onDrawFrame(host.gl);
		assertEquals(Arrays.asList("Play(S)", "Pause(S)", "Play(S)", "Update(S, 0.25)"), host.lastEngineCalls(4));
	}

	@Test
	public void lifecycleDrivesTheEngineMusicAndRewardsSessions() throws Exception {
		PlayerHost.playAnyMusic();
		PlayerHost host = new PlayerHost().surface(320, 480);
		host.activity.KiipInitialize("app-key", "app-secret");
		// Runs the posted Kiip initialization; the activity is already started, so the session
		// starts for it at that point.
		shadowOf(Looper.getMainLooper()).idle();
		Kiip kiip = Kiip.getInstance();
		assertEquals(host.activity, kiip.sessionActivity);
		host.activity.playMusic("music.ogg", true);

		host.controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.engineCalls().contains("Pause(S)"));
		assertFalse(host.activity.isMusicPlaying());

		host.controller.resume();
		host.surface(320, 480);
		// Resuming and getting a surface again must not reload the game, so LoadGame appears only
		// once.
		assertEquals(1, host.engineCalls().stream().filter(c -> c.startsWith("LoadGame")).count());

		host.controller.stop();
		// Stopping ends the rewards session, and starting begins a new one for the same activity.
		assertNull(kiip.sessionActivity);
		host.controller.start();
		assertEquals(host.activity, kiip.sessionActivity);

		host.controller.pause().stop().destroy();
		assertTrue(host.engineCalls().contains("DestroyState(S)"));
	}

	@Test
	@Config(qualifiers = "mcc999") // analytics keys set
	public void analyticsWithKeysSet() throws Exception {
		// The mcc999 resources carry the analytics keys. Launch and the first game show up as
		// Flurry events and as Google Analytics pages prefixed /u1/a2/r3.
		PlayerHost host = new PlayerHost().surface(320, 480);
		assertEquals("test-flurry-key", FlurryAgent.sessionKey);
		assertEquals("UA-00000000-0", _tracker.accountId);
		assertTrue(_tracker.customVars.get(1).startsWith("Model="));
		assertEquals(Arrays.asList("firstLaunch", "appLaunch", "playGame"), FlurryAgent.events);
		assertEquals("u1", FlurryAgent.eventParameters.get(0).get("userId"));
		assertEquals("r3", FlurryAgent.eventParameters.get(0).get("releaseId"));
		assertEquals(Arrays.asList("/u1/a2/r3/firstLaunch", "/u1/a2/r3/appLaunch", "/u1/a2/r3/playGame"), _tracker.pageViews);

		host.activity.trackEvent("level", "won", "one", 3);
		assertEquals(Arrays.asList("level/won/one=3"), _tracker.events);

		// Stopping ends the Flurry session and records an appStop page.
		host.controller.pause().stop();
		assertNull(FlurryAgent.sessionKey);
		assertTrue(_tracker.pageViews.contains("/u1/a2/r3/appStop"));
		host.controller.start();
		assertEquals("test-flurry-key", FlurryAgent.sessionKey);
		host.controller.stop().destroy();
		assertNull(_tracker.accountId);

		// the first launch is tracked once
		FlurryAgent.events.clear();
		// A second launch logs appLaunch alone, so the first-launch mark outlives the activity.
		new PlayerHost();
		assertEquals(Arrays.asList("appLaunch"), FlurryAgent.events);
	}

	@Test
	public void analyticsOffWithDefaultKeys() throws Exception {
		// With the default resources no key is set, and neither recorder gets anything, even for
		// explicit events and lifecycle steps.
		PlayerHost host = new PlayerHost().surface(320, 480);
		host.activity.trackEvent("level", "won", "one", 3);
		host.controller.pause().stop().start();
		assertNull(FlurryAgent.sessionKey);
		assertTrue(FlurryAgent.events.isEmpty());
		assertNull(_tracker.accountId);
		assertTrue(_tracker.pageViews.isEmpty());
		assertTrue(_tracker.events.isEmpty());
	}

	@Test
	public void engineRewardsReachTheServiceInDevelopmentMode() throws Exception {
		PlayerHost host = new PlayerHost();
		host.activity.KiipInitialize("app-key", "app-secret");
		host.activity.KiipUnlockAchievement("first-win");
		host.activity.KiipPostScore(12.5, "high-scores");
		// The unlock and the score were asked for before the looper ran, yet they reach the
		// client, because they run after its creation.
		shadowOf(Looper.getMainLooper()).idle();

		Kiip kiip = Kiip.getInstance();
		assertEquals("app-key", kiip.key);
		assertTrue(kiip.testMode);
		assertEquals(Arrays.asList("first-win"), kiip.achievements);
		assertEquals(Double.valueOf(12.5), kiip.scores.get("high-scores"));
	}
}
