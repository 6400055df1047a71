/*
 * Shares by opening the phone's messaging app with the share text filled in; no sign-in is needed,
 * so validation always passes.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;

/**
 * Hands the share text to the messaging app.
 */
public class SMS extends BasePlatform {

	private static final long serialVersionUID = -2404905375335530112L;

	public SMS(Context ctx) {
		super(ctx);
	}

	@Override
	public ShareResult shareDoing() {
		// An empty smsto: address leaves choosing the recipient to the user.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", shareContent);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		// Success only means the messaging app was opened, not that a message was sent.
		sr.setSuccess(true);
		return sr;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.SMS;
	}

	@Override
	public boolean validation(boolean openAuth) {
		return true;
	}
}
