/*
 * Reads and writes string and int values in the private DAWM_DATA preferences file through one
 * shared instance.
 */
package com.melvetro.huangqiu.dawm.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharePreferences操作
 * 
 */
public final class PrefsManager {

	private static PrefsManager instance = null;

	private SharedPreferences preferences = null;

	public static PrefsManager getInstance(Context context) {
		// The instance is created with the first caller's context and then reused, so contexts
		// passed in later calls are ignored.
		if (instance == null) {
			instance = new PrefsManager(context);
		}
		return instance;
	}

	private PrefsManager(Context context) {
		preferences = context.getSharedPreferences("DAWM_DATA",
				Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes to disk synchronously before it returns.
		editor.commit();
	}


	public int getInt(String key) {
		// A missing key reads as 100.
		return preferences.getInt(key, 100);
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
}
