/*
 * Static string and int access to the app's default SharedPreferences; writes use apply, so they
 * are visible in memory at once and reach disk later.
 */
package com.lansaza.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class Prefs {

	private static SharedPreferences get(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static String getString(Context c, String key, String defValue) {
		return get(c).getString(key, defValue);
	}

	/**
	 * A key stored as a string must not be read here: SharedPreferences throws ClassCastException
	 * when the stored type differs.
	 */
	public static int getInt(Context c, String key, int defValue) {
		return get(c).getInt(key, defValue);
	}

	public static void put(Context c, String key, String value) {
		get(c).edit().putString(key, value).apply();
	}

	public static void put(Context c, String key, int value) {
		get(c).edit().putInt(key, value).apply();
	}
}
