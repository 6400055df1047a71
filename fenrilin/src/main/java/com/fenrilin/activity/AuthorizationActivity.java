package com.fenrilin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrilin.core.TokenInfo;
import com.fenrilin.platform.Platform;
import com.fenrilin.platform.PlatformFactory;
import com.fenrilin.utils.BSUtils;

/**
 * 授权: shows the platform's sign-in page ("url"), and when the page goes to the platform's
 * callback URL, keeps the token and the user, says how it went and closes.
 */
public class AuthorizationActivity extends Activity {

	private Platform platform;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BSUtils.getResourseIdByName(this, "layout", "bshare_browser"));
		Bundle extras = getIntent().getExtras();
		platform = PlatformFactory.getPlatform(this, extras.getParcelable("platform"));
		WebView browser = findViewById(BSUtils.getResourseIdByName(this, "id", "bshare_web"));
		browser.getSettings().setJavaScriptEnabled(true);
		browser.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url != null && url.startsWith(platform.getCallbackUrl())) {
					view.stopLoading();
					authorize(Uri.parse(url));
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
		browser.loadUrl(extras.getString("url"));
	}

	/**
	 * The token and user lookups run off the UI thread; the toast and finish run back on it.
	 */
	private void authorize(final Uri uri) {
		new Thread(new Runnable() {
			public void run() {
				TokenInfo tokenInfo = platform.retrieveTokenInfo(AuthorizationActivity.this, uri);
				if (tokenInfo != null) {
					platform.retrieveUserInfo(AuthorizationActivity.this, tokenInfo);
				}
				final String message = getString(BSUtils.getResourseIdByName(AuthorizationActivity.this, "string",
						tokenInfo != null ? "bshare_toast_authorization_success" : "bshare_toast_authorization_failed"));
				runOnUiThread(new Runnable() {
					public void run() {
						BSUtils.showNotificationToast(message, AuthorizationActivity.this);
						finish();
					}
				});
			}
		}).start();
	}
}
