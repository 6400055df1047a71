/*
 * Runs the shared OAuth 2 flow for this provider. Config's Sina callback replaces the inherited
 * one, so the authorize link and the token request's redirect_uri both carry it. The expiry string
 * from the token answer is written to preferences next to the token.
 */
package com.fenrilin.platform;

import android.content.Context;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

/**
 * Sina weibo over OAuth 2; it signs in through Config's Sina callback URL and keeps the token's
 * expiry under "&lt;platformId&gt;_expired_in".
 */
public class SinaO2 extends OAuth2Platform {

	private static final long serialVersionUID = -1858336797722563409L;

	public SinaO2(Context context) {
		super(context, Config.instance().getSinaAppkey(), Config.instance().getSinaAppSecret(),
				Config.instance().getSinaAccessToken(), "http://api.weibo.com/oauth2/authorize",
				"http://api.weibo.com/oauth2/access_token", "http://api.weibo.com/2/users/show.json",
				"http://api.weibo.com/2/statuses/upload.json");
	}

	@Override
	public String getCallbackUrl() {
		return Config.instance().getSinaCallbackUrl();
	}

	@Override
	protected void saveExpiredTime(Context context, String expiredTime) {
		// Runs only after a non-empty token has been saved. The raw string is stored as given,
		// null included, and commit() writes it before returning.
		BSUtils.getSharedPreference(context).edit()
				.putString(getPlatformType().getPlatformId() + "_expired_in", expiredTime).commit();
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.SINAMINIBLOG;
	}
}
