// Stand-in for AppUpdater's LibraryPreferences (not served): the updater's settings in SharedPreferences.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.SharedPreferences;

public class LibraryPreferences {
	private static final String PREFS_NAME = "AppUpdater";
	private static final String KEY_APP_UPDATER_SHOW = "prefAppUpdaterShow";
	private static final String KEY_SUCCESSFUL_CHECKS = "prefSuccessfulChecks";

	private final SharedPreferences preferences;

	public LibraryPreferences(Context context) {
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Whether update checks may show anything; true until set otherwise. */
	public boolean getAppUpdaterShow() {
		return preferences.getBoolean(KEY_APP_UPDATER_SHOW, true);
	}

	public void setAppUpdaterShow(boolean show) {
		preferences.edit().putBoolean(KEY_APP_UPDATER_SHOW, show).commit();
	}

	public int getSuccessfulChecks() {
		return preferences.getInt(KEY_SUCCESSFUL_CHECKS, 0);
	}

	public void setSuccessfulChecks(int checks) {
		preferences.edit().putInt(KEY_SUCCESSFUL_CHECKS, checks).commit();
	}
}
