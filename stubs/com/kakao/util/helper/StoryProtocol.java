// Stand-in for the Kakao SDK (a sign-in service not reachable here): whether the KakaoStory app is installed.
package com.kakao.util.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class StoryProtocol {
	private StoryProtocol() {}

	public static boolean existCapriLoginActivityInStory(Context context, boolean projectLogin) {
		try {
			context.getPackageManager().getPackageInfo("com.kakao.story", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
