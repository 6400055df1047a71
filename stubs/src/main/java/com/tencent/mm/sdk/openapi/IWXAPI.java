/*
 * Stand-in for the WeChat Android API (the phone's WeChat app cannot be had here): only what
 * the library calls. Not shipped in the library.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

	boolean registerApp(String appId);

	/**
	 * Turns WeChat's answer carried by the intent into a BaseResp for the handler; false when the
	 * intent carries none.
	 */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	boolean sendReq(BaseReq req);

	int getWXAppSupportAPI();
}
