/*
 * Singleton front end for sharing content to social platforms, showing the share-list and
 * more-list dialogs, and managing stored platform credentials. Dialog requests are posted as
 * messages to a BShareUIHandler on the main looper, which creates, shows and clears the static
 * shareList and moreList dialogs. A share call resolves a Platform through PlatformFactory,
 * configures it with keys, tokens and the item, and sends it only if validation passes. Result
 * listeners are registered with BShareMessageDispatcher before each operation starts. Credentials
 * live in shared preferences under the keys "<platformId>_access_token", "_access_token_secret"
 * and "_expired_in", which the bind checks also read.
 */
package com.fenrilin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fenrilin.activity.AuthorizationActivity;
import com.fenrilin.api.renren.connect.AccessTokenManager;
import com.fenrilin.api.renren.connect.Util;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BShareHandler;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.platform.EMail;
import com.fenrilin.platform.GeneralPlatform;
import com.fenrilin.platform.Platform;
import com.fenrilin.platform.PlatformFactory;
import com.fenrilin.platform.SMS;
import com.fenrilin.platform.WeChat;
import com.fenrilin.utils.BSUtils;

import java.util.ArrayList;
import java.util.List;

public class BShare {

	/**
	 * Message codes for the what field; BShareUIHandler switches on these values, so each one must
	 * stay distinct.
	 */
	static final int HIDE_SHARE_LIST = 1;
	static final int DISMISS_SHARE_LIST = 2;
	static final int HIDE_MORE_LIST = 3;
	static final int SHOW_SHARE_LIST = 4;
	static final int SHOW_MORE_LIST = 5;
	static final int DISMISS_MORE_LIST = 6;
	static final int GEN_SHOW = 7;
	static final int SHOW_CUSTOMIZED = 9;

	/**
	 * Static, so one setting applies to every later share call in the process; each call passes it
	 * to Platform.validation.
	 */
	private static boolean allowVerify = true;

	/**
	 * Bound to the main looper, so dialogs are built and shown on the UI thread whichever thread
	 * calls the public methods.
	 */
	private Handler UI_HANDLER = new BShareUIHandler(Looper.getMainLooper());

	/**
	 * Null means no dialog is tracked. Only BShareUIHandler writes these fields, on the main
	 * thread, including from the dialogs' close callbacks.
	 */
	static Dialog shareList;
	static Dialog moreList;
	/**
	 * Created eagerly when the class loads; instance(Context) always returns this same object.
	 */
	private static BShare instance = new BShare();

	private BShare() {
		/**
		 * this is a singleton instance
		 */
	}

	/**
	 * get BShare instance
	 * 
	 * @param c
	 *            android Context.
	 * @return BShare instance;
	 */
	public static BShare instance(Context c) {
		// The device id is resolved once per process and then reused. On the first run getUUID
		// creates it and stores it as "uuid", so later launches read the same value back. If
		// getUUID returns empty, nothing is stored and the next call tries again.
		if (TextUtils.isEmpty(ShareStatistic.deviceId)) {
			SharedPreferences sp = BSUtils.getSharedPreference(c);

			String deviceId = "";
			if (!sp.contains("uuid")) {
				deviceId = BSUtils.getUUID(c);
				if (!TextUtils.isEmpty(deviceId)) {
					sp.edit().putString("uuid", deviceId).commit();
				}
			} else {
				deviceId = sp.getString("uuid", "");
			}
			ShareStatistic.deviceId = deviceId;
		}

		// Runs on every instance() call and uses whatever WeChat app id Config holds at that
		// moment.
		WeChat.registerWeChat(c, Config.instance().getWechatAppId());
		return instance;
	}

	/**
	 * hidden ShareList
	 */
	public void hideShareList() {
		// Asynchronous: the dialog is hidden later on the main thread, not before this method
		// returns.
		UI_HANDLER.sendEmptyMessage(HIDE_SHARE_LIST);
	}

	/**
	 * Dismiss ShareList
	 */
	public void dismissShareList() {
		UI_HANDLER.sendEmptyMessage(DISMISS_SHARE_LIST);

	}

	/**
	 * Hidden MoreList
	 */
	public void hideMoreList() {
		UI_HANDLER.sendEmptyMessage(HIDE_MORE_LIST);

	}

