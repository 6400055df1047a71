/*
 * A checked exception for sharing failures. Each of its four constructors passes the message
 * and/or cause straight to Exception and adds no fields.
 */
package com.fenrilin.exception;

public class BSShareError extends Exception {

	private static final long serialVersionUID = -5194772296473440605L;

	public BSShareError() {
		super();
	}

	public BSShareError(String detailMessage) {
		super(detailMessage);
	}

	public BSShareError(Throwable throwable) {
		super(throwable);
	}

	public BSShareError(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
