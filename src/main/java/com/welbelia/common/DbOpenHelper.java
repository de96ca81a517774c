/*
 * Opens the app's SQLite file of saved game values and, on the first open only, creates its single
 * two-column table.
 */
package com.welbelia.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved values of the game, one row a key. The key is unique, so INSERT OR REPLACE replaces
 * a key's value.
 */
class DbOpenHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "savedValues.db";
	private static final int DATABASE_VERSION = 1;

	DbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A key may not be null, but a value may; both columns are TEXT, so numbers are stored as
		// strings.
		db.execSQL("CREATE TABLE savedValues (key TEXT UNIQUE NOT NULL, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
