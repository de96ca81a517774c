/*
 * Resolves the file name against getExternalFilesDir(null); the file itself is neither created nor
 * checked.
 */
package com.welbelia.common;

import android.content.Context;

import java.io.File;

/**
 * Builds the path of a game file on external storage from API level 8: the app's own external
 * files directory.
 */
final class FroyoExternalFileHelper
{
	static File getFile(Context context, String filename) {
		return new File(context.getExternalFilesDir(null), filename);
	}
}
