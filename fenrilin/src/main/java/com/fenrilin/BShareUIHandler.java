/*
 * Main-thread Handler that carries out BShare's dialog and share requests. It switches on the
 * message code to hide, dismiss or build the share-list and more-list dialogs, holding them in
 * BShare's static fields, or runs a queued Platform's share(). The context, share item and
 * platform are read from the message before the switch. Each is null when the sender did not
 * supply it.
 */
package com.fenrilin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;
import com.fenrilin.platform.Platform;

class BShareUIHandler extends Handler {

	public BShareUIHandler(Looper mainLooper) {
		super(mainLooper);
	}

	@Override
	public void handleMessage(Message msg) {

		Bundle b = msg.getData();
		// Null for the hide, dismiss and GEN_SHOW messages, which carry no obj; only the two show
		// cases use it.
		Context c = (Context) msg.obj;
		BSShareItem item = (BSShareItem) b.get("shareItem");

		Platform p = (Platform) b.get("platform");
		BShareWindowHandler windowHandler;
		switch (msg.what) {
		case BShare.HIDE_SHARE_LIST:
			// The field is cleared after hiding, so a later dismiss message finds nothing to
			// dismiss for that dialog.
			if (BShare.shareList != null && BShare.shareList.isShowing()) {
				BShare.shareList.hide();
				BShare.shareList = null;
			}
			break;
		case BShare.DISMISS_SHARE_LIST:
			if (BShare.shareList != null && BShare.shareList.isShowing()) {
				BShare.shareList.dismiss();
				BShare.shareList = null;
			} else if (BShare.shareList != null) {
				BShare.shareList = null;
			}
			break;
		case BShare.HIDE_MORE_LIST:
			if (BShare.moreList != null && BShare.moreList.isShowing()) {
				BShare.moreList.hide();
				BShare.moreList = null;
			}
			break;
		case BShare.DISMISS_MORE_LIST:
			if (BShare.moreList != null && BShare.moreList.isShowing()) {
				BShare.moreList.dismiss();
				BShare.moreList = null;
			} else if (BShare.moreList != null) {
				BShare.moreList = null;
			}
			break;

		case BShare.SHOW_SHARE_LIST:
			if (c != null && item != null) {
				// When the dialog closes, the callback clears the field, so the next show request
				// starts fresh.
				windowHandler = new BShareWindowHandler() {

					public void onWindowClose(Object window) {

						BShare.shareList = null;

					}
				};
				// The new dialog replaces whatever the field held; an earlier dialog is not
				// dismissed here.
				BShare.shareList = Config.instance().getDialogBuilder().buildShareListDialog(c, item, windowHandler);
				BShare.shareList.show();
			} else {
				return;
			}
			break;
		case BShare.SHOW_MORE_LIST:
			if (c != null && item != null) {
				windowHandler = new BShareWindowHandler() {
					public void onWindowClose(Object window) {
						BShare.moreList = null;

					}
				};
				BShare.moreList = Config.instance().getDialogBuilder().buildMoreListDialog(c, item, windowHandler);
				BShare.moreList.show();
			} else {
				return;
			}
			break;
		case BShare.GEN_SHOW:
			// Runs on the main thread; BShare sends GeneralPlatform, EMail and SMS platforms
			// through this path.
			if (p != null) {
				p.share();
			}
			break;
		case BShare.SHOW_CUSTOMIZED:
			break;
		}
	}

}
