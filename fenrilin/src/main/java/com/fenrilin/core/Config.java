/*
 * Holds the process-wide sharing settings in one lazily created instance: per-platform OAuth
 * switches, app keys and secrets, access tokens, the WeChat app id, display and behaviour flags,
 * and the platform lists for the share and more menus. instance() creates it on the first call,
 * and the constructor runs init() to fill in defaults, which callers then override through
 * setters. Only instance() is synchronized; the other getters and setters take no lock, so a value
 * written on one thread has no visibility guarantee on another. Setters store the given references
 * as they are, so a list handed in stays shared with the caller.
 */
package com.fenrilin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Config {

	/**
	 * Created on the first instance() call and kept in this static field; nothing here clears it.
	 */
	private static Config mSingletonInstance;

	/**
	 * init sets all five switches to true.
	 */
	private boolean shouldUseSinaOauth;
	private boolean shouldUseSohuOauth;
	private boolean shouldUseQQMBOauth;
	private boolean shouldUseKaixinOauth;
	private boolean shouldUseRenrenOauth;

	/**
	 * init sets shouldDisplayMore, shouldTrackBackClick and needStatistics to true.
	 */
	private boolean shouldDisplayMore;
	private boolean shouldTrackBackClick;
	private boolean needStatistics;
	
	/**
	 * False by default, set in init.
	 */
	private boolean autoCloseShareList;

	/**
	 * Keys, secrets and tokens for every platform start null; init sets none of them, so each
	 * stays null until its setter runs.
	 */
	private String sinaAppkey;
	private String sinaAppSecret;
	private String sinaAccessToken;
	private String sinaAccessSecret;

	private String sohuAppkey;
	private String sohuAppSecret;
	private String sohuAccessToken;
	private String sohuAccessSecret;

	private String qqmbAppkey;
	private String qqmbAppSecret;
	private String qqmbAccessToken;
	private String qqmbAccessSecret;

	private String kaixinAppkey;
	private String kaixinAppSecret;
	private String kaixinAccessToken;
	private String kaixinAccessSecret;

	private String renrenAppkey;
	private String renrenAppSecret;
	private String renrenAccessToken;
	private String renrenAccessSecret;
	
	/**
	 * Left null by init; BaseWXEntryActivity reads it when creating the WeChat API, so it must be
	 * set before that activity starts.
	 */
	private String wechatAppId;
	
	private boolean sendToWeChatPengyou;

	/**
	 * showUserEditor, showCustomized and singleShareMode have only private setters, called once
	 * from init, so they keep the values true, false and true.
	 */
	private boolean showUserEditor;
	private boolean showCustomized;

	private boolean singleShareMode;

	/**
	 * Not touched by init, so it stays null until setPublisherUUID is called.
	 */
	private String publisherUUID;
	
	/**
	 * init supplies a default value, and setSinaCallbackUrl replaces it.
	 */
	private String sinaCallbackUrl;

	/**
	 * Both strings get fixed defaults in init and can be replaced through their setters.
	 */
	private String moreAction,shareEditorAction;
	
	/**
	 * The default lists come from Arrays.asList and are fixed-size, so adding or removing elements
	 * throws UnsupportedOperationException, though set(index) still works. Passing an ArrayList to
	 * setShareList or setMoreList gives an editable list.
	 */
	private List<PlatformType> shareList;
	private List<PlatformType> moreList;
	private BShareDialogBuilder dialogBuilder;

	/**
	 * False by default, set in init.
	 */
	public boolean isSendToWeChatPengyou() {
		return sendToWeChatPengyou;
	}
	
	public void setSendToWeChatPengyou(boolean sendToWeChatPengyou) {
		this.sendToWeChatPengyou = sendToWeChatPengyou;
	}
	
	/**
	 * Private, so instance() is the only way to obtain the object.
	 */
	private Config() {
		init();
	}
	
	/**
	 * Defaults are applied once, at construction; setters called afterward override them.
	 */
	private void init() {
		setSingleShareMode(true);
		setShouldUseKaixinOauth(true);
		setShouldUseQQMBOauth(true);
		setShouldUseRenrenOauth(true);
		setShouldUseSinaOauth(true);
		setShouldUseSohuOauth(true);
		setShouldDisplayMore(true);
		setAutoCloseShareList(false);
		setShouldTrackBackClick(true);
		setNeedStatistics(true);
		setShowUserEditor(true);
		setShowCustomized(false);
		setSendToWeChatPengyou(false);
		setMoreAction("bshare.share.more");
		setShareEditorAction("bshare.share.editor");
		setSinaCallbackUrl("http://www.callback-host.example");
		setDialogBuilder(new BShareDialogBuilder());
		// MORE is the last share entry, and SMS appears in both the share and more lists.
		setShareList(Arrays.asList(PlatformType.KAIXIN, PlatformType.RENREN, PlatformType.SINAMINIBLOG, PlatformType.QQMB, PlatformType.SOHUMINIBLOG, PlatformType.SMS, PlatformType.MORE));
		setMoreList(Arrays.asList(PlatformType.EMAIL, PlatformType.SMS, PlatformType.QZONE, PlatformType.QQXIAQYOU, PlatformType.NETEASEMB, PlatformType.BAIDUCANG, PlatformType.BAIDUHI, PlatformType.IFENGMB, PlatformType.TWITTER, PlatformType.FACEBOOK, PlatformType.BGOOGLE, PlatformType.DELICIOUS, PlatformType.EVERNOTE));
	}
	
	/**
	 * Any builder, null included, is stored as given; init installs a fresh BShareDialogBuilder.
	 */
	public void setDialogBuilder(BShareDialogBuilder dialogBuilder) {
		this.dialogBuilder = dialogBuilder;
	}
	
	public BShareDialogBuilder getDialogBuilder() {
		return dialogBuilder;
	}
	
	
	public String getMoreAction() {
		return moreAction;
	}

	public void setMoreAction(String moreAction) {
		this.moreAction = moreAction;
	}

	public String getShareEditorAction() {
		return shareEditorAction;
	}

	public void setShareEditorAction(String shareEditorAction) {
		this.shareEditorAction = shareEditorAction;
	}

	public void setSinaCallbackUrl(String sinaCallbackUrl) {
		this.sinaCallbackUrl = sinaCallbackUrl;
	}
	
	public String getSinaCallbackUrl() {
		return sinaCallbackUrl;
	}
	
	private void setSingleShareMode(boolean singleShareMode) {
		this.singleShareMode = singleShareMode;
	}

	/**
	 * Unlike getShareList, this returns null if setMoreList(null) was called.
	 */
	public List<PlatformType> getMoreList() {
		return moreList;
	}

	/**
	 * A null list is replaced by an empty ArrayList and kept, so this never returns null. The
	 * returned list is the stored one, so changing it changes the configuration.
	 */
	public List<PlatformType> getShareList() {
		if (shareList == null) {
			shareList = new ArrayList<PlatformType>(0);
		}
		return shareList;
	}

	private void setShowUserEditor(boolean showUserEditor) {
		this.showUserEditor = showUserEditor;
	}

	private void setShowCustomized(boolean showCustomized) {
		this.showCustomized = showCustomized;
	}

	public void setMoreList(List<PlatformType> moreList) {
		this.moreList = moreList;
	}

	/**
	 * Stores the reference, not a copy.
	 */
	public void setShareList(List<PlatformType> shareList) {
		this.shareList = shareList;
	}

	public boolean isAutoCloseShareList() {
		return autoCloseShareList;
	}

	public void setAutoCloseShareList(boolean autoCloseShareList) {
		this.autoCloseShareList = autoCloseShareList;
	}

	public boolean isNeedStatistics() {
		return needStatistics;
	}

	public void setNeedStatistics(boolean needStatistics) {
		this.needStatistics = needStatistics;
	}

	public String getPublisherUUID() {
		return publisherUUID;
	}

	public void setPublisherUUID(String publisherUUID) {
		this.publisherUUID = publisherUUID;
	}

	/**
	 * Synchronized so threads racing on the first call all get one instance; every later call
	 * still takes the class lock.
	 */
	public static synchronized Config instance() {
		if (mSingletonInstance == null) {
			mSingletonInstance = new Config();
		}
		return mSingletonInstance;
	}

	public boolean isShouldDisplayMore() {
		return shouldDisplayMore;
	}

	public void setShouldDisplayMore(boolean shouldDisplayMore) {
		this.shouldDisplayMore = shouldDisplayMore;
	}

	public boolean isShouldUseSinaOauth() {
		return shouldUseSinaOauth;
	}

	public void setShouldUseSinaOauth(boolean shouldUseSinaOauth) {
		this.shouldUseSinaOauth = shouldUseSinaOauth;
	}

	public boolean isShouldUseSohuOauth() {
		return shouldUseSohuOauth;
	}

	public void setShouldUseSohuOauth(boolean shouldUseSohuOauth) {
		this.shouldUseSohuOauth = shouldUseSohuOauth;
	}

	public boolean isShouldUseQQMBOauth() {
		return shouldUseQQMBOauth;
	}

	public void setShouldUseQQMBOauth(boolean shouldUseQQMBOauth) {
		this.shouldUseQQMBOauth = shouldUseQQMBOauth;
	}

	public boolean isShouldUseKaixinOauth() {
		return shouldUseKaixinOauth;
	}

	public void setShouldUseKaixinOauth(boolean shouldUseKaixinOauth) {
		this.shouldUseKaixinOauth = shouldUseKaixinOauth;
	}

	public boolean isShouldUseRenrenOauth() {
		return shouldUseRenrenOauth;
	}

	public void setShouldUseRenrenOauth(boolean shouldUseRenrenOauth) {
		this.shouldUseRenrenOauth = shouldUseRenrenOauth;
	}

	public String getSinaAppkey() {
		return sinaAppkey;
	}

	public void setSinaAppkey(String sinaAppkey) {
		this.sinaAppkey = sinaAppkey;
	}

	public String getSinaAppSecret() {
		return sinaAppSecret;
	}

	public void setSinaAppSecret(String sinaAppSecret) {
		this.sinaAppSecret = sinaAppSecret;
	}

	/**
	 * Same as calling setSinaAppkey and then setSinaAppSecret. The paired setters for the other
	 * platforms, and the paired access-token setters below, follow the same pattern.
	 */
	public void setSinaAppkeyAndAppSecret(String sinaAppkey, String sinaAppSecret) {
		this.sinaAppkey = sinaAppkey;
		this.sinaAppSecret = sinaAppSecret;
	}

	public String getSohuAppkey() {
		return sohuAppkey;
	}

	public void setSohuAppkey(String sohuAppkey) {
		this.sohuAppkey = sohuAppkey;
	}

	public String getSohuAppSecret() {
		return sohuAppSecret;
	}

	public void setSohuAppSecret(String sohuAppSecret) {
		this.sohuAppSecret = sohuAppSecret;
	}

	public void setSohuAppkeyAndAppSecret(String sohuAppkey, String sohuAppSecret) {
		this.sohuAppkey = sohuAppkey;
		this.sohuAppSecret = sohuAppSecret;
	}

	public String getQQMBAppkey() {
		return qqmbAppkey;
	}

	public void setQQMBAppkey(String qqmbAppkey) {
		this.qqmbAppkey = qqmbAppkey;
	}

	public String getQQMBAppSecret() {
		return qqmbAppSecret;
	}

	public void setQQMBAppSecret(String qqmbAppSecret) {
		this.qqmbAppSecret = qqmbAppSecret;
	}

	public void setQQMBAppkeyAndAppSecret(String qqmbAppkey, String qqmbAppSecret) {
		this.qqmbAppkey = qqmbAppkey;
		this.qqmbAppSecret = qqmbAppSecret;
	}

	public String getKaixinAppkey() {
		return kaixinAppkey;
	}

	public void setKaixinAppkey(String kaixinAppkey) {
		this.kaixinAppkey = kaixinAppkey;
	}

	public String getKaixinAppSecret() {
		return kaixinAppSecret;
	}

	public void setKaixinAppSecret(String kaixinAppSecret) {
		this.kaixinAppSecret = kaixinAppSecret;
	}

	public void setKaixinAppkeyAndAppSecret(String kaixinAppkey, String kaixinAppSecret) {
		this.kaixinAppkey = kaixinAppkey;
		this.kaixinAppSecret = kaixinAppSecret;
	}

	public String getRenrenAppkey() {
		return renrenAppkey;
	}

	public void setRenrenAppkey(String renrenAppkey) {
		this.renrenAppkey = renrenAppkey;
	}

	public String getRenrenAppSecret() {
		return renrenAppSecret;
	}

	public void setRenrenAppSecret(String renrenAppSecret) {
		this.renrenAppSecret = renrenAppSecret;
	}

	public void setRenrenAppkeyAndAppSecret(String renrenAppkey, String renrenAppSecret) {
		this.renrenAppkey = renrenAppkey;
		this.renrenAppSecret = renrenAppSecret;
	}

	public String getSinaAccessToken() {
		return sinaAccessToken;
	}

	public void setSinaAccessToken(String sinaAccessToken) {
		this.sinaAccessToken = sinaAccessToken;
	}

	public String getSinaAccessSecret() {
		return sinaAccessSecret;
	}

	public void setSinaAccessSecret(String sinaAccessSecret) {
		this.sinaAccessSecret = sinaAccessSecret;
	}

	/**
	 * Writes both token values in one call, with no lock, so a reader on another thread may see
	 * one updated and not the other.
	 */
	public void setSinaAccessTokenAndAccessSecret(String sinaAccessToken, String sinaAccessSecret) {
		this.sinaAccessToken = sinaAccessToken;
		this.sinaAccessSecret = sinaAccessSecret;
	}

	public String getSohuAccessToken() {
		return sohuAccessToken;
	}

	public void setSohuAccessToken(String sohuAccessToken) {
		this.sohuAccessToken = sohuAccessToken;
	}

	public String getSohuAccessSecret() {
		return sohuAccessSecret;
	}

	public void setSohuAccessSecret(String sohuAccessSecret) {
		this.sohuAccessSecret = sohuAccessSecret;
	}

	public void setSohuAccessTokenAndAccessSecret(String sohuAccessToken, String sohuAccessSecret) {
		this.sohuAccessToken = sohuAccessToken;
		this.sohuAccessSecret = sohuAccessSecret;
	}

	public String getQQMBAccessToken() {
		return qqmbAccessToken;
	}

	public void setQQMBAccessToken(String qqmbAccessToken) {
		this.qqmbAccessToken = qqmbAccessToken;
	}

	public String getQQMBAccessSecret() {
		return qqmbAccessSecret;
	}

	public void setQQMBAccessSecret(String qqmbAccessSecret) {
		this.qqmbAccessSecret = qqmbAccessSecret;
	}

	public void setQQMBAccessTokenAndAccessSecret(String qqmbAccessToken, String qqmbAccessSecret) {
		this.qqmbAccessToken = qqmbAccessToken;
		this.qqmbAccessSecret = qqmbAccessSecret;
	}

	public String getKaixinAccessToken() {
		return kaixinAccessToken;
	}

	public void setKaixinAccessToken(String kaixinAccessToken) {
		this.kaixinAccessToken = kaixinAccessToken;
	}

	public String getKaixinAccessSecret() {
		return kaixinAccessSecret;
	}

	public void setKaixinAccessSecret(String kaixinAccessSecret) {
		this.kaixinAccessSecret = kaixinAccessSecret;
	}

	public void setKaixinAccessTokenAndAccessSecret(String kaixinAccessToken, String kaixinAccessSecret) {
		this.kaixinAccessToken = kaixinAccessToken;
		this.kaixinAccessSecret = kaixinAccessSecret;
	}

	public String getRenrenAccessToken() {
		return renrenAccessToken;
	}

	public void setRenrenAccessToken(String renrenAccessToken) {
		this.renrenAccessToken = renrenAccessToken;
	}

	public String getRenrenAccessSecret() {
		return renrenAccessSecret;
	}

	public void setRenrenAccessSecret(String renrenAccessSecret) {
		this.renrenAccessSecret = renrenAccessSecret;
	}

	public void setRenrenAccessTokenAndAccessSecret(String renrenAccessToken, String renrenAccessSecret) {
		this.renrenAccessToken = renrenAccessToken;
		this.renrenAccessSecret = renrenAccessSecret;
	}

	/**
	 * True by default, set in init.
	 */
	public boolean isShouldTrackBackClick() {
		return shouldTrackBackClick;
	}

	public void setShouldTrackBackClick(boolean shouldTrackBackClick) {
		this.shouldTrackBackClick = shouldTrackBackClick;
	}
	

	/**
	 * Null until setWechatAppId is called.
	 */
	public String getWechatAppId() {
		return wechatAppId;
	}

	public void setWechatAppId(String wechatAppId) {
		this.wechatAppId = wechatAppId;
	}
}
