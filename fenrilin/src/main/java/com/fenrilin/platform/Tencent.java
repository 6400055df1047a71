/*
 * Passes Config's QQMB key, secret and preset token with this provider's endpoints. All behaviour
 * is inherited from OAuth2Platform, whose empty saveExpiredTime means the expiry lives only in the
 * expiredTime field.
 */
package com.fenrilin.platform;

import android.content.Context;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

/**
 * QQ weibo over OAuth 2.
 */
public class Tencent extends OAuth2Platform {

	private static final long serialVersionUID = 2710146585270417013L;

	public Tencent(Context context) {
		super(context, Config.instance().getQQMBAppkey(), Config.instance().getQQMBAppSecret(),
				Config.instance().getQQMBAccessToken(), "http://open.t.qq.com/cgi-bin/oauth2/authorize",
				"http://open.t.qq.com/cgi-bin/oauth2/access_token", "http://open.t.qq.com/api/user/info",
				"http://open.t.qq.com/api/t/add_pic");
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.QQMB;
	}
}
