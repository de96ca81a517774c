/*
 * Runs a native game state through the GLSurfaceView callbacks. onSurfaceCreated sets up GL, loads
 * and resets the game unless resuming, then starts play. onSurfaceChanged fits a letterboxed or
 * pillarboxed viewport into the surface. onDrawFrame advances the state by the seconds elapsed
 * since the last frame. Pause and resume requests are only flagged in volatile fields and applied
 * on a later frame. View and game sizes are shared with touch handling through GameState's static
 * fields.
 */
package com.welbelia.common;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

	/**
	 * When true, onSurfaceCreated keeps the already loaded game instead of loading and resetting
	 * it.
	 */
	public boolean isResuming = false;
	/**
	 * Uptime in milliseconds of the previous frame. It is reset in onSurfaceCreated, so time spent
	 * loading is not counted in the first dt.
	 */
	private long lastUpdate;

	private final boolean _logFramerate = true;
	private final int _logFrameratePeriod = 30;
	/**
	 * Frames and seconds summed since the last frame-rate log; both return to zero after each log.
	 */
	private int _logFramerate_NumFrames = 0;
	private float _logFramerate_Time = 0f;
	private GL10 _gl;
	private String _project;
	/**
	 * Run at the end of every onSurfaceCreated, after Play.
	 */
	public Runnable trackPlayGame = null;
	private volatile boolean _requestPause = false;
	private volatile boolean _requestResume = false;

	/**
	 * Handle passed as the first argument to every GameState native call made here.
	 */
	protected long _S;

	/**
	 * The single-thread executor runs frame-rate logging off the GL thread, one message at a time.
	 * All renderers share it, so a recreated activity starts no further thread.
	 */
	private static final Executor _executor = Executors.newSingleThreadExecutor();

	public GameRenderer(long state) {
		_S = state;
	}

	private static String glErrorToString(int error) {
		String s;
		switch (error) {
		case GL10.GL_NO_ERROR:
			s = "no error";
			break;
		case GL10.GL_INVALID_ENUM:
			s = "invalid enum";
			break;
		case GL10.GL_INVALID_VALUE:
			s = "invalid value";
			break;
		case GL10.GL_INVALID_OPERATION:
			s = "invalid operation";
			break;
		case GL10.GL_STACK_OVERFLOW:
			s = "stack overflow";
			break;
		case GL10.GL_STACK_UNDERFLOW:
			s = "stack underflow";
			break;
		case GL10.GL_OUT_OF_MEMORY:
			s = "out of memory";
			break;
		default:
			s = "unknown error (" + error + ")";
			break;
		}
		return s;
	}

	/**
	 * glGetError returns one pending error flag per call. Errors are only logged, so execution
	 * continues after a failure.
	 */
	private void checkError(String func) {
		int error = _gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Log.e("Renderer", "OpenGL error: " + glErrorToString(error)
					+ " in function: " + func);
		}
	}

	protected void logFramerate(float fps) {
		Log.v("Renderer", "onDrawFrame: " + fps + "fps");
	}

	public void onDrawFrame(GL10 gl) {
		long lastTimeMillis = lastUpdate;
		lastUpdate = SystemClock.uptimeMillis();
		// For example, frames at 1000 ms and 1016 ms give dt = 0.016 seconds.
		float dt = (lastUpdate - lastTimeMillis) / 1000.0f;

		if (GameState.isPlaying) {
			_logFramerate_NumFrames++;
			_logFramerate_Time += dt;
			if (_logFramerate_NumFrames == _logFrameratePeriod) {
				// For example, 30 frames summed over 0.5 seconds log 60 fps.
				final float fps = _logFramerate_NumFrames / _logFramerate_Time;
				_executor.execute(new Runnable() {
					public void run() {
						logFramerate(fps);
					}
				});
				_logFramerate_NumFrames = 0;
				_logFramerate_Time = 0;
			}
		}

		if (GameState.hasInitialized) {

			// Pause wins if both flags are set, leaving the resume for the next frame. A frame
			// that handles either request skips Update.
			if (_requestPause) { // see comments in #requestPause
				_requestPause = false;
				GameState.Pause(_S);
			} else if (_requestResume) { // see comments in #requestResume
				_requestResume = false;
				GameState.Play(_S);
			} else {

				if (GameState.isPlaying) {
					GameState.Update(_S, dt);
				} else {
					// A paused game is still updated each frame, but with zero elapsed time.
					GameState.Update(_S, 0);
				}
			}
		}

	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		_gl = gl;

		GameState.viewX = 0;
		GameState.viewY = 0;
		GameState.viewWidth = width;
		GameState.viewHeight = height;

		if (GameState.maintainAspect()) {
			float surfaceAspectRatio = (float) width / (float) height;
			int[] gameDims = GameState.GetIntendedDisplaySize(_S);
			if (gameDims != null) {
				int gameWidth, gameHeight;
				// The intended size is turned to match the surface orientation. For example,
				// 480x320 on a 1080x1920 surface becomes 320 wide by 480 high.
				if (width > height) {
					gameWidth = Math.max(gameDims[0], gameDims[1]);
					gameHeight = Math.min(gameDims[0], gameDims[1]);
				} else {
					gameWidth = Math.min(gameDims[0], gameDims[1]);
					gameHeight = Math.max(gameDims[0], gameDims[1]);
				}

				float gameAspectRatio = (float) gameWidth / (float) gameHeight;

				// letterbox or pillarbox the viewport to keep the game's aspect ratio
				if (surfaceAspectRatio < gameAspectRatio) {
					// For example, a 1080x1920 surface (ratio 0.5625) with a 320x480 game (ratio
					// 0.667) gives targetHeight 1620 and viewY (1920 - 1620) / 2 = 150.
					int targetHeight = (int) (width / gameAspectRatio);
					GameState.viewX = 0;
					GameState.viewY = (height - targetHeight) / 2;
					GameState.viewWidth = width;
					GameState.viewHeight = targetHeight;
				} else {
					int targetWidth = (int) (height * gameAspectRatio);
					GameState.viewX = (width - targetWidth) / 2;
					GameState.viewY = 0;
					GameState.viewWidth = targetWidth;
					GameState.viewHeight = height;
				}

			}
		}

		_gl.glViewport(GameState.viewX, GameState.viewY, GameState.viewWidth,
				GameState.viewHeight);
		_gl.glMatrixMode(GL10.GL_PROJECTION);
		_gl.glLoadIdentity();
		// The projection spans the whole surface size even when the viewport is smaller, so the
		// full range is squeezed into the viewport. The top and bottom arguments put y = 0 at the
		// top.
		_gl.glOrthof(0, width, height, 0, 0, 1);
		_gl.glTranslatef(0.5f, 0.5f, 0);
		_gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		_gl = gl;

		_gl.glEnable(GL10.GL_TEXTURE_2D);
		_gl.glDisable(GL10.GL_CULL_FACE);

		_gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		_gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		_gl.glEnable(GL10.GL_BLEND);
		_gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		_gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
		_gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		_gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

		if (!isResuming) {
			GameState.LoadGame(_S, _project);
			GameState.Reset(_S);

			int[] dims = GameState.GetIntendedDisplaySize(_S);
			if (dims != null) {
				// The stored game size is always portrait, with the smaller dimension as width.
				GameState.gameWidth = Math.min(dims[0], dims[1]);
				GameState.gameHeight = Math.max(dims[0], dims[1]);
			}
		}

		GameState.isPlaying = true;
		GameState.hasInitialized = true;
		lastUpdate = SystemClock.uptimeMillis();
		GameState.Play(_S);
		if (trackPlayGame != null)
			trackPlayGame.run();
	}

	/**
	 * Must be set before onSurfaceCreated, which passes it to LoadGame.
	 */
	public void setGame(String filename) {
		_project = filename;
	}

	/**
	 * Needs _gl from an earlier surface callback. Returns the new texture name. It also turns on
	 * depth testing as a side effect.
	 */
	public int newTexture(Bitmap b, int width, int height) {
		checkError("Renderer.newTexture(Bitmap)");

		_gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		_gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		_gl.glEnable(GL10.GL_DEPTH_TEST);
		_gl.glEnable(GL10.GL_BLEND);
		checkError("Renderer.newTexture(Bitmap) [glEnable]");
		_gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		checkError("Renderer.newTexture(Bitmap) [glBlendFunc]");

		int[] textures = new int[1];
		_gl.glGenTextures(1, textures, 0);
		int texture = textures[0];
		_gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		checkError("Renderer.newTexture(Bitmap) [glBindTexture]");

		_gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_MODULATE);
		checkError("Renderer.newTexture(Bitmap) [glTexEnvf]");

		_gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		_gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);
		_gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		_gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		checkError("Renderer.newTexture(Bitmap) [glTexParameterx]");

		// If the bitmap differs from the requested size, an empty texture of that size is
		// allocated. The bitmap is then copied into its top-left corner.
		if (b.getHeight() == height && b.getWidth() == width) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
		} else {
			_gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(b), width,
					height, 0, GLUtils.getInternalFormat(b),
					GLUtils.getType(b), null); 
			checkError("Renderer.newTexture(Bitmap) [glTexImage2D]");

			int img_w = b.getWidth();
			int img_h = b.getHeight();
			
			// Four bytes per pixel covers the widest of the configs handled below.
			ByteBuffer buffer = ByteBuffer.allocate(img_w * img_h * 4);
			b.copyPixelsToBuffer(buffer);
			// copyPixelsToBuffer leaves the position at the end of the data
			buffer.rewind();
			
			Bitmap.Config bitmapConfig = b.getConfig();
			// unpack alignment depends on the pixel format and the row width
			if (bitmapConfig == Bitmap.Config.ARGB_8888) {
				_gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
			} else if (bitmapConfig == Bitmap.Config.ARGB_4444
					|| bitmapConfig == Bitmap.Config.RGB_565) {
				// Two-byte pixels: an even width gives rows that are a multiple of 4 bytes. A
				// width of 5 gives 10-byte rows, so alignment 2.
				_gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT,
						(img_w % 2 == 0) ? 4 : 2);
			} else {
				// Rows are treated as width bytes long, so the largest of 4, 2 or 1 that divides
				// the width is used.
				_gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT,
						(img_w % 4 == 0) ? 4 : ((img_w % 2 == 0) ? 2 : 1));
			}

			_gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, img_w, img_h,
					GLUtils.getInternalFormat(b), GLUtils.getType(b),
					buffer);

			checkError("Renderer.newTexture(Bitmap) [glTexSubImage2D]");
		}

		return texture;
	}

	public void requestPause() {
		/*
		 * The pause is only flagged here and carried out on the GL thread
		 * in onDrawFrame once the game has initialized.
		 */
		_requestPause = true;
	}

	/**
	 * Unlike requestPause, this pauses at once on the calling thread, and only if the game has
	 * initialized.
	 */
	public void onPause() {
		if (GameState.hasInitialized) {
			GameState.Pause(_S);
		}
	}

	public void requestResume() {
		/*
		 * The resume is only flagged here and carried out on the GL thread
		 * in onDrawFrame once the game has initialized.
		 */
		_requestResume = true;
	}

}
