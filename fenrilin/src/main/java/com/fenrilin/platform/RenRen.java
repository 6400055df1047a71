/*
 * Configures the shared OAuth 2 flow with this provider's key, secret, preset token and endpoints,
 * and keeps the token's lifetime in AccessTokenManager. When a non-empty token is stored, the base
 * class writes it to preferences and then calls saveExpiredTime, which passes the token and its
 * expiry to the manager. setAccessTokenAndSecret(Context) reads the manager first.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.text.TextUtils;

import com.fenrilin.api.renren.connect.AccessTokenManager;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

/**
 * Renren over OAuth 2; its session (token and expiry) lives in AccessTokenManager.
 */
public class RenRen extends OAuth2Platform {

	private static final long serialVersionUID = 8169580315364829390L;

	public RenRen(Context context) {
		super(context, Config.instance().getRenrenAppkey(), Config.instance().getRenrenAppSecret(),
				Config.instance().getRenrenAccessToken(), "http://api.renren.com/oauth/authorize",
				"http://api.renren.com/oauth/token", "http://api.renren.com/v2/user/login/get",
				"http://api.renren.com/v2/status/put");
	}

	/**
	 * The session's token while it lasts, else the token stored under the platform's keys.
	 */
	@Override
	public void setAccessTokenAndSecret(Context ctx) {
		accessToken = new AccessTokenManager(ctx).getAccessToken();
		// A null or empty token from the manager falls back to the "_access_token" preference that
		// the base class writes.
		if (TextUtils.isEmpty(accessToken)) {
			super.setAccessTokenAndSecret(ctx);
		}
	}

	@Override
	protected void saveExpiredTime(Context context, String expiredTime) {
		// The base class has already set accessToken, so the manager gets the new token. An empty
		// expiry becomes 0; "3600" becomes 3600L, and non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		new AccessTokenManager(context).updateAccessToken(accessToken,
				TextUtils.isEmpty(expiredTime) ? 0 : Long.parseLong(expiredTime));
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.RENREN;
	}
}
