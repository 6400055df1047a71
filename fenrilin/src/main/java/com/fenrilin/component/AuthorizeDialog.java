/*
 * Browser dialog that watches for the platform's callback URL. When a page starts loading there,
 * it trades the callback for a token on a new thread, stores the token on the platform, triggers a
 * single share and closes.
 */
package com.fenrilin.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.platform.Platform;

public class AuthorizeDialog extends BrowserDialog {

	public AuthorizeDialog(Context context, Platform platform) {
		super(context, platform);
	}

	public AuthorizeDialog(Context context, Platform impl, boolean autoShare) {
		super(context, impl, autoShare);
	}

	@Override
    protected boolean onPageStart(WebView view, String url, Bitmap favicon) {

        // A prefix match on the callback URL. Returning true makes the WebViewClient stop loading,
        // so the callback page itself is never rendered.
        if (!TextUtils.isEmpty(url) && url.startsWith(getPlatform().getCallbackUrl())) {
        	progressBar.setVisibility(View.VISIBLE);
            final Uri uri = Uri.parse(url);
            // The token and user lookups go through the platform and may block, so they run off
            // the UI thread.
            new Thread(new Runnable() {
            	
            	public void run() {
                	TokenInfo tokenInfo = getPlatform().retrieveTokenInfo(getContext(), uri);
                	if (tokenInfo != null) {
                    	UserInfo userInfo = getPlatform().retrieveUserInfo(getContext(), tokenInfo);
                    	System.out.println(userInfo);
                	}
                	// Without a token nothing is stored or shared, but the dialog still closes.
                	if (tokenInfo != null) {
                		getPlatform().setAccessTokenAndSecret(
                                tokenInfo.getToken(), tokenInfo.getTokenSecret(), tokenInfo.getExpiredTime());
                		share();
                	}
                	progressBar.setVisibility(View.INVISIBLE);
                	dismiss();
            	}
            }).start();
            return true;
        }
        
        return false;
	}
	
}
