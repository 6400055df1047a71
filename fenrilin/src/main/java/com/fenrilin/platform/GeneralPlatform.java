/*
 * Fallback target for any platform type without its own class: sharing opens a browser dialog,
 * built by the configured dialog builder, on the URL that getUrl derives from the share item.
 */
package com.fenrilin.platform;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.exception.InvalidShareParamsException;
import com.fenrilin.utils.BSUtils;

public class GeneralPlatform extends BasePlatform {

	private static final long serialVersionUID = -7598538382059147883L;
	private PlatformType platformType;

	public GeneralPlatform(Context ctx, PlatformType platformType) {
		super(ctx);
		this.platformType = platformType;
	}

	@Override
	public ShareResult shareDoing() {
		// The item is tagged with this platform so that the dialog and buildUrl produce the URL
		// for it.
		shareItem.setPlatform(getPlatformType());
		Dialog dlg = Config.instance().getDialogBuilder().buildBrowserDialog(getContext(), this,
				Config.instance().isAutoCloseShareList());
		dlg.show();
		// Success here means only that the dialog was shown.
		sr.setSuccess(true);
		return sr;
	}

	@Override
	public String getUrl() {
		try {
			// No item gives an empty URL; invalid share parameters give null after logging.
			if (shareItem == null) {
				return "";
			}
			shareItem.setPlatform(getPlatformType());
			return BSUtils.buildUrl(shareItem);
		} catch (InvalidShareParamsException e) {
			Log.e("bshare", "share", e);
			return null;
		}

	}

	@Override
	public PlatformType getPlatformType() {
		return platformType;
	}

	@Override
	public boolean validation(boolean openAuth) {
		return true;
	}

	/**
	 * Left empty, so no token is kept or saved for these platforms.
	 */
	@Override
	public void setAccessTokenAndSecret(String accessToken,
			String accessSecret, String expiredTime) {
	}
}
