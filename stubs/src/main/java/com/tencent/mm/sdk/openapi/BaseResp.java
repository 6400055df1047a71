/*
 * Stand-in for the WeChat Android API (the phone's WeChat app cannot be had here): only what
 * the library calls. Not shipped in the library.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/**
 * WeChat's answer to a request, as it arrives in an intent under the EXTRA_ keys.
 */
public class BaseResp {

	public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	public static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
	public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	public int errCode;
	public String errStr;
	public String transaction;

	public static final class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_AUTH_DENIED = -4;
	}

	BaseResp(Intent intent) {
		errCode = intent.getIntExtra(EXTRA_ERR_CODE, ErrCode.ERR_OK);
		errStr = intent.getStringExtra(EXTRA_ERR_STR);
		transaction = intent.getStringExtra(EXTRA_TRANSACTION);
	}
}
