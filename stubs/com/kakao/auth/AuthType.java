// Stand-in for the Kakao SDK (a sign-in service not reachable here): the kinds of Kakao login.
package com.kakao.auth;

public enum AuthType {
	KAKAO_TALK(0),
	KAKAO_STORY(1),
	KAKAO_ACCOUNT(2),
	KAKAO_TALK_EXCLUDE_NATIVE_LOGIN(3),
	KAKAO_LOGIN_ALL(4);

	private final int number;

	AuthType(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public static AuthType valueOf(int number) {
		for (AuthType type : values()) {
			if (type.number == number) {
				return type;
			}
		}
		return null;
	}
}