	/**
	 * Dismiss MoreList
	 */
	public void dismissMoreList() {
		UI_HANDLER.sendEmptyMessage(DISMISS_MORE_LIST);

	}

	/**
	 * Open MoreList
	 */
	public void showMoreActivity(Context c, BSShareItem item) {
		showMoreActivity(c, item, null);
	}

	/**
	 * Open MoreList
	 * 
	 * @param shareHandler
	 */
	public void showMoreActivity(Context c, BSShareItem item, BShareHandler shareHandler) {

		// The handler is registered before the activity starts, so results from that screen can
		// reach it.
		if (shareHandler != null) {
			registerBShareHandler(shareHandler);

		}
		Intent intent = new Intent();
		// Implicit intent resolved by the action configured in Config; startActivity throws
		// ActivityNotFoundException if no activity declares that action.
		intent.setAction(Config.instance().getMoreAction());
		// Required because c may be a non-Activity context, such as an application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extras_share_item", item);
		c.startActivity(intent);
	}

	/**
	 * 简体中文"：展示用户的分享编辑活动
	 * 
	 * 繁體中文"：展示用戶的分享編輯活動
	 * 
	 * "English"：Open Share Editor
	 * 
	 * @param item
	 */
	public void showShareEditor(Context c, BSShareItem item) {
		showShareEditor(c, item, null);
	}

	public void showShareEditor(Context c, BSShareItem item, BShareHandler shareHandler) {
		if (shareHandler != null) {
			registerBShareHandler(shareHandler);
		}
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extras_share_item", item);
		intent.setAction(Config.instance().getShareEditorAction());
		c.startActivity(intent);
	}

	/**
	 * 
	 * 简体中文：展示用户定制的快速分享列表 繁體中文：展示用戶定制的快速分享列表 English：等同于ShareList
	 * 
	 * 
	 * @param context
	 * @param item
	 */
	public void showShareList(Context context, BSShareItem item) {
		showShareList(context, item, null);
	}

	/**
	 * 简体中文：展示默认的更多列表 繁體中文：展示默認的更多列表 English：等同于MoreList
	 * 
	 * 
	 * @param context
	 * @param item
	 */
	public void showMoreList(Context context, BSShareItem item) {
		showMoreList(context, item, null);
	}

	/**
	 * 简体中文：展示客户 定制的平台列表 繁體中文：展示客戶定制的平台列表 English：可以展示客户定制的平台列表
	 * 
	 * @param platforms
	 * @param context
	 * @param item
	 */
	public void showMoreList(List<PlatformType> platforms, Context context, BSShareItem item) {
		showMoreList(platforms, context, item, null);
	}

	public void showShareList(Context context, BSShareItem item, BShareHandler shareHandler) {
		if (shareHandler != null) {
			registerBShareHandler(shareHandler);
		}
		// The context travels in msg.obj and the item in the bundle under "shareItem". These keys
		// must match the ones read in BShareUIHandler.handleMessage.
		Message msg = UI_HANDLER.obtainMessage(SHOW_SHARE_LIST, context);
		Bundle bundle = new Bundle();
		bundle.putParcelable("shareItem", item);
		bundle.putParcelable("bshareHandler", shareHandler);
		msg.setData(bundle);
		UI_HANDLER.sendMessage(msg);
	}

	/**
	 * 简体中文：展示默认的更多列表 繁體中文：展示默認的更多列表 English：等同于默认
	 * 
	 * 
	 * @param context
	 * @param item
	 */
	public void showMoreList(Context context, BSShareItem item, BShareHandler shareHandler) {
		if (shareHandler != null) {
			registerBShareHandler(shareHandler);
		}
		// Same message layout as showShareList, using the SHOW_MORE_LIST code instead.
		Message msg = UI_HANDLER.obtainMessage(SHOW_MORE_LIST, context);
		Bundle bundle = new Bundle();
		bundle.putParcelable("shareItem", item);
		bundle.putParcelable("bshareHandler", shareHandler);
		msg.setData(bundle);
		UI_HANDLER.sendMessage(msg);
	}

