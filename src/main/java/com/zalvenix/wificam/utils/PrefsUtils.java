/*
 * Thin wrappers over one private SharedPreferences file. A read of a missing key returns an empty
 * string, and a write commits synchronously, so the value is stored when saveString returns.
 */
package com.zalvenix.wificam.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
	private static final String CONFIG_FILENAME = "app_save_Data";

	public static String getSavedString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void saveString(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG_FILENAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.commit();
	}

}
