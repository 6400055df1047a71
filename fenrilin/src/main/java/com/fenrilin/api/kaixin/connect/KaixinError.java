package com.fenrilin.api.kaixin.connect;

/**
 * An error answer from Kaixin: its code, message and the request it was for.
 */
public class KaixinError {

	private int errorCode;

	private String errorMessage;

	private String request;

	public KaixinError(int errorCode, String errorMessage, String request) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.request = request;
	}

	public int getErrorCode() {
		return errorCode;
	}

	@Override
	public String toString() {
		return "KaixinError [errorCode=" + errorCode + ", errorMessage=" + errorMessage + ", request=" + request + "]";
	}
}
