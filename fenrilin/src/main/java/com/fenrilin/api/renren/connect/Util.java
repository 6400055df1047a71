package com.fenrilin.api.renren.connect;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public final class Util {

	private Util() {
	}

	/**
	 * Clears the WebView cookies that Renren's sign-in page left.
	 */
	public static void clearCookies(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}
}
