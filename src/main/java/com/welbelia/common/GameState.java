package com.welbelia.common;

/**
 * Shared view and game geometry plus the JNI entry points of the engine. openal is loaded before
 * gsengine.
 */
public class GameState {
		
	static{
		System.loadLibrary("openal");
		System.loadLibrary("gsengine");
	}
	
	/**
	 * Determines whether or not the game is being played.
	 */
	public static boolean isPlaying = false;
	
	/**
	 * Determines whether or not the game has been initialized.
	 */	
	public static boolean hasInitialized = false;
	
	/**
	* Indicates whether the game should use landscape or portrait layout
	*/
	public static boolean isNativeOrientationPortrait = true;
	
	/**
	* Specifies the offset of the OpenGL viewport
	*/
	public static int viewX = 0;
	public static int viewY = 0;
	
	/**
	* Specifies the width and height of the viewport.
	*/
	public static int viewWidth = 0;
	public static int viewHeight = 0;

	/**
	* Specifies the intended width and height of the game.
	*/
	public static int gameWidth = 0;
	public static int gameHeight = 0;
	
	/**
	* Indicates whether the aspect ratio of game should be maintained
	*/
	public static boolean maintainAspect() {
		// Always true, so onSurfaceChanged always letterboxes or pillarboxes.
		return true;
	}
	
	/**
	* Returns the game x-coordinate based on a view x-coordinate
	*/
	public static float getGameX(float viewX) {
		// Removes the viewport offset, then scales to game units. With viewX 40, viewWidth 1200
		// and gameWidth 320, x 640 maps to 160. Before the surface is sized viewWidth is 0, and
		// the float division yields Infinity or NaN.
		return (viewX - GameState.viewX) * ((float)gameWidth / (float)GameState.viewWidth);
	}
	
	/**
	* Returns the game y-coordinate based on a view y-coordinate
	*/
	public static float getGameY(float viewY) {
		return (viewY - GameState.viewY) * ((float)gameHeight / (float)GameState.viewHeight);
	}
	
	public static Object object = null;

    public static int gameOrientation = 0;
    
	/**
	 * Every method taking _S expects the handle returned by NewState, until DestroyState.
	 */
	public static native long NewState();	
	public static native void Init(long _S, byte[] data, long dataSize, String appBundlePath);
	public static native void LoadGame(long _S, String filename);
	public static native void RaiseExternalEvent(long _S, String eventName, String[] args, int count);
	public static native int[] GetIntendedDisplaySize(long _S);	
	public static native long TotalBytesUsed(long _S);	
	public static native long ImageBytesUsed();
	public static native long SoundBytesUsed();	
	public static native void DestroyState(long _S);
	
	public static native void Reset(long _S);
	public static native void Play(long _S);
	public static native void Stop(long _S);
	public static native void Accelerated(long _S, float x, float y, float z);
	public static native void KeyDown(long _S, String key);
	public static native void KeyUp(long _S, String key);
	public static native void TouchDown(long _S, float x, float y, int id, int touchCount);
	public static native void TouchUp(long _S, float x, float y, int id, int touchCount);
	public static native void TouchMoved(long _S, float x, float y, int id);
	public static native void Pause(long _S);
	public static native void Update(long _S, float dt);
	
	public static native void ImageAllocated(int width, int height);
	public static native int SetDeviceOrientation(long _S, int orientation, int previous_orientation);
	public static native void SetShouldChangeToScene(long _S, String sceneFile);
}
