// Stand-in for the Kakao SDK (a sign-in service not reachable here): its error type.
package com.kakao.util.exception;

public class KakaoException extends RuntimeException {
	public enum ErrorType {
		CANCELED_OPERATION,
		AUTHORIZATION_FAILED
	}

	private final ErrorType errorType;

	public KakaoException(ErrorType errorType, String message) {
		super(message);
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public boolean isCancledOperation() {
		return errorType == ErrorType.CANCELED_OPERATION;
	}
}
