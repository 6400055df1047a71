/*
 * A checked exception for invalid share parameters. It only forwards the message and cause to
 * Exception. It does not extend BSShareError, so catching one of the two does not catch the other.
 */
package com.fenrilin.exception;

/**
 * 分享参数异常
 *
 */
public class InvalidShareParamsException extends Exception {

	private static final long serialVersionUID = -4281052455185327140L;

	public InvalidShareParamsException() {
	}

	public InvalidShareParamsException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidShareParamsException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidShareParamsException(Throwable throwable) {
		super(throwable);
	}

}
