package com.fenrilin.core;

import android.app.Dialog;
import android.content.Context;

import com.fenrilin.component.AuthorizeDialog;
import com.fenrilin.component.BrowserDialog;
import com.fenrilin.platform.Platform;
import com.fenrilin.ui.MoreDialog;
import com.fenrilin.ui.ShareListDialog;

/**
 * 分享弹出窗体的建造者，自定义类继承该类即可自定义弹出窗体
 *
 */
public class BShareDialogBuilder {

	/**
	 * 构建直显弹出窗体
	 * @param context 上下文
	 * @param item 分享内容
	 * @param handler 窗体控制类
	 * @return 直显弹出窗体
	 */
	public Dialog buildShareListDialog(Context context, BSShareItem item, BShareWindowHandler handler) {
		// Override any build method in a subclass to supply custom dialogs.
		return new ShareListDialog(context, item, handler);
	}
	
	/**
	 * 构建更多弹出窗体
	 * @param context 上下文
	 * @param item 分享内容
	 * @param handler 窗体控制类
	 * @return 更多弹出窗体
	 */
	public Dialog buildMoreListDialog(Context context, BSShareItem item, BShareWindowHandler handler) {
		return new MoreDialog(context, item, handler);
	}
	
	/**
	 * autoShare is passed on to BrowserDialog, where it is stored as autoClose.
	 */
	public Dialog buildAuthorizationDialog(Context context, Platform impl, boolean autoShare) {
		return new AuthorizeDialog(context, impl, autoShare);
	}
	
	public Dialog buildBrowserDialog(Context context, Platform impl, boolean autoShare) {
		return new BrowserDialog(context, impl, autoShare);
	}
	
}