	/**
	 * 简体中文：展示客户 定制的平台列表 繁體中文：展示客戶定制的平台列表 English：可以展示客户定制的平台列表
	 * 
	 * @param platforms
	 * @param context
	 * @param item
	 */
	public void showMoreList(List<PlatformType> platforms, Context context, BSShareItem item, BShareHandler shareHandler) {
		if (shareHandler != null) {
			this.registerBShareHandler(shareHandler);
		}
		// The platform list is placed in the shared Config rather than in the message, and the
		// default more-list path is then reused.
		Config.instance().setMoreList(platforms);
		showMoreList(context, item, shareHandler);
	}
	
	/**
	 * 
	 * @param context
	 * @param item
	 */
	public void share(final Context context, BSShareItem item) {
		share(context, item, null);
	}

	@Deprecated
	public void share(final Context c, final BSShareItem item, String appkey, String appsecret) {
		share(c, item, appkey, appsecret, null);
	}

	/**
	 * 发布分享
	 * 
	 * @param c
	 * @param item
	 * @param appkey
	 * @param appsecret
	 * @param accessToken
	 * @param accessTokenSecret
	 * @param expiredIn
	 */
	public void share(final Context c, final BSShareItem item, String appkey, String appsecret, String accessToken,
			String accessTokenSecret, String expiredIn) {
		share(c, item, appkey, appsecret, accessToken, accessTokenSecret, expiredIn, null);
	}

	@Deprecated
	public void share(final Context c, final BSShareItem item, BShareHandler shareHandler) {
		if (shareHandler != null) {
			registerBShareHandler(shareHandler);
		}

		// A failure result with no payload; it is fired only when the item names no platform, and
		// the platform type passed is then null.
		ShareResult result = new ShareResult(false, null);
		PlatformType platformType = item.getPlatform();
		if (platformType == null) {
			BShareMessageDispatcher.fireShareComplete(platformType, result);
			return;
		}
		List<Platform> platforms = new ArrayList<Platform>();
		Platform platform = PlatformFactory.getPlatform(c, item.getPlatform());
		platform.setShareItem(item);
		// Unlike the other overloads, the token and secret are taken from the context here, not
		// from arguments.
		platform.setAccessTokenAndSecret(c);
		platforms.add(platform);

		// The list always holds exactly one platform, so this loop runs once.
		for (Platform p : platforms) {
			// share is dispatched only when validation returns true; otherwise this method does
			// nothing more and fires no result.
			if (p.validation(allowVerify)) {
				share(p);
			}

		}
	}

	@Deprecated
	public void share(final Context c, final BSShareItem item, String appkey, String appsecret, BShareHandler shareHandler) {
		if (shareHandler != null) {
			registerBShareHandler(shareHandler);
		}
		ShareResult result = new ShareResult(false, null);
		PlatformType platformType = item.getPlatform();
		if (platformType == null) {
			BShareMessageDispatcher.fireShareComplete(platformType, result);
			return;
		}
		Platform platform = PlatformFactory.getPlatform(c, item.getPlatform());
		platform.setupAppkeyAndSecret(appkey, appsecret);
		platform.setShareItem(item);
		if (platform.validation(allowVerify)) {
			share(platform);
		}
	}

	@Deprecated
	public void share(final Context c, final BSShareItem item, String appkey, String appsecret,
			String accessToken, String accessTokenSecret, String expiredIn, BShareHandler shareHandler) {
		if (shareHandler != null) {
			registerBShareHandler(shareHandler);
		}
		ShareResult result = new ShareResult(false, null);
		PlatformType platformType = item.getPlatform();
		if (platformType == null) {
			BShareMessageDispatcher.fireShareComplete(platformType, result);
			return;
		}
		Platform platform = PlatformFactory.getPlatform(c, item.getPlatform());
		platform.setupAppkeyAndSecret(appkey, appsecret);
		platform.setAccessTokenAndSecret(accessToken, accessTokenSecret, expiredIn);
		platform.setShareItem(item);
		if (platform.validation(allowVerify)) {
			share(platform);
		}
	}

