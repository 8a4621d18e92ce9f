// Stand-in for AppUpdater's AppUpdaterError (not served): why a check gave no answer.
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
	/** The installed version could not be read. */
	UPDATE_VARIES_BY_DEVICE
}
