// Stand-in for LocalizationActivity's LanguageSetting (not served): the chosen language, kept in SharedPreferences.
package com.akexorcist.localizationactivity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public final class LanguageSetting {
	private static final String PREFERENCE_LANGUAGE = "pref_language";
	private static final String KEY_LANGUAGE = "key_language";

	private static String defaultLanguage = Locale.ENGLISH.getLanguage();

	private LanguageSetting() { }

	/** The language used while none has been chosen. */
	public static void setDefaultLanguage(String language) {
		defaultLanguage = language;
	}

	public static String getDefaultLanguage() {
		return defaultLanguage;
	}

	public static void setLanguage(Context context, String language) {
		preferences(context).edit().putString(KEY_LANGUAGE, language).commit();
	}

	/** The chosen language code, or the default one when none has been chosen. */
	public static String getLanguage(Context context) {
		return preferences(context).getString(KEY_LANGUAGE, defaultLanguage);
	}

	public static Locale getLocale(Context context) {
		return new Locale(getLanguage(context));
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_LANGUAGE, Context.MODE_PRIVATE);
	}
}
