// Stand-in for the Naver login SDK (a sign-in service not reachable here): the login state.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
	NEED_INIT,
	NEED_LOGIN,
	OK
}
