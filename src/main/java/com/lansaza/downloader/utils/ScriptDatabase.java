/*
 * Stores browser scripts in one SQLite table and returns, for a URL, the scripts of active rows
 * whose include pattern matches it, in cursor order. Each pattern is turned into a regular
 * expression on every call, so nothing is cached between calls.
 */
package com.lansaza.downloader.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * User scripts for the browser. Each one runs on the pages its include pattern matches, where "*"
 * stands for any text.
 */
public class ScriptDatabase extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "scripts";
	public static final String TABLE_SCRIPTS = "scripts";
	public static final String FIELD_INCLUDE = "include_pattern";
	public static final String FIELD_SCRIPT = "script";
	public static final String FIELD_ACTIVE = "active";
	private static final int DATABASE_VERSION = 1;

	public ScriptDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade reuse this statement without touching an existing table;
		// new rows are active by default.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCRIPTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FIELD_INCLUDE + " TEXT, " + FIELD_SCRIPT + " TEXT, " + FIELD_ACTIVE + " INTEGER DEFAULT 1)");
	}

	/**
	 * Makes the table when it is missing and keeps the scripts it already has.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	public List<String> getActive(String url) {
		List<String> scripts = new ArrayList<>();
		// The string "1" compares equal to the integer column through SQLite's type affinity, so
		// only rows with active 1 are read.
		Cursor c = getReadableDatabase().query(TABLE_SCRIPTS, new String[]{FIELD_INCLUDE, FIELD_SCRIPT},
				FIELD_ACTIVE + " = ?", new String[]{"1"}, null, null, null);
		try {
			while (c.moveToNext()) {
				if (matches(c.getString(0), url)) {
					scripts.add(c.getString(1));
				}
			}
		} finally {
			c.close();
		}
		return scripts;
	}

	private static boolean matches(String include, String url) {
		StringBuilder regex = new StringBuilder();
		for (String part : include.split("\\*", -1)) {
			if (regex.length() > 0) {
				regex.append(".*");
			}
			regex.append(Pattern.quote(part));
		}
		// String.matches needs the whole URL to match, not just a part of it; a null URL matches
		// nothing.
		return url != null && url.matches(regex.toString());
	}
}
