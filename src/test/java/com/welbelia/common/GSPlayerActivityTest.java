/*
 * Tests the activity's engine-facing services, each on a fresh PlayerHost. The services are:
 * reading game files from the assets or external storage, texture upload through PlayerHost's
 * recording GL10, music through Robolectric's MediaPlayer, the saved-values table, the loading
 * indicator, the URL and keyboard intents, and the clock. Only the texture tests size a surface,
 * which hands the renderer that GL10.
 */
package com.welbelia.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbelia.common.plugins.KeyboardInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;

/** The services that the engine calls on the activity through GameState.object. */
@RunWith(RobolectricTestRunner.class)
public class GSPlayerActivityTest
{
	@Test
	public void gameFilesFromTheAssets() throws Exception {
		GSPlayerActivity player = new PlayerHost().activity;
		byte[] engine = player.getAssetBytes("engine32.luo");
		assertTrue(new String(engine).startsWith("engine32"));
		assertEquals(engine.length, player.getAssetLength("engine32.luo"));
		// A missing file gives null bytes and length -1 rather than throwing.
		assertNull(player.getAssetBytes("missing.gameproj"));
		assertEquals(-1, player.getAssetLength("missing.gameproj"));
		// The size comes back as a Rect at the origin, 300x200.
		assertEquals(new Rect(0, 0, 300, 200), player._assetHelper.getAssetBitmapSize("image.png"));
		assertEquals(300, player._assetHelper.getAssetDrawable("image.png").getBitmap().getWidth());
		AssetFileDescriptor music = player._assetHelper.getAssetFd("music.ogg");
		// The descriptor's stream yields the same bytes as getAssetBytes, so it covers the whole
		// asset.
		assertArrayEquals(player.getAssetBytes("music.ogg"), music.createInputStream().readAllBytes());
	}

	@Test
	public void gameFilesAndMusicFromExternalStorage() throws Exception {
		// With external storage mounted and useAssetManager false, game files are read from and
		// written to the app's external files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlayerHost.playAnyMusic();
		GSPlayerActivity player = new PlayerHost(new Intent().putExtra("useAssetManager", false)).activity;
		OutputStream out = player._assetHelper.getFileOutputStream("saves/slot1.dat");
		out.write("level 3".getBytes());
		out.close();
		assertTrue(new File(player.getExternalFilesDir(null), "saves/slot1.dat").exists());
		assertArrayEquals("level 3".getBytes(), player.getAssetBytes("saves/slot1.dat"));
		assertEquals(7, player.getAssetLength("saves/slot1.dat"));
		assertNull(player.getAssetBytes("image.png")); // only in the assets
		assertNotNull(player.getAssetBytes(new String("engine32.luo"))); // a name built at run time, as the engine does

		out = player._assetHelper.getFileOutputStream("shot.png");
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Counts the process's open descriptors under /proc/self/fd before 20 rounds of five
		// reads; one descriptor left open per round would add at least 20 and fail the check.
		int openFiles = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			player.getAssetLength("saves/slot1.dat");
			player.getAssetBytes("saves/slot1.dat");
			player._assetHelper.getAssetBitmap("shot.png");
			player._assetHelper.getAssetBitmapSize("shot.png");
			player._assetHelper.getAssetDrawable("shot.png");
		}
		assertTrue("files are closed after reading", new File("/proc/self/fd").list().length < openFiles + 20);

		// An empty file is enough, because playAnyMusic makes MediaPlayer accept any source.
		player._assetHelper.getFileOutputStream("music/theme.ogg").close();
		player.playMusic("music/theme.ogg", false);
		assertTrue(player.isMusicPlaying());

