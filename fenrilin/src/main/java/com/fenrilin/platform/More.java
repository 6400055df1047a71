/*
 * Hands sharing to another screen through an Intent with the action from Config, which carries the
 * share item when one is set and is started as a new task.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.Intent;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;

public class More extends BasePlatform {

	private static final long serialVersionUID = 6992298103913540716L;

	public More(Context ctx) {
		super(ctx);
	}

	@Override
	protected boolean shareBegin() {
		return true;
	}

	@Override
	public ShareResult shareDoing() {
		Intent intent = new Intent();		
		intent.setAction(Config.instance().getMoreAction());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(getShareItem()!=null){
			intent.putExtra("extras_share_item", getShareItem());
		}
		getContext().startActivity(intent);
		// Reported as not successful, so the complete event carries failure. shareComplete is also
		// left empty, so no statistics are posted.
		sr.setSuccess(false);
		return sr;
	}

	@Override
	public String getUrl() {
		return null;
	}

	protected void shareComplete(ShareResult shareResult) {

	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.MORE;
	}

	@Override
	public boolean validation(boolean openAuth) {
		return true;
	}
}
