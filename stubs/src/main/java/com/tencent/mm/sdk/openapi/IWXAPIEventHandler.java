/*
 * Stand-in for the WeChat Android API (the phone's WeChat app cannot be had here): only what
 * the library calls. Not shipped in the library.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {

	void onResp(BaseResp resp);
}
