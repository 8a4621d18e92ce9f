// Stand-in for the Kakao SDK (a sign-in service not reachable here): told when a logout is done.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {
	public abstract void onCompleteLogout();
}