	/**
	 * GeneralPlatform, EMail and SMS are serialized into a GEN_SHOW message, so their share() runs
	 * on the main thread. Every other platform's share() runs on a new thread created for each
	 * call.
	 */
	private void share(final Platform p) {
		if (p instanceof GeneralPlatform || p instanceof EMail || p instanceof SMS) {
			Message msg = UI_HANDLER.obtainMessage(GEN_SHOW);
			Bundle bundle = new Bundle();
			bundle.putSerializable("platform", p);
			msg.setData(bundle);
			UI_HANDLER.sendMessage(msg);
		} else {
			new Thread(new Runnable() {
				public void run() {
					p.share();
				}
			}).start();
		}
	}

	/**
	 * 検查是否已经绑定账号
	 * 
	 * @param context
	 * @param platformType
	 * @return
	 */
	public boolean isBindAccount(Context context, PlatformType platformType) {
		SharedPreferences sharepref = BSUtils.getSharedPreference(context);
		// For example, a platform id "abc" is looked up under "abc_access_token". Only the
		// presence of a token counts; the "_expired_in" value is not checked.
		String accessToken = sharepref.getString(platformType.getPlatformId() + "_access_token", null);
		if (!TextUtils.isEmpty(accessToken)) {
			return true;
		}
		return false;
	}

	/**
	 * 解绑账号，退出所有的授权请求
	 * 
	 * @param context
	 */
	public void removeAllCredential(Context context) {

		// CookieSyncManager must be created before CookieManager is used on older Android
		// versions. removeAllCookie clears the WebView cookies for every site.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
		BSTokenInfo.getInstance(context).removeAllTokenInfo(context);

		// All keys are removed in one editor and written synchronously by commit. Only
		// SINAMINIBLOG's "_expired_in" key is listed among these removals.
		BSUtils.getSharedPreference(context).edit()
				// sina weibo
				.remove(PlatformType.SINAMINIBLOG.getPlatformId() + "_access_token")
				.remove(PlatformType.SINAMINIBLOG.getPlatformId() + "_access_token_secret")
				.remove(PlatformType.SINAMINIBLOG.getPlatformId() + "_expired_in")
				// sohu weibo
				.remove(PlatformType.SOHUMINIBLOG.getPlatformId() + "_access_token")
				.remove(PlatformType.SOHUMINIBLOG.getPlatformId() + "_access_token_secret")
				// qq weibo
				.remove(PlatformType.QQMB.getPlatformId() + "_access_token")
				.remove(PlatformType.QQMB.getPlatformId() + "_access_token_secret")
				// kaixin
				.remove(PlatformType.KAIXIN.getPlatformId() + "_access_token")
				.remove(PlatformType.KAIXIN.getPlatformId() + "_access_token_secret")
				// renren
				.remove(PlatformType.RENREN.getPlatformId() + "_access_token")
				.remove(PlatformType.RENREN.getPlatformId() + "_access_token_secret").commit();

		// RENREN also keeps its own cookies and a persisted session, which need separate clearing.
		Util.clearCookies(context);

		new AccessTokenManager(context).clearPersistSession();

	}

	/**
	 * 解绑账号，退出所有的授权请求
	 * 
	 * @param context
	 */
	public void removeCredential(Context context, PlatformType platformType) {

		CookieSyncManager.createInstance(context);

		CookieManager.getInstance().removeAllCookie();

		// Unlike the cookie step above, the token info and preference keys are cleared only for
		// the given platformType.
		BSTokenInfo.getInstance(context).removeTokenInfoByPlatform(context, platformType);

		BSUtils.getSharedPreference(context).edit().remove(platformType.getPlatformId() + "_access_token")
				.remove(platformType.getPlatformId() + "_access_token_secret")
				.remove(platformType.getPlatformId() + "_expired_in").commit();
		// Only RENREN gets the extra cookie and session cleanup.
		if (platformType == PlatformType.RENREN) {

			Util.clearCookies(context);

			new AccessTokenManager(context).clearPersistSession();
		}

	}

	public void registerBShareHandler(BShareHandler shareHandler) {
		BShareMessageDispatcher.registerHandler(shareHandler);
	}

	public void removeBShareHandler(BShareHandler shareHandler) {
		BShareMessageDispatcher.unregisterHandler(shareHandler);
	}

	public void clearBShareHandler() {
		BShareMessageDispatcher.clearHandler();
	}

	/**
	 * 是否验证第三方开发这注册的应用内容
	 * 
	 * @param allow
	 */
	public void allowVerify(boolean allow) {
		// Changes the static flag, so every later validation in this process uses the new value.
		allowVerify = allow;
	}

