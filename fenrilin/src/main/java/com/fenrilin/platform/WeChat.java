package com.fenrilin.platform;

import android.content.Context;
import android.text.TextUtils;

import com.fenrilin.core.BaseWXEntryActivity;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Sends the item to WeChat as a web page, to a chat or to the friends' circle (pengyou).
 * WeChat answers later through the app's BaseWXEntryActivity, which fires the complete event.
 */
public class WeChat extends BasePlatform {

	private static final long serialVersionUID = 5497640364021815409L;
	private final String appId;
	private final boolean pengyou;

	public WeChat(Context ctx, String appId, boolean pengyou) {
		super(ctx);
		this.appId = appId;
		this.pengyou = pengyou;
	}

	/**
	 * Registers the app with WeChat; without an app id there is nothing to register.
	 */
	public static void registerWeChat(Context ctx, String appId) {
		if (!TextUtils.isEmpty(appId)) {
			WXAPIFactory.createWXAPI(ctx, appId, true).registerApp(appId);
		}
	}

	@Override
	protected ShareResult shareDoing() {
		IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
		if (pengyou && api.getWXAppSupportAPI() < BaseWXEntryActivity.TIMELINE_SUPPORTED_VERSION) {
			sr.setSuccess(false);
			sr.setResult("timeline not supported");
			return sr;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getUrl();
		WXMediaMessage message = new WXMediaMessage(webpage);
		message.title = shareItem.getTitle();
		message.description = shareContent;
		message.thumbData = img;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = message;
		req.scene = pengyou ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// Sent: no result now, the answer comes through BaseWXEntryActivity.
		if (api.sendReq(req)) {
			return null;
		}
		sr.setSuccess(false);
		sr.setResult("WeChat request not sent");
		return sr;
	}

	@Override
	public String getUrl() {
		if (!Config.instance().isShouldTrackBackClick()) {
			return shareItem.getUrl();
		}
		return shareItem.getTrackUrl(getPlatformType().getPlatformId());
	}

	@Override
	public PlatformType getPlatformType() {
		return pengyou ? PlatformType.WECHAT_PENGYOU : PlatformType.WECHAT;
	}

	@Override
	public boolean validation(boolean openAuth) {
		return true;
	}
}
