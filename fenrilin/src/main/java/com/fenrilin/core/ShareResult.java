package com.fenrilin.core;

/**
 * 分享结果: whether the share succeeded, and what the platform answered (a message, a response
 * or an error object).
 */
public class ShareResult {

	private boolean success;

	private Object result;

	public ShareResult(boolean success, Object result) {
		this.success = success;
		this.result = result;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "ShareResult [success=" + success + ", result=" + result + "]";
	}
}