	/**
	 * 返回是否认证
	 * 
	 * @return
	 */
	public boolean isAllowVerify() {
		return allowVerify;
	}

	/**
	 * 设置授权信息
	 * 
	 * @param context
	 * @param platformType
	 * @param accessToken
	 * @param accessTokenSecret
	 * @param expiredIn
	 */
	public void addCredential(Context context, PlatformType platformType, String accessToken, String accessTokenSecret, String expiredIn) {
		// Written with the same key format that isBindAccount reads. Passing a null token makes
		// putString remove that key, so the platform then counts as unbound.
		BSUtils.getSharedPreference(context).edit().putString(platformType.getPlatformId() + "_access_token", accessToken)
				.putString(platformType.getPlatformId() + "_access_token_secret", accessTokenSecret)
				.putString(platformType.getPlatformId() + "_expired_in", expiredIn).commit();
	}

	public List<PlatformType> getUnbindedAccount(Context context) {
		// The same five platforms are checked in a fixed order. Each one lands in exactly one of
		// this list or the getBindedAccount list.
		List<PlatformType> unbindList = new ArrayList<PlatformType>(5);

		// 新浪
		if (!this.isBindAccount(context, PlatformType.SINAMINIBLOG)) {

			unbindList.add(PlatformType.SINAMINIBLOG);
		}
		// 搜狐
		if (!this.isBindAccount(context, PlatformType.SOHUMINIBLOG)) {

			unbindList.add(PlatformType.SOHUMINIBLOG);
		}
		// QQ微博
		if (!this.isBindAccount(context, PlatformType.QQMB)) {

			unbindList.add(PlatformType.QQMB);
		}
		// 开心
		if (!this.isBindAccount(context, PlatformType.KAIXIN)) {

			unbindList.add(PlatformType.KAIXIN);
		}
		// 人人
		if (!this.isBindAccount(context, PlatformType.RENREN)) {

			unbindList.add(PlatformType.RENREN);
		}

		return unbindList;
	}

	public List<PlatformType> getBindedAccount(Context context) {
		List<PlatformType> bindList = new ArrayList<PlatformType>(5);

		// 新浪
		if (this.isBindAccount(context, PlatformType.SINAMINIBLOG)) {

			bindList.add(PlatformType.SINAMINIBLOG);
		}
		// 搜狐
		if (this.isBindAccount(context, PlatformType.SOHUMINIBLOG)) {

			bindList.add(PlatformType.SOHUMINIBLOG);
		}
		// QQ微博
		if (this.isBindAccount(context, PlatformType.QQMB)) {

			bindList.add(PlatformType.QQMB);
		}
		// 开心
		if (this.isBindAccount(context, PlatformType.KAIXIN)) {

			bindList.add(PlatformType.KAIXIN);
		}
		// 人人
		if (this.isBindAccount(context, PlatformType.RENREN)) {

			bindList.add(PlatformType.RENREN);
		}

		return bindList;
	}

	/**
	 * Opens the authorization page for an OAuth platform.
	 * 
	 * @param context
	 * @param platformType
	 * @param shareHandler
	 */
	public void tryAuthorize(Context context, PlatformType platformType, BShareHandler shareHandler) {

		// Null or non-OAuth platforms return silently; no handler callback is made.
		if (platformType == null || !platformType.isOauth()) {
			return;
		}

		Platform platform = PlatformFactory.getPlatform(context, platformType);

		// A missing platform is reported straight to the given handler, before any registration
		// with the dispatcher.
		if (platform == null) {
			if (shareHandler != null) {
				shareHandler.onVerifyError(platformType);
			}
			return;
		}

		if (shareHandler != null) {
			registerBShareHandler(shareHandler);
		}
		String url = platform.getUrl();

		// Reached after the handler was registered, so an empty URL returns with the handler still
		// registered and no activity started.
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(context, AuthorizationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putParcelable("platform", platformType);
		// The authorization screen always starts at position 0.
		bundle.putInt("position", 0);
		intent.putExtras(bundle);

		context.startActivity(intent);
	}

	public Config getBShareSDKConfig() {
		return Config.instance();
	}

}
