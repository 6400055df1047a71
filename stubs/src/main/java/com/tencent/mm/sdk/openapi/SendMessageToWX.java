/*
 * Stand-in for the WeChat Android API (the phone's WeChat app cannot be had here): only what
 * the library calls. Not shipped in the library.
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
