/*
 * Shows Config's quick-share platforms through BShareShareListAdapter, plus a more button, and
 * shares the item to the tapped platform. The adapter gets this dialog as its click listener, so
 * tapping a platform row lands in onClick, which reads the platform from the row's tag. The more
 * button asks BShare for the more list. Dismissal reports to the handler.
 */
package com.fenrilin.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareShareListAdapter;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

import java.util.ArrayList;

/**
 * 快速分享列表: Config's share list; a tap shares the item to that platform.
 */
public class ShareListDialog extends Dialog implements View.OnClickListener {

	private final BSShareItem item;

	public ShareListDialog(Context context, BSShareItem item, final BShareWindowHandler handler) {
		super(context);
		this.item = item;
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				handler.onWindowClose(ShareListDialog.this);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Context ctx = getContext();
		setContentView(BSUtils.getResourseIdByName(ctx, "layout", "bshare_share_list"));
		ListView list = findViewById(BSUtils.getResourseIdByName(ctx, "id", "bs_share_button_list_view"));
		// A copy: the default list is fixed-size, and the adapter removes MORE from its list.
		list.setAdapter(new BShareShareListAdapter(ctx, new ArrayList<PlatformType>(Config.instance().getShareList()),
				this));
		View more = findViewById(BSUtils.getResourseIdByName(ctx, "id", "bs_share_button_more"));
		// GONE also removes the button from the layout. Its listener is set either way.
		more.setVisibility(Config.instance().isShouldDisplayMore() ? View.VISIBLE : View.GONE);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ctx is final so this anonymous listener can capture it.
				BShare.instance(ctx).showMoreList(ctx, item);
			}
		});
	}

	/**
	 * A platform row was tapped; the adapter tagged it with its platform.
	 */
	public void onClick(View v) {
		// A null tag leaves the item with no platform, and BShareTest shows such a share completes
		// with a failure.
		item.setPlatform((PlatformType) v.getTag());
		BShare.instance(getContext()).share(getContext(), item);
		// With auto-close off, the dialog stays open for more taps.
		if (Config.instance().isAutoCloseShareList()) {
			dismiss();
		}
	}
}
