/*
 * Stand-in for the WeChat Android API (the phone's WeChat app cannot be had here): only what
 * the library calls. Not shipped in the library.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * The WeChat app on the phone, reduced to what a run can watch: the app ids registered with it,
 * its API version, and the last request it was sent.
 */
public final class WXAPIFactory {

	/** The installed WeChat's API version. */
	public static int installedVersion = 0x21020001;

	private static final Set<String> registered = new HashSet<String>();
	private static BaseReq lastRequest;

	private WXAPIFactory() {
	}

	public static synchronized boolean isRegistered(String appId) {
		return registered.contains(appId);
	}

	public static synchronized BaseReq lastRequest() {
		return lastRequest;
	}

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {

			public boolean registerApp(String id) {
				if (id == null || !id.equals(appId)) {
					return false;
				}
				synchronized (WXAPIFactory.class) {
					registered.add(id);
				}
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(BaseResp.EXTRA_ERR_CODE)) {
					return false;
				}
				handler.onResp(new BaseResp(intent));
				return true;
			}

			/** WeChat takes requests only from an app registered with it. */
			public boolean sendReq(BaseReq req) {
				synchronized (WXAPIFactory.class) {
					if (!registered.contains(appId)) {
						return false;
					}
					lastRequest = req;
					return true;
				}
			}

			public int getWXAppSupportAPI() {
				return installedVersion;
			}
		};
	}
}
