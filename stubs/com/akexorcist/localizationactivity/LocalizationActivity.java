// Stand-in for the LocalizationActivity library (not served): an AppCompatActivity shown in the language chosen in LanguageSetting.
package com.akexorcist.localizationactivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class LocalizationActivity extends AppCompatActivity {
	private final LocalizationDelegate localizationDelegate = new LocalizationDelegate(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		localizationDelegate.onCreate();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		localizationDelegate.onResume();
	}

	/** The language used while none has been chosen; call before super.onCreate. */
	public final void setDefaultLanguage(String language) {
		localizationDelegate.setDefaultLanguage(language);
	}

	public final String getLanguage() {
		return localizationDelegate.getLanguage();
	}
}