		// below API level 8 the files lie in the app's folder under Android/data
		PlayerHost.atApiLevel(7, () -> assertEquals(
				new File(Environment.getExternalStorageDirectory(), "Android/data/com.welbelia.player/files/saves/slot1.dat"),
				player._assetHelper.getExternalFile("saves/slot1.dat")));
	}

	@Test
	public void imageTexturesArePaddedToPowersOfTwo() {
		PlayerHost host = new PlayerHost().surface(320, 480);
		// The array holds the texture name, the image width and height, then the texture width and
		// height. 300 and 200 round up to the powers of two 512 and 256, and the image is copied
		// in with glTexSubImage2D. Name 1 is the first that PlayerHost's glGenTextures hands out.
		assertArrayEquals(new int[]{1, 300, 200, 512, 256}, host.activity.loadAssetBitmapAsTexture("image.png"));
		assertTrue(host.glCalls.contains("glTexSubImage2D"));
		// A file that does not decode as an image gives five zeros.
		assertArrayEquals(new int[5], host.activity.loadAssetBitmapAsTexture("engine32.luo"));
	}

	@Test
	public void textTextures() {
		PlayerHost host = new PlayerHost().surface(320, 480);
		// drawn at twice the size into a 200x80 box, a 256x128 texture
		assertArrayEquals(new int[]{1, 100, 40, 128, 64}, host.activity.loadStringAsTexture("Score: 10", "Georgia", 12, 2, true, 100, 40));
		// With a zero box the size follows the text: a larger font gives a larger width and
		// height.
		int[] small = host.activity.loadStringAsTexture("Score: 10", "Courier New", 12, 0, false, 0, 0);
		int[] large = host.activity.loadStringAsTexture("Score: 10", "Courier New", 24, 1, false, 0, 0);
		assertTrue(small[1] > 0 && large[1] > small[1] && large[2] > small[2]);
	}

	@Test
	public void music() {
		PlayerHost.playAnyMusic();
		GSPlayerActivity player = new PlayerHost().activity;
		// The player's own MediaPlayer, read by reflection; the same object is checked after each
		// playMusic, so a new track reuses it.
		MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "_mp");
		player.playMusic("music.ogg", true);
		assertTrue(player.isMusicPlaying());
		assertTrue(mediaPlayer.isLooping());
		player.pauseMusic();
		assertFalse(player.isMusicPlaying());
		player.playMusic("", false); // resumes
		assertTrue(player.isMusicPlaying());
		player.setMusicVolume(0.5f);
		assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0);
		player.stopMusic();
		player.playMusic("", false); // nothing to resume
		assertFalse(player.isMusicPlaying());
		// Looping is set afresh for each new track.
		player.playMusic("music.ogg", false);
		assertTrue(player.isMusicPlaying());
		assertFalse(mediaPlayer.isLooping());
	}

	@Test
	public void savedValues() {
		GSPlayerActivity player = new PlayerHost().activity;
		player.dbStoreValueForKey("3", "level");
		// The second store replaces the first, because key is UNIQUE and rows go in with INSERT OR
		// REPLACE; an unknown key gives null.
		player.dbStoreValueForKey("4", "level");
		assertEquals("4", player.dbLoadValueForKey("level"));
		assertNull(player.dbLoadValueForKey("unknown"));
		player.dbClose();
		// After dbClose, loading still works and the value is still there.
		assertEquals("4", player.dbLoadValueForKey("level"));
	}

	@Test
	public void loadingIndicatorInTheCornerOfTheGameOrientation() {
		GSPlayerActivity player = new PlayerHost().activity;
		GameState.gameOrientation = 1;
		player.showLoadingIndicator();
		// Showing is posted to the UI thread, so the looper must run before the view changes.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, player._loadingIndicator.getVisibility());
		int[] rules = ((RelativeLayout.LayoutParams)player._loadingIndicator.getLayoutParams()).getRules();
		// For orientation 1 the indicator sits at the top right, with no left or bottom rule.
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT] | rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		player.hideLoadingIndicator();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, player._loadingIndicator.getVisibility());
	}

	@Test
	public void openUrl() {
		GSPlayerActivity player = new PlayerHost().activity;
		player.openUrl("https://example.com/more", true);
		Intent started = shadowOf(player).getNextStartedActivity();
		// The link opens through an ACTION_VIEW intent that carries the URL as its data.
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/more"), started.getData());
	}

	@Test
	public void keyboardInputEnteredAndCancelledReachTheEngine() {
		PlayerHost host = new PlayerHost();
		host.activity.showKeyboard("How many?", "3", true);
		Intent request = shadowOf(host.activity).getNextStartedActivity();
		// The test plays the keyboard's part. It builds KeyboardInputActivity from the started
		// intent, presses OK, and hands the result back through receiveResult, which reaches the
		// player's onActivityResult.
		KeyboardInputActivity keyboard = Robolectric.buildActivity(KeyboardInputActivity.class, request).setup().get();
		assertEquals("How many?", ((TextView)keyboard.findViewById(R.id.textView1)).getText().toString());
		EditText value = (EditText)keyboard.findViewById(R.id.editText1);
		assertEquals("3", value.getText().toString());
		// A numpad flag of true makes the field number-only.
		assertEquals(InputType.TYPE_CLASS_NUMBER, value.getInputType());
		value.setText("42");
		keyboard.findViewById(R.id.button1).performClick();
		assertTrue(keyboard.isFinishing());
		shadowOf(host.activity).receiveResult(request, shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());

		host.activity.showKeyboard("Name?", "", false);
		request = shadowOf(host.activity).getNextStartedActivity();
		keyboard = Robolectric.buildActivity(KeyboardInputActivity.class, request).setup().get();
		// Back sets no result, so the player sees a cancel with no data, and the engine gets
		// keyboardInputCancelled with an empty string.
		keyboard.onBackPressed();
		shadowOf(host.activity).receiveResult(request, shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());

		assertTrue(host.engineCalls().contains("RaiseExternalEvent(S, keyboardInputEntered, [\"42\"], 1)"));
		assertTrue(host.engineCalls().contains("RaiseExternalEvent(S, keyboardInputCancelled, [\"\"], 1)"));
	}

	@Test
	public void timeInSeconds() {
		GSPlayerActivity player = new PlayerHost().activity;
		float start = player.getTimeInSeconds();
		SystemClock.sleep(1500);
		// Robolectric's SystemClock.sleep advances the clock it reports by exactly 1500 ms, so the
		// difference is 1.5 up to float rounding.
		assertEquals(1.5f, player.getTimeInSeconds() - start, 0.001f);
	}
}
