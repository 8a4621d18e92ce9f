// Stand-in for the IGAWorks ad/analytics SDK (a service not reachable here): keeps the user facts in memory and sends nothing.
package com.igaworks;

import android.app.Activity;
import android.content.Context;

public final class IgawCommon {
	private static boolean inSession;
	private static String userId;
	private static int age;
	private static int gender;
	private static String referralUrl;

	private IgawCommon() {}

	public static synchronized void startApplication(Activity activity) {
		inSession = false;
	}

	public static synchronized void startSession(Activity activity) {
		inSession = true;
	}

	public static synchronized void endSession() {
		inSession = false;
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void setAge(int value) {
		age = value;
	}

	public static synchronized void setGender(int value) {
		gender = value;
	}

	public static synchronized void setReferralUrl(Context context, String url) {
		referralUrl = url;
	}
}
