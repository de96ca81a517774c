/*
 * An OpenGL surface that feeds device input to the native game state. Touches go to a single- or
 * multi-touch handler chosen by platform level, and accelerometer readings and coarse orientation
 * changes are forwarded only while a game is playing. Sensor callbacks arrive off the GL thread,
 * so each update is wrapped in a Runnable and queued onto the render thread. Listening starts in
 * the constructor and in onResume and stops in onPause; GSPlayerActivity calls onPause and
 * onResume from its own lifecycle.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;

import java.util.List;

public class GSPlayerView extends GLSurfaceView 
{ 
	private final SensorManager _sensorManager; 
	private Sensor _accelerometer; 

	long _S = 0;
	
	public GSPlayerView(Context context, long state) {
		super(context);
		_S = state;
		// Requests an 8-bit RGBA configuration with no depth or stencil buffer, on a translucent
		// surface so the alpha channel is kept.
		setEGLConfigChooser(8,8,8, 8, 0,0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);	
		Configuration config = context.getResources().getConfiguration();       
		int nativeOrientation = config.orientation;
		Activity a = (Activity)context;
		Display d = a.getWindowManager().getDefaultDisplay();
		int screenOrientation = d.getOrientation();
		// Works out the device's natural orientation: if the configuration and the rotation
		// disagree (portrait at 90 or 270 degrees, or landscape at 0 or 180), the natural
		// orientation is landscape. For example, a tablet held landscape at rotation 0 sets the
		// flag to false.
		if ((nativeOrientation == Configuration.ORIENTATION_PORTRAIT && (screenOrientation == Surface.ROTATION_90 ||screenOrientation == Surface.ROTATION_270)) || 
			(nativeOrientation == Configuration.ORIENTATION_LANDSCAPE && (screenOrientation == Surface.ROTATION_0 || screenOrientation == Surface.ROTATION_180))) {
			GameState.isNativeOrientationPortrait = false;
		} else {
			GameState.isNativeOrientationPortrait = true;
		}
		
		_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		startListening();
	} 
	
	private void startListening() {
		// The first accelerometer found is kept; on a device without one, only the orientation
		// listener runs.
		if (_accelerometer==null) {
			List<Sensor> sensors = _sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size()>0) {
				_accelerometer = sensors.get(0);
			}
		}
		if (_accelerometer!=null) {
			_sensorManager.registerListener(_accelerometerListener, 
					_accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		_orientationListener.enable();
	}
	
	private void stopListening() {
		if (_accelerometer!=null) {
			_sensorManager.unregisterListener(_accelerometerListener, _accelerometer);
		}
		_orientationListener.disable();
	}
	
	public void onPause() {
		super.onPause();
		stopListening();
	}
	
	public void onResume() {
		super.onResume();
		startListening();
	}
	
	private final OrientationEventListener _orientationListener = 
			new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) { 
		// Starts at -1 so that the first known angle during play always queues an update.
		private int _currentOrientation = -1;
		@Override
		public void onOrientationChanged(int angle) {
			if (GameState.isPlaying) {
				if (angle != ORIENTATION_UNKNOWN) {
					int shift = 90;
					final int o;
					if (!GameState.isNativeOrientationPortrait) {
						// On landscape-natural devices the angle is turned back 90 degrees, so 30
						// becomes 300, and the same ranges apply to both kinds of device.
						angle = (angle-shift+360)%360;
					}
					// map the rotation angle to one of four device orientations
					if (angle >= 315 || angle < 45) {
						// The quadrants centred on 0, 90, 180 and 270 degrees give 2, 1, 3 and 0;
						// for example, an angle of 100 gives 1.
						o = 2;
					} else if (angle >= 45 && angle < 135) {
						o = 1;
					} else if (angle >= 135 && angle < 225) {
						o = 3;
					} else {
						o = 0;
					}
					// Only a change of quadrant reaches the engine. The orientation the engine
					// returns is stored in GameState.gameOrientation and passed to the activity's
					// orientation hook.
					if (o != _currentOrientation) {
						_currentOrientation = o;
						queueEvent(new Runnable() {
							@Override
							public void run() {
								GameState.gameOrientation = GameState.SetDeviceOrientation(_S, o, 1);
								GSPlayerActivity activity = (GSPlayerActivity)getContext();
								if (activity != null) {
									activity.KiipSetOrientation(GameState.gameOrientation);
								}
							}
						});
					}
				}
			}
		}
	};
	
	private final SensorEventListener _accelerometerListener = new SensorEventListener() { 
	    public void onAccuracyChanged(Sensor sensor, int accuracy) { } 
	    public void onSensorChanged(SensorEvent event) { 
			if (GameState.isPlaying) {
				// Readings are divided by standard gravity and negated, so a device lying face up
				// and still gives about -1 on z.
				final float x = (-event.values[0] / SensorManager.GRAVITY_EARTH);
				final float y = (-event.values[1] / SensorManager.GRAVITY_EARTH);
				final float z = (-event.values[2] / SensorManager.GRAVITY_EARTH);
				// event handling needs to be queued on render thread
				queueEvent(new Runnable() { 
					public void run() {
						// On landscape-natural devices the axes are rotated a quarter turn,
						// passing y as x and -x as y.
						if (GameState.isNativeOrientationPortrait) {
							GameState.Accelerated(_S, x, y, z);
						} else {
							GameState.Accelerated(_S, y, -x, z);
						}
						} });			
			}		
	    } 
	}; 

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (Build.VERSION.SDK_INT < 5) {
			SingleTouchHandler.HandleEvent(this, event);
		}
		else {
			MultiTouchHandler.HandleEvent(this, event);
		}
		// Returning true consumes the event, so the view keeps receiving the rest of each gesture.
		return true;
	}
}
