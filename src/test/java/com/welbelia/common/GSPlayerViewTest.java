/*
 * Feeds hand-built touches and accelerometer readings to the player's view. After
 * PlayerHost.settle runs the GL queue and the UI looper, it checks the engine calls they caused
 * and the orientation passed on to Kiip.
 */
package com.welbelia.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import me.kiip.api.Kiip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GSPlayerViewTest
{
	/**
	 * Shifted into the action's pointer-index bits, it marks the pointer at index 1 as the one
	 * that went down or up.
	 */
	private static final int SECOND_POINTER = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	/** A touch with the pointers given as id, x, y. */
	private static MotionEvent touch(int action, float... idxy) {
		// Three floats per pointer; a trailing remainder is ignored.
		int count = idxy.length / 3;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int)idxy[3 * i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = idxy[3 * i + 1];
			coords[i].y = idxy[3 * i + 2];
		}
		// Precision is one by one; the down time, event time, meta state, buttons, device, edge
		// flags, source and flags are all zero.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Dispatches a touch, then recycles it as the framework does once dispatch returns. */
	private static void dispatch(GSPlayerView view, int action, float... idxy) {
		MotionEvent event = touch(action, idxy);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void multiTouchReachesTheEngineInGameCoordinates() throws Exception {
		// A 640x960 surface scales a 320x480 game by exactly 2 with no bars, so each game
		// coordinate is half the screen one: (100, 200) becomes (50, 100).
		PlayerHost host = new PlayerHost().surface(640, 960); // a 320x480 game at half the size
		GSPlayerView view = host.activity._view;
		CountDownLatch frameDrawn = new CountDownLatch(1); // the GL thread is busy while the touches come
		// While the GL thread is held, every touch is queued before any runs, so the calls must
		// carry values taken at dispatch rather than read later from the recycled events.
		view.queueEvent(() -> { try { frameDrawn.await(); } catch (InterruptedException e) { } });
		dispatch(view, MotionEvent.ACTION_DOWN, 0, 100, 200);
		dispatch(view, MotionEvent.ACTION_POINTER_DOWN | SECOND_POINTER, 0, 100, 200, 1, 300, 400);
		dispatch(view, MotionEvent.ACTION_MOVE, 0, 120, 220, 1, 320, 420);
		// the first finger lifts and is placed again: it takes id 0, at the first index
		dispatch(view, MotionEvent.ACTION_POINTER_UP, 0, 120, 220, 1, 320, 420);
		dispatch(view, MotionEvent.ACTION_POINTER_DOWN, 0, 10, 20, 1, 320, 420);
		dispatch(view, MotionEvent.ACTION_POINTER_UP, 0, 10, 20, 1, 320, 420);
		dispatch(view, MotionEvent.ACTION_UP, 1, 320, 420); // the second finger lifts last
		dispatch(view, MotionEvent.ACTION_CANCEL, 0, 10, 20);
		frameDrawn.countDown();
		host.settle();
		// Engine ids are the pointer ids plus one; the cancel ends pointer 0 like a lift, with a
		// last argument of 0.
		assertEquals(Arrays.asList("TouchDown(S, 50, 100, 1, 1)", "TouchDown(S, 150, 200, 2, 2)",
				"TouchMoved(S, 60, 110, 1)", "TouchMoved(S, 160, 210, 2)", "TouchUp(S, 60, 110, 1, 2)",
				"TouchDown(S, 5, 10, 1, 2)", "TouchUp(S, 5, 10, 1, 2)", "TouchUp(S, 160, 210, 2, 0)",
				"TouchUp(S, 5, 10, 1, 0)"), host.lastEngineCalls(9));
	}

	@Test
	public void singleTouchBelowApiLevel5() throws Exception {
		PlayerHost host = new PlayerHost().surface(640, 960);
		GSPlayerView view = host.activity._view;
		// Level 4 makes the view hand touches to SingleTouchHandler, which reports id 1 whatever
		// the pointer id is.
		PlayerHost.atApiLevel(4, () -> {
			view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 200));
			view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 120, 220));
			view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 140, 240));
		});
		host.settle();
		assertEquals(Arrays.asList("TouchDown(S, 50, 100, 1, 1)", "TouchMoved(S, 60, 110, 1)", "TouchUp(S, 70, 120, 1, 0)"),
				host.lastEngineCalls(3));
	}

	@Test
	public void accelerometerAndRotationReachTheEngineAndRewards() throws Exception {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registered before the player starts, so its view finds an accelerometer to listen to.
		shadowOf(sensors).addSensor(accelerometer);
		PlayerHost host = new PlayerHost().surface(320, 480);
		host.activity.KiipInitialize("app-key", "app-secret");

		// a portrait device held upright; the view's two accelerometer listeners run in no set order
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, SensorManager.GRAVITY_EARTH, 0}).build());
		host.settle();
		// Each axis is divided by GRAVITY_EARTH and negated: y at full gravity gives -1, and 0
		// gives -0. The orientation the engine returns, 2, is passed on to Kiip.
		assertEquals(Set.of("Accelerated(S, -0, -1, -0)", "SetDeviceOrientation(S, 2, 1) = 2"), new HashSet<String>(host.lastEngineCalls(2)));
		assertEquals(2, Kiip.getInstance().orientation);

		// a native-landscape device turned on its side: the axes are turned to portrait
		GameState.isNativeOrientationPortrait = false;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{SensorManager.GRAVITY_EARTH, 0, 0}).build());
		host.settle();
		// On a landscape-native device the x reading is turned into portrait y, giving +1.
		// Afterwards the engine's result, 3, is read back both as GameState.gameOrientation and by
		// Kiip.
		assertEquals(Set.of("Accelerated(S, -0, 1, -0)", "SetDeviceOrientation(S, 3, 1) = 3"), new HashSet<String>(host.lastEngineCalls(2)));
		assertEquals(3, GameState.gameOrientation);
		assertEquals(3, Kiip.getInstance().orientation);
	}
}
