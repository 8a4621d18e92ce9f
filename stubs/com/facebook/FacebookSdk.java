// Stand-in for the Facebook SDK (a sign-in service not reachable here): keeps the application context for the other stand-ins.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context applicationContext;

	private FacebookSdk() {}

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static synchronized Context getApplicationContext() {
		return applicationContext;
	}

	/** The account the stand-in signs in: the system property standin.facebook.account, "fbuser1" by default. */
	public static String getAccountSetting() {
		return System.getProperty("standin.facebook.account", "fbuser1");
	}
}
