/*
 * Hosts the game engine on an OpenGL view. onCreate picks the asset source from the launch intent,
 * creates a native state handle through GameState, loads engine32.luo into it, and then hands the
 * game project name to the renderer. The handle _S is shared with the view and renderer and is
 * destroyed in onDestroy. The other public methods expose asset bytes, textures built from images
 * or text, music, a SQLite key-value store, a loading spinner, URL opening and a keyboard prompt
 * whose result comes back as an engine event. Tracking and plugin calls go to empty protected
 * hooks that subclasses may override.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbelia.common.plugins.KeyboardInputActivity;

import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class GSPlayerActivity extends Activity 
{
	/**
	 * Native state handle returned by GameState.NewState. It is zero until onCreate and is passed
	 * to the GameState calls, the view and the renderer.
	 */
	protected long _S = 0;
	/**
	 * Request code used by showKeyboard and matched in onActivityResult.
	 */
	private static final int __KEYBOARD_ACTIVITY = 1;
	
	private DbOpenHelper _dbHelper;
	protected GSPlayerView _view;
	protected GameRenderer _renderer;
	protected ProgressBar _loadingIndicator;
	
	private final static String __APP_INSTALL = "firstLaunch";
	private final static String __APP_LAUNCH = "appLaunch";
	private final static String __APP_PLAY = "playGame";
	private final static String __APP_STOP = "appStop";
	
	private static boolean __ENABLE_TRACE = false;
	
	private AssetManager _assetManager;
	/**
	 * Defaults to true; onCreate overwrites it from the useAssetManager intent extra before any
	 * asset is read.
	 */
	private boolean _useAssetManagerForGames = true;
	protected AssetHelper _assetHelper;
	protected Handler _handler;
	
	private MediaPlayer _mp;
	private String _currentMusic;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The install event is tracked only once: after the first launch the flag is stored in
        // private preferences, so later launches track only the launch event.
        boolean isInstallTracked = prefs.getBoolean(__APP_INSTALL, false);
        if (!isInstallTracked)
        {
        	trackAppInfo(__APP_INSTALL);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean(__APP_INSTALL, true);
        	editor.commit();
        }
        
        trackAppInfo(__APP_LAUNCH);
        
        // The window feature must be requested before any content is set, and content is set later
        // in setUpView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        String game = intent.getStringExtra("game");
        if (game == null)
        	game = "game.gameproj";
        _useAssetManagerForGames = intent.getBooleanExtra("useAssetManager", true);

        if (__ENABLE_TRACE) { Debug.startMethodTracing("GSPlayerActivity"); }
        _assetManager = getAssets();
        // Levels below 5 get the base AssetHelper; later levels get a subclass built with the same
        // arguments.
        if (Build.VERSION.SDK_INT < 5) {
        	_assetHelper = new AssetHelper(this, _assetManager, _useAssetManagerForGames);      	
        }
        else {
        	_assetHelper = new EclairAssetHelper(this, _assetManager, _useAssetManagerForGames);
        }
        
        // GameState gets this activity and a fresh state before setUpView runs, because the view
        // and the renderer both take _S in their constructors.
        GameState.object = this;
        GameState.isPlaying = false;
        _S = GameState.NewState();
        
        setUpView();
        _mp = new MediaPlayer();
        _dbHelper = new DbOpenHelper(this); 
        // engine32.luo always comes from the asset manager (see AssetHelper.getAssetStream). Its
        // bytes and length go to GameState.Init together with the app's private files directory,
        // ending in a slash.
        byte[] bytes = _assetHelper.getAssetBytes("engine32.luo");
        String storagePath = getFilesDir().getPath() + "/";
        GameState.Init(_S, bytes, bytes.length, storagePath);
        
        // The renderer holds this Runnable; running it tracks the play event through trackAppInfo.
        _renderer.trackPlayGame = new Runnable ()
        {
        	@Override
			public void run()
        	{
				trackAppInfo(__APP_PLAY);
			}
        };
        
        _renderer.setGame(game); 

    }

	protected void setUpView() {
		// The GL surface fills the content, and a full-screen RelativeLayout holding a hidden,
		// indeterminate ProgressBar is layered over it. The Handler is created here on the main
		// thread, so runnables posted to it later run there.
		_view = new GSPlayerView(this, _S);
        _renderer = new GameRenderer(_S);
        _view.setRenderer(_renderer);
        setContentView(_view);
        RelativeLayout liLayout = new RelativeLayout(this);
		_loadingIndicator = new ProgressBar(this);
		_loadingIndicator.setIndeterminate(true);
		_loadingIndicator.setVisibility(View.GONE);
		liLayout.addView(_loadingIndicator);

		addContentView(liLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		_handler = new Handler();
	}
	
	private RelativeLayout.LayoutParams getLoadingIndicatorParams()
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the spinner in a corner chosen by the game orientation: 0 is bottom-left, 1
		// top-right, 2 bottom-right and 3 top-left. Any other value adds no rules, leaving the
		// spinner at the top-left.
		switch (GameState.gameOrientation) {
		case 0:
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			break;
		
		case 1:
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			break;
		case 2:
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			break;
		case 3:
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			break;
		}
		return params;
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        if (__ENABLE_TRACE) { Debug.stopMethodTracing(); }
        // The renderer pause is posted to the Handler rather than called directly, so it runs
        // after onPause returns. Music is paused, not stopped, so playMusic can resume it.
        _handler.post(new Runnable() { public void run(){_renderer.onPause();}});
        _view.onPause();
        if (_mp.isPlaying()) { _mp.pause(); }
    }
     
    @Override
    protected void onResume() {
    	// The renderer is told whether a game was playing before it is asked to resume.
    	_renderer.isResuming = GameState.isPlaying;
    	_renderer.requestResume();
    	_view.onResume();
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// The plugin hook runs first, then the native state is destroyed, and only after that are
    	// the player and database released.
    	KiipOnDestroy();
    	GameState.DestroyState(_S);
    	_mp.release();
    	_dbHelper.close();
    	super.onDestroy();
    }
    
    @Override
    protected void onStart() {
    	KiipOnStart();
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	KiipOnStop();
    	super.onStop();
    	if (__ENABLE_TRACE) 
    	{
    		Debug.stopMethodTracing(); 
    	}
    	trackAppInfo(__APP_STOP);
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
	}

    // Asset Access
	public long getAssetLength(String filename) {
		return _assetHelper.getAssetLength(filename);
	}
	public byte[] getAssetBytes(String filename) {
		return _assetHelper.getAssetBytes(filename);
	}
	// Rounds up to the next power of two
	private static int powerOf2(int i) {
        // Subtracting one first keeps exact powers unchanged, and the shifts copy the highest set
        // bit into every lower bit. For example, 100 becomes 99 (binary 1100011), then 127, and
        // adding one gives 128; 64 becomes 63 and returns as 64; 0 becomes -1, stays all ones, and
        // returns 0.
        i--;
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        return i + 1;
	}
	public int[] loadAssetBitmapAsTexture(String filename)
	{
		Bitmap b = _assetHelper.getAssetBitmap(filename);
		int texture = 0;
		int width = 0;
		int height = 0;
		int potWidth = 0;
		int potHeight = 0;
		// The result is always {texture, width, height, potWidth, potHeight}; a failed decode
		// returns all zeros.
		if (b == null) {
			Log.w("GSPlayerActivity", "loadAssetBitmapAsTexture: invalid image " + filename);
		} else {
			width = b.getWidth();
			height = b.getHeight();
			if (height < 0 || width < 0) {
				Log.w("GSPlayerActivity", "loadAssetBitmapAsTexture: invalid image " + filename);
				width = 0;
				height = 0;
			} else {
				// The texture is rounded up to powers of two, so a 300x100 image gets a 512x128
				// texture. Both the image size and the texture size are returned.
				potWidth = powerOf2(width);
				potHeight = powerOf2(height);
				int internalFormat = GLUtils.getInternalFormat(b);
				// Bitmaps in a format GLUtils reports as alpha, RGB or RGBA are uploaded directly.
				// Others go through an ARGB_8888 copy that is recycled after upload.
				switch (internalFormat) {
				case GL10.GL_ALPHA:
				case GL10.GL_RGB:
				case GL10.GL_RGBA:
					texture = _renderer.newTexture(b, potWidth, potHeight);
					break;
				default:
					Bitmap converted = b.copy(Bitmap.Config.ARGB_8888, false);
					texture = _renderer.newTexture(converted, potWidth, potHeight);
					converted.recycle();
					break;
				}
				b.recycle();  // now that the bitmap is on the GPU, lose it from memory
			}
		}
		return new int[]{texture, width, height, potWidth, potHeight};
	}

	public int[] loadStringAsTexture(String s, String fontName, float fontSize, int alignment, boolean constrainPixels, float widthPixels, float heightPixels)
	{
		// Alignment 0 maps to left and 2 to right; any other value centres the text.
		Layout.Alignment a = Layout.Alignment.ALIGN_CENTER;
		if (alignment == 0) { // = LeftAlignment
			a = Layout.Alignment.ALIGN_NORMAL;
		}
		else if (alignment == 2) { // = RightAlignment
			a = Layout.Alignment.ALIGN_OPPOSITE;
		}
		TextPaint p = new TextPaint();
		// Font names map to one of three families through fixed name lists; any name not listed
		// falls back to sans.
		String family = "sans";
		if ("American Typewriter".equals(fontName) || "Courier New".equals(fontName)) {
			family = "mono";
		}
		else if ("Baskerville".equals(fontName) || "Cochin".equals(fontName) || "Georgia".equals(fontName) || "Times New Roman".equals(fontName)) {
			family = "serif";
		}
		p.setTypeface(Typeface.create(family, Typeface.NORMAL));
		// Text is rendered at double scale: the font size and the constrained box are doubled
		// here, and the returned sizes are halved again. The cast applies before doubling, so a
		// widthPixels of 100.7 gives a layout 200 pixels wide.
		p.setTextSize(2.0f * fontSize);
		p.setColor(Color.WHITE);
		Rect r = new Rect();
		CharSequence text = s.subSequence(0, s.length());
		int bmpWidth = 0;
		int bmpHeight = 0;
		StaticLayout staticLayout;
		if (constrainPixels) {
			staticLayout = new StaticLayout(text, p, (int)widthPixels*2, a, 1.0f, 0.0f, false);
			bmpWidth = (int)widthPixels*2;
			bmpHeight = (int)heightPixels*2;
		} else {
			// Unconstrained text is laid out at its desired width, and the bitmap takes the
			// layout's own width and height.
			p.getTextBounds(s, 0, s.length(), r);
			staticLayout = new StaticLayout(text, p, (int)Layout.getDesiredWidth(text, p), a, 1.0f, 0.0f, false);
			bmpWidth = staticLayout.getWidth();
			bmpHeight = staticLayout.getHeight();
		}
		// ARGB_4444 holds the white glyphs and their alpha in half the memory of ARGB_8888. The
		// bitmap is drawn once and recycled after upload.
		Bitmap b = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_4444);
		Canvas c = new Canvas(b);
		staticLayout.draw(c);
		int width = powerOf2(bmpWidth);
		int height = powerOf2(bmpHeight);
		int texture = _renderer.newTexture(b, width, height);
		b.recycle();
		// All five values come back halved, and integer division drops odd halves; for example, a
		// 201-pixel bitmap with a 256-pixel texture returns 100 and 128.
		return new int[]{texture, bmpWidth/2, bmpHeight/2, width/2, height/2};
	}

    
	public float getTimeInSeconds() {
		// Uptime since boot, converted from milliseconds to seconds; it does not count deep sleep.
		return ((float)SystemClock.uptimeMillis() / 1000.0f);
	}

	public void playMusic(String filename, boolean loop) 
	{
		// If a track is loaded and the name is empty, null or the same as the current one, the
		// player simply starts again from where it was paused. stopMusic clears the name, so a
		// stopped player never reaches this branch.
		if (_currentMusic != null && (filename == null || filename.length() == 0 || _currentMusic.equals(filename))) {
			_mp.start();
			return;
		}
			
		if (filename == null || filename.length() == 0) {
			return; // if no filename is specified, but nothing is playing, take no action
		}		
		
		// The name is cleared before the reset so the resume branch above cannot pick up a player
		// that failed to load.
		_currentMusic = null;
		try {
			_mp.reset();
			// Asset-manager games open the descriptor directly, while others get one spanning the
			// whole external file. Each descriptor is closed right after setDataSource. If no
			// descriptor is available, the method returns with the player reset.
			if (_useAssetManagerForGames) {
				AssetFileDescriptor afd = _assetManager.openFd(filename);
				if (afd != null) {
					try {
						_mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						afd.close();
					}
				} else {
					return;
				}
			} else {
				AssetFileDescriptor afd = _assetHelper.getAssetFd(filename);
				if (afd != null) {
					try {
						_mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} finally {
						afd.close();
					}
				} else {
					return;
				}
			}

			// prepare loads the file synchronously on the calling thread before looping is set and
			// playback starts.
			_mp.prepare();
			_mp.setLooping(loop);
			_mp.start();
			// Recorded only after start succeeds. Failures are logged and leave no name, as the
			// player was reset.
			_currentMusic = filename;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void pauseMusic()
	{
		// _currentMusic is kept, so a later playMusic with an empty name or the same name resumes
		// playback.
		_mp.pause();
	}
	
	public void stopMusic() 
	{
		// Clearing the name makes the next playMusic reset the player and load the file again.
		_mp.stop();
		_currentMusic = null;
	}
	
	public boolean isMusicPlaying()
	{
		return _mp.isPlaying();
	}
	
	public void setMusicVolume(float volume) 
	{
		_mp.setVolume(volume, volume);
	}
	
	public void dbClose() 
	{
		_dbHelper.close();
	}
	
	public void dbStoreValueForKey(String value, String key) 
	{
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
        // The key and value are bound as parameters, so quotes inside them need no escaping.
        db.execSQL("INSERT OR REPLACE INTO savedValues (key, value) VALUES (?, ?)", new Object[]{key, value});
	}

	public String dbLoadValueForKey(String key) 
	{
		String value = null;
		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT value from savedValues WHERE key=?", new String[]{key});
        // A missing key returns null; only the first matching row is read.
        if (c.moveToFirst()) {
        	value = c.getString(0);
        }
        c.close();
        return value;
	}

	public void showLoadingIndicator() {
		
		// The layout params are recomputed on every show so the spinner follows the current game
		// orientation. Posting to the Handler makes the view changes run on the main thread.
		if (_loadingIndicator!=null)
		{
			_handler.post(new Runnable() {
				public void run() {
						_loadingIndicator.setLayoutParams(getLoadingIndicatorParams());
						_loadingIndicator.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	public void hideLoadingIndicator() {
		if (_loadingIndicator!=null)
		{
			_handler.post(new Runnable() {
				public void run() {
						_loadingIndicator.setVisibility(View.GONE);
					}
			});
		}
	}

	public void openUrl(String url, boolean external) 
	{
		// The URL goes to whichever app handles ACTION_VIEW for it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	public void showKeyboard(String prompt, String initialValue, boolean numpad) {
		// The prompt, initial text and numpad flag travel as extras, and the result arrives in
		// onActivityResult under __KEYBOARD_ACTIVITY.
		Intent keyboardIntent = new Intent(this, KeyboardInputActivity.class);
		keyboardIntent.putExtra("prompt", prompt);
		keyboardIntent.putExtra("initialValue", initialValue);
		keyboardIntent.putExtra("numpad", numpad);
		startActivityForResult(keyboardIntent, __KEYBOARD_ACTIVITY);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case __KEYBOARD_ACTIVITY:
			// An OK result sends keyboardInputEntered with the textValue extra. Any other result
			// sends keyboardInputCancelled with an empty string. Both are sent as one-element
			// arrays.
			if (resultCode == RESULT_OK) {
				String[] params = new String[1];
				params[0] = data.getStringExtra("textValue");
				GameState.RaiseExternalEvent(_S, "keyboardInputEntered", params, 1);
			} else {
				String[] params = new String[1];
				params[0] = "";
				GameState.RaiseExternalEvent(_S, "keyboardInputCancelled", params, 1);
			}
		}
	}
	
	// START plugin stubs
	protected void trackAppInfo(String eventAction) { }
	/**
	 * These hooks do nothing here. The lifecycle methods above call the start, stop, destroy and
	 * tracking hooks, and GSPlayerView calls the orientation hook.
	 */
	protected void trackEvent(String eventCategory, String eventAction, String eventLabel, int value) { }
	protected void KiipOnStart() { }
	protected void KiipOnStop() { }
	protected void KiipOnDestroy() { }
	protected void KiipSetDevelopment() { }
	protected void KiipSetOrientation(int gameOrientation) { }
	protected void KiipInitialize(String appKey, String secret) { }
	protected void KiipUnlockAchievement(String achievementID) { }
	protected void KiipPostScore(double score, String leaderboardID) { }
	// END plugin stubs
}
