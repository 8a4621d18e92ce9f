// Stand-in for TheFinestArtist's AndroidBaseUtils (not served): static reads and writes of the default SharedPreferences file.
package com.thefinestartist.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.thefinestartist.Base;

/**
 * Every value lives in one file named after this class. Writes are committed at once. A boxed
 * Integer or Boolean argument unboxes to the int or boolean overload, so it reads back with get.
 */
public class PreferencesUtil {
	private static final String DEFAULT_NAME = PreferencesUtil.class.getCanonicalName();

	protected PreferencesUtil() { }

	public static String getDefaultName() {
		return DEFAULT_NAME;
	}

	private static SharedPreferences prefs() {
		return Base.getContext().getSharedPreferences(DEFAULT_NAME, Context.MODE_PRIVATE);
	}

	public static void put(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static void put(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	public static void put(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static void put(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public static String get(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public static boolean get(String key, boolean defValue) {
		return prefs().getBoolean(key, defValue);
	}

	public static int get(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public static long get(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public static void remove(String key) {
		prefs().edit().remove(key).commit();
	}
}
