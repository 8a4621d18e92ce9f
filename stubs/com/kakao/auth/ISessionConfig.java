// Stand-in for the Kakao SDK (a sign-in service not reachable here): the session settings the app supplies.
package com.kakao.auth;

public interface ISessionConfig {
	AuthType[] getAuthTypes();

	boolean isUsingWebviewTimer();

	boolean isSecureMode();

	ApprovalType getApprovalType();

	boolean isSaveFormData();
}
