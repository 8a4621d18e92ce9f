// Stand-in for the Kakao SDK (a sign-in service not reachable here): the app's approval type.
package com.kakao.auth;

public enum ApprovalType {
	INDIVIDUAL
}
