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

@RunWith(RobolectricTestRunner.class)
public class GSPlayerViewTest
{
	private static final int SECOND_POINTER = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

	/** A touch with pointer ids 0, 1, ... at the given x, y pairs. */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void multiTouchReachesTheEngineInGameCoordinates() throws Exception {
		PlayerHost host = new PlayerHost().surface(640, 960); // a 320x480 game at half the size
		GSPlayerView view = host.activity._view;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | SECOND_POINTER, 100, 200, 300, 400));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 220, 320, 420));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | SECOND_POINTER, 120, 220, 320, 420));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 120, 220));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10, 20));
		host.settle();
		assertEquals(Arrays.asList("TouchDown(S, 50, 100, 1, 1)", "TouchDown(S, 150, 200, 2, 2)",
				"TouchMoved(S, 60, 110, 1)", "TouchMoved(S, 160, 210, 2)", "TouchUp(S, 160, 210, 2, 2)",
				"TouchUp(S, 60, 110, 1, 0)", "TouchUp(S, 5, 10, 1, 0)"), host.lastEngineCalls(7));
	}

	@Test
	public void singleTouchBelowApiLevel5() throws Exception {
		PlayerHost host = new PlayerHost().surface(640, 960);
		GSPlayerView view = host.activity._view;
		PlayerHost.atApiLevel(4, () -> {
			view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
			view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 220));
			view.onTouchEvent(touch(MotionEvent.ACTION_UP, 140, 240));
		});
		host.settle();
		assertEquals(Arrays.asList("TouchDown(S, 50, 100, 1, 1)", "TouchMoved(S, 60, 110, 1)", "TouchUp(S, 70, 120, 1, 0)"),
				host.lastEngineCalls(3));
	}

	@Test
	public void accelerometerAndRotationReachTheEngineAndRewards() throws Exception {
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		PlayerHost host = new PlayerHost().surface(320, 480);
		host.activity.KiipInitialize("app-key", "app-secret");

		// a portrait device held upright; the view's two accelerometer listeners run in no set order
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, SensorManager.GRAVITY_EARTH, 0}).build());
		host.settle();
		assertEquals(Set.of("Accelerated(S, -0, -1, -0)", "SetDeviceOrientation(S, 2, 1) = 2"), new HashSet<String>(host.lastEngineCalls(2)));
		assertEquals(2, Kiip.getInstance().orientation);

		// a native-landscape device turned on its side: the axes are turned to portrait
		GameState.isNativeOrientationPortrait = false;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{SensorManager.GRAVITY_EARTH, 0, 0}).build());
		host.settle();
		assertEquals(Set.of("Accelerated(S, -0, 1, -0)", "SetDeviceOrientation(S, 3, 1) = 3"), new HashSet<String>(host.lastEngineCalls(2)));
		assertEquals(3, GameState.gameOrientation);
		assertEquals(3, Kiip.getInstance().orientation);
	}
}
