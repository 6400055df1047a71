/*
 * Shares by handing the prepared title and text to an app the user picks from an ACTION_SEND
 * chooser.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.utils.BSUtils;

public class EMail extends BasePlatform {

	private static final long serialVersionUID = 3503771409844131517L;

	public EMail(Context ctx) {
		super(ctx);
	}

	@Override
	public ShareResult shareDoing() {
		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_SUBJECT, shareItem.getTitle());
		// shareContent was filled by shareBegin and is parsed as HTML, to match the text/html
		// type.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareContent));

		new Thread(new Runnable() {

			@Override
			public void run() {
				// FLAG_ACTIVITY_NEW_TASK lets the chooser start from a Context that is not an
				// Activity.
				getContext().startActivity(
						Intent.createChooser(i,
								getContext().getString(BSUtils.getResourseIdByName(getContext(), "string", "bshare_select_email_app")))
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}).start();
		// Success is reported as soon as the chooser launch is scheduled, not when a mail is sent.
		sr.setSuccess(true);
		sr.setResult(true);
		return sr;
	}

	@Override
	public String getUrl() {
		// Same rule as shareBegin: the tracking URL for this platform when click tracking is on,
		// otherwise the plain URL.
		if (!Config.instance().isShouldTrackBackClick()) {
			return shareItem.getUrl();
		}
		return shareItem.getTrackUrl(PlatformType.EMAIL.getPlatformId());
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.EMAIL;
	}

	@Override
	public boolean validation(boolean openAuth) {
		return true;
	}
}
