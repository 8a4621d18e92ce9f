// Stand-in for the Kakao SDK (a sign-in service not reachable here): whether the KakaoTalk app is installed.
package com.kakao.util.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class TalkProtocol {
	private TalkProtocol() {}

	public static boolean existCapriLoginActivityInTalk(Context context, boolean projectLogin) {
		try {
			context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
