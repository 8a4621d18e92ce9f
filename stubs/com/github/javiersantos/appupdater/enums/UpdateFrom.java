// Stand-in for AppUpdater's UpdateFrom (not served): where the app would look for a newer version.
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
	GOOGLE_PLAY
}
