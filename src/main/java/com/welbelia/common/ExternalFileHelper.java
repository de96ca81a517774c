/*
 * Joins the external storage root, Android/data/<package>/files and the file name into one path,
 * without touching the disk.
 */
package com.welbelia.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Builds the path of a game file on external storage below API level 8, where
 * Context.getExternalFilesDir does not exist: the app's folder under Android/data.
 */
final class ExternalFileHelper
{
	static File getFile(Context context, String filename) {
		// For package com.welbelia.player this gives
		// <root>/Android/data/com.welbelia.player/files.
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/files");
		return new File(dir, filename);
	}
}
