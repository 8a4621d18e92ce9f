// Stand-in for the Kakao SDK (a sign-in service not reachable here): takes the app's adapter and makes the current session.
package com.kakao.auth;

public final class KakaoSDK {
	private KakaoSDK() {}

	public static void init(KakaoAdapter kakaoAdapter) {
		Session.initialize(kakaoAdapter);
	}
}
