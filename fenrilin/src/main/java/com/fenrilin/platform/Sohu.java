/*
 * Supplies only Config's Sohu credentials, the four endpoints and the platform type. Sign-in,
 * token exchange, user lookup and posting all run in OAuth2Platform, and because the expiry hook
 * stays empty, no expiry is stored.
 */
package com.fenrilin.platform;

import android.content.Context;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

/**
 * Sohu weibo over OAuth 2.
 */
public class Sohu extends OAuth2Platform {

	private static final long serialVersionUID = -4915470394567023621L;

	public Sohu(Context context) {
		super(context, Config.instance().getSohuAppkey(), Config.instance().getSohuAppSecret(),
				Config.instance().getSohuAccessToken(), "http://api.t.sohu.com/oauth2/authorize",
				"http://api.t.sohu.com/oauth2/access_token", "http://api.t.sohu.com/users/show.json",
				"http://api.t.sohu.com/statuses/upload.json");
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.SOHUMINIBLOG;
	}
}
