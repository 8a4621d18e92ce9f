// Stand-in for the Facebook SDK (a sign-in service not reachable here): how login is shown.
package com.facebook.login;

public enum LoginBehavior {
	NATIVE_WITH_FALLBACK
}
