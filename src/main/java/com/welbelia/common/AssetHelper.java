/*
 * Opens named game files either through the APK's asset manager or from a file on external
 * storage, and turns them into streams, byte arrays, file descriptors, bitmaps, bitmap bounds or
 * drawables. A flag fixed at construction picks the source: getAssetStream applies it for every
 * stream-based reader, and getAssetFd applies it separately for descriptors. getExternalFile maps
 * a name to a File only while storage is mounted, using a helper chosen by platform level. Readers
 * report failure as null, or -1 for the length, instead of throwing, and the stream readers close
 * their stream before returning.
 */
package com.welbelia.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetHelper 
{
	protected Context _context = null;
	protected AssetManager _assetManager = null;
	/**
	 * When true, reads go through the asset manager; when false, they go to external storage
	 * files. The two-argument constructor sets it to true.
	 */
	protected boolean _useAssetManagerForGames = false;
	public AssetHelper(Context context, AssetManager assetManager, boolean useAssetManagerForGames) {
		_context = context;
		_assetManager = assetManager;
		_useAssetManagerForGames = useAssetManagerForGames;
	}
	public AssetHelper(Context context, AssetManager assetManager) {
		this(context, assetManager, true);
	}
	protected InputStream getAssetStream(String filename) {
		InputStream is = null;
		// The name engine32.luo is always read from the asset manager, even when games come from
		// external storage. An open failure is only printed, so callers just see null.
		if (_useAssetManagerForGames || "engine32.luo".equals(filename)) {
			try {
			    is = _assetManager.open(filename);
			} catch (IOException e) {
			    e.printStackTrace();
			}
		} else {
			// Unmounted storage or a missing file gives null rather than an exception.
			File f = getExternalFile(filename);
			if (f != null && f.exists()) {
				try {
					is = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					Log.e("AssetHelper", "FileNotFoundException for "+filename);
					e.printStackTrace();
				}
			}
		}
		return is;
	}
	public FileOutputStream getFileOutputStream(String filename) {
		FileOutputStream fos = null;
		File f = getExternalFile(filename);
		if (f != null) {
			// Missing parent folders are created first so that opening a new path for writing can
			// succeed. If the open still fails, the result is null.
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			try {
				fos = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return fos;
	}
	public File getExternalFile(String filename) {
		File f = null;
		String state = Environment.getExternalStorageState();
	    // Both mounted states yield a File; the platform level only decides which helper builds
	    // it.
	    if ( Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
	        // We can at least read the media
	    	if (Build.VERSION.SDK_INT < 8) {
	    		f = ExternalFileHelper.getFile(_context, filename);
	    	}
	    	else {
	    		f = FroyoExternalFileHelper.getFile(_context, filename);
	    	}
	    }
	    else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	f = null;
	    }
	    return f;
	}
	/**
	 * The caller reads the file from the start offset for the length, and closes the descriptor.
	 */
	public AssetFileDescriptor getAssetFd(String filename) {
		if (_useAssetManagerForGames) {
			try {
				AssetFileDescriptor afd = _assetManager.openFd(filename);
				if (afd != null) {
					return afd;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			final File file = getExternalFile(filename);
			if (file != null && file.exists()) {
				try {
					// An external file is wrapped as a descriptor spanning the whole file (offset
					// 0, length file.length()), so callers handle both sources the same way.
					return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	public long getAssetLength(String filename) {
		long length = -1;
		try {
			InputStream is = getAssetStream(filename);
			if (is != null) {
				// The length is the count the stream reports as available. It stays -1 when the
				// stream cannot be opened or queried.
				length = is.available();
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}
	public byte[] getAssetBytes(String filename) {
		byte[] bytes = null;
		InputStream is = null;
		try {
			is = getAssetStream(filename);
			if (is != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Copies in chunks of at most 16384 bytes until read returns -1; for example, a
				// 40000-byte file can arrive as 16384, 16384 and 7232 bytes.
				byte[] buf = new byte[16384];
			    int n;
			    while (true) {
			        n = is.read(buf, 0, buf.length);
			        if (n == -1) {
			            break;
			        }
			        baos.write(buf, 0, n);
			    }
			    baos.flush();
			    bytes = baos.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				close(is);
			}
		}
		return bytes;
	}
	public Bitmap getAssetBitmap(String filename) {
		Bitmap bitmap = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inScaled off, the pixels keep the file's size instead of being scaled for screen
		// density, so the bitmap's width and height match the image.
		o.inScaled = false;
		InputStream is = getAssetStream(filename);
		if (is != null) {
			bitmap = BitmapFactory.decodeStream(is, null, o);
			close(is);
		}
		return bitmap;
	}
	public Rect getAssetBitmapSize(String filename) {
		Rect r = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the header is decoded: outWidth and outHeight are filled without allocating pixels,
		// and the Rect is built at origin 0,0.
		o.inJustDecodeBounds = true;
		InputStream is = getAssetStream(filename);
		if (is != null) {
			BitmapFactory.decodeStream(is, null, o);
			close(is);
			r = new Rect(0, 0, o.outWidth, o.outHeight);
		}
		return r;
	}
	public BitmapDrawable getAssetDrawable(String filename) {
		BitmapDrawable bd = null;
		InputStream is = getAssetStream(filename);
		if (is != null) {
			bd = new BitmapDrawable(is);
			close(is);
		}
		return bd;
	}
	private static void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
