/*
 * Maps a PlatformType to the Platform object that handles it.
 */
package com.fenrilin.platform;

import android.content.Context;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

public class PlatformFactory {

	private PlatformFactory() {
	}

	public static Platform getPlatform(Context ctx, PlatformType platformType) {
		// Types with a sign-in class get that class only when Config enables their OAuth flag;
		// otherwise break leads to GeneralPlatform, as does any type not listed here.
		switch (platformType) {
		case WECHAT:
			// WECHAT and WECHAT_PENGYOU share the WeChat class and are told apart by the boolean.
			return new WeChat(ctx, Config.instance().getWechatAppId(), false);
		case WECHAT_PENGYOU:
			return new WeChat(ctx, Config.instance().getWechatAppId(), true);
		case EMAIL:
			return new EMail(ctx);
		case SINAMINIBLOG:
			if (Config.instance().isShouldUseSinaOauth()) {
				return new SinaO2(ctx);
			}
			break;
		case SMS:
			return new SMS(ctx);
		case QQMB:
			if (Config.instance().isShouldUseQQMBOauth()) {
				return new Tencent(ctx);
			}
			break;
		case RENREN:
			if (Config.instance().isShouldUseRenrenOauth()) {
				return new RenRen(ctx);
			}
			break;
		case KAIXIN:
			if (Config.instance().isShouldUseKaixinOauth()) {
				return new Kaixin(ctx);
			}
			break;
		case SOHUMINIBLOG:
			if (Config.instance().isShouldUseSohuOauth()) {
				return new Sohu(ctx);
			}
			break;
		case MORE:
			return new More(ctx);
		}
		return new GeneralPlatform(ctx, platformType);
	}
}
