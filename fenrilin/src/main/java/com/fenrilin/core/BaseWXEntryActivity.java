/*
 * Receives WeChat SDK callbacks and turns each response into a WeChat share-complete event sent
 * through the dispatcher; subclasses supply the rest of the handler interface.
 */
package com.fenrilin.core;

import android.app.Activity;
import android.os.Bundle;

import com.fenrilin.utils.BSUtils;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public abstract class BaseWXEntryActivity extends Activity implements
		IWXAPIEventHandler {

	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The app id comes from Config, so it must be set before this activity starts.
		// handleIntent hands the launching intent's response to this object's onResp.
		api = WXAPIFactory.createWXAPI(this, Config.instance().getWechatAppId(), true);
		api.registerApp(Config.instance().getWechatAppId());
		api.handleIntent(getIntent(), this);
	}

	public void onResp(BaseResp resp) {
		// Success reports a result with no message. Denial, cancel and any other code report a
		// failure carrying a localized message found by resource name.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			BShareMessageDispatcher.fireShareComplete(
					PlatformType.WECHAT,
					new ShareResult(false, getString(BSUtils.getResourseIdByName(
							this, "string", "bshare_wechat_errcode_deny"))));
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			BShareMessageDispatcher.fireShareComplete(
					PlatformType.WECHAT,
					new ShareResult(false, getString(BSUtils.getResourseIdByName(
							this, "string", "bshare_wechat_errcode_cancel"))));
			break;
		case BaseResp.ErrCode.ERR_OK:
			BShareMessageDispatcher.fireShareComplete(PlatformType.WECHAT,
					new ShareResult(true, null));
			break;
		default:
			BShareMessageDispatcher.fireShareComplete(
					PlatformType.WECHAT,
					new ShareResult(false, 
							getString(BSUtils.getResourseIdByName(this,
									"string", "bshare_wechat_errcode_unknown"))));
			break;
		}
	}

}
