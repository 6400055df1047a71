package com.fenrilin.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;

/**
 * Answers Config's more action: the more list for the item under "extras_share_item", closed
 * together with the list.
 */
public class MoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BSShareItem item = getIntent().getParcelableExtra("extras_share_item");
		Config.instance().getDialogBuilder().buildMoreListDialog(this, item, new BShareWindowHandler() {
			public void onWindowClose(Object window) {
				finish();
			}
		}).show();
	}
}
