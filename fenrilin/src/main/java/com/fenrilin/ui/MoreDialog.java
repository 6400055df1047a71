/*
 * Lists the more platforms by their string-resource names and shares the item to the tapped one.
 * The constructor copies Config's list once, so later Config changes don't reach this dialog.
 * onCreate builds the names in that same order, so each row position is an index into platforms.
 * Every dismissal, by auto-close or otherwise, reports the closed window to the handler.
 */
package com.fenrilin.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多列表: the names of Config's more list; a tap shares the item to that platform.
 */
public class MoreDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final BSShareItem item;

	/**
	 * Row i of the list view shows entry i here, and onItemClick depends on that match.
	 */
	private final List<PlatformType> platforms = new ArrayList<PlatformType>();

	public MoreDialog(Context context, BSShareItem item, final BShareWindowHandler handler) {
		super(context);
		this.item = item;
		// The more list may be null.
		if (Config.instance().getMoreList() != null) {
			platforms.addAll(Config.instance().getMoreList());
		}
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				handler.onWindowClose(MoreDialog.this);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context ctx = getContext();
		setContentView(BSUtils.getResourseIdByName(ctx, "layout", "bshare_more"));
		List<CharSequence> names = new ArrayList<CharSequence>();
		for (PlatformType platform : platforms) {
			// Each name is the string resource called getPlatfromName(), found by name through
			// BSUtils. A platform with no such resource breaks here.
			names.add(ctx.getText(BSUtils.getResourseIdByName(ctx, "string", platform.getPlatfromName())));
		}
		ListView list = findViewById(BSUtils.getResourseIdByName(ctx, "id", "bs_more_list"));
		list.setAdapter(new ArrayAdapter<CharSequence>(ctx, BSUtils.getResourseIdByName(ctx, "layout",
				"bshare_more_list_item"), BSUtils.getResourseIdByName(ctx, "id", "tv_bs_more_list_item"), names));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The shared item is changed in place, so it keeps this platform after the share.
		item.setPlatform(platforms.get(position));
		BShare.instance(getContext()).share(getContext(), item);
		// With auto-close off, the list stays open for further shares.
		if (Config.instance().isAutoCloseShareList()) {
			dismiss();
		}
	}
}
