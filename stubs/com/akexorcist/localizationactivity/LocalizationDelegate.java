// Stand-in for LocalizationActivity's LocalizationDelegate (not served): applies the chosen language to an activity.
package com.akexorcist.localizationactivity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocalizationDelegate {
	private final Activity activity;
	// The language the activity's resources were set to; null before onCreate.
	private String appliedLanguage;

	public LocalizationDelegate(Activity activity) {
		this.activity = activity;
	}

	public void setDefaultLanguage(String language) {
		LanguageSetting.setDefaultLanguage(language);
	}

	public String getLanguage() {
		return LanguageSetting.getLanguage(activity);
	}

	/**
	 * Stores the language and applies it to this activity and the application at once. Views
	 * already inflated keep their text: the caller starts its screens anew, and any other
	 * LocalizationActivity that comes back to the front recreates itself (see onResume).
	 */
	public void setLanguage(String language) {
		if (language == null) {
			return;
		}
		LanguageSetting.setLanguage(activity, language);
		applyLanguage();
	}

	/** Call before the activity's super.onCreate, so the layout is inflated in the language. */
	public void onCreate() {
		applyLanguage();
	}

	/** Recreates the activity when the language changed since it was set up. */
	public void onResume() {
		if (appliedLanguage != null && !appliedLanguage.equals(getLanguage())) {
			activity.recreate();
		}
	}

	private void applyLanguage() {
		String language = getLanguage();
		Locale locale = new Locale(language);
		updateResources(activity.getResources(), locale);
		Context application = activity.getApplicationContext();
		if (application != null && application.getResources() != activity.getResources()) {
			updateResources(application.getResources(), locale);
		}
		appliedLanguage = language;
	}

	@SuppressWarnings("deprecation")
	private static void updateResources(Resources resources, Locale locale) {
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}
}
