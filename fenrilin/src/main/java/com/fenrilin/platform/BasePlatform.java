/*
 * Shared base for share targets: it holds the app key pair, the current token fields and the item
 * being shared, and runs a fixed share sequence. share() calls shareBegin to derive the image and
 * text from shareItem, fires a start event, lets the subclass send through shareDoing, then fires
 * completion and posts statistics on success. Sign-in helpers store token and user records, plus
 * the preference keys that getUserID and subclasses read back.
 */
package com.fenrilin.platform;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.fenrilin.ShareStatistic;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BSUserInfo;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.utils.BSUtils;

import java.lang.ref.WeakReference;

abstract class BasePlatform implements Platform {

	private static final long serialVersionUID = -246888048428597763L;
	protected String appKey;
	protected String appSecret;
	protected String accessToken;
	protected String accessTokenSecret;
	protected String expiredTime;
	protected String userID;
	protected Dialog dialog;
	/**
	 * One result object per instance, created as failed with no payload; subclasses set its fields
	 * and return it from shareDoing.
	 */
	protected ShareResult sr;
	/**
	 * Held weakly so a platform object does not keep a Context alive; getContext returns null once
	 * the Context has been collected.
	 */
	protected WeakReference<Context> ctx;
	protected byte[] img;
	protected String shareContent;
	protected BSShareItem shareItem;

	public BasePlatform(Context context) {
		ctx = new WeakReference<Context>(context);
		sr = new ShareResult(false, null);
	}

	@Override
	public void setupAppkeyAndSecret(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	@Override
	public void setTokenInfo(TokenInfo tokenInfo) {
		// A token saved for a different or empty app key is not used, and all four token fields
		// are cleared instead. tokenInfo must be non-null.
		if (TextUtils.isEmpty(tokenInfo.getAppKey())
				|| !TextUtils.equals(tokenInfo.getAppKey(), appKey)) {
			this.userID = null;
			this.accessToken = null;
			this.accessTokenSecret = null;
			this.expiredTime = null;
			return;
		}

		this.userID = tokenInfo.getUserID();
		this.accessToken = tokenInfo.getToken();
		this.accessTokenSecret = tokenInfo.getTokenSecret();
		this.expiredTime = tokenInfo.getExpiredTime();
	}

	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;
	}

	public BSShareItem getShareItem() {
		return this.shareItem;
	}

	@Override
	public UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo) {
		return null;
	}

	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		return null;
	}

	protected Context getContext() {
		return ctx.get();
	}

	@Override
	public String getCallbackUrl() {
		return "http://localhost/share";
	}

	@Override
	public void share() {
		// Order matters: shareBegin fills img and shareContent, which shareDoing reads, and the
		// start event fires only when shareBegin succeeded. Completion fires either way, with
		// "init error" when shareItem was missing.
		boolean initSuccess = shareBegin();

		ShareResult result = null;
		if (initSuccess) {
			fireOnShareBegin(getPlatformType(), shareItem);
			result = shareDoing();
		} else {
			result = new ShareResult(false, "init error");
		}
		fireOnShareComplete(getPlatformType(), result);
		shareComplete(result);
	}

	protected void fireOnShareBegin(PlatformType platformType,
			BSShareItem shareItem) {
		BShareMessageDispatcher.fireShareStart(platformType, shareItem);
	}

	protected void fireOnShareComplete(PlatformType platformType,
			ShareResult shareResult) {
		if (shareResult != null) {
			BShareMessageDispatcher.fireShareComplete(platformType, shareResult);
		}
	}

	protected boolean shareBegin() {
		if (shareItem == null) {
			return false;
		}
		img = shareItem.getImg();
		shareContent = shareItem.getContent();

		String url;
		// With click tracking on, the per-platform tracking URL takes the place of the plain URL.
		if (Config.instance().isShouldTrackBackClick()) {
			url = shareItem.getTrackUrl(getPlatformType().getPlatformId());
		} else {
			url = shareItem.getUrl();
		}
		// Example: empty content, title "News" and url "u" give "News u". Otherwise, with tracking
		// on, any plain URL inside the content is swapped for the tracking URL.
		if (TextUtils.isEmpty(shareContent)) {
			shareContent = shareItem.getTitle() + " " + url;
		} else {
			if (Config.instance().isShouldTrackBackClick()
					&& !TextUtils.isEmpty(shareItem.getUrl())) {
				shareContent = shareContent.replace(shareItem.getUrl(), url);
			}
		}
		return true;
	}

	protected abstract ShareResult shareDoing();

	protected void shareComplete(ShareResult shareResult) {
		// Statistics go out only for a non-null successful result, and only when Config asks for
		// them.
		if (shareResult != null && shareResult.isSuccess()
				&& Config.instance().isNeedStatistics()) {
			ShareStatistic.postShareStatistic(getPlatformType(), shareItem,
					getUserID(getContext()));
		}
	}

	protected String getUserID(Context context) {
		// Prefers the in-memory user ID; otherwise reads the "<platformId>_user_id" preference
		// written by saveUserInfo, or "" if it is absent.
		if (!TextUtils.isEmpty(userID)) {
			return userID;
		}

		SharedPreferences preferences = BSUtils.getSharedPreference(context);
		return preferences.getString(getPlatformType().getPlatformId()
				+ "_user_id", "");
	}

	@Override
	public void setAccessTokenAndSecret(Context ctx) {
	}

	@Override
	public void setAccessTokenAndSecret(String accessToken,
			String accessTokenSecret, String expiredTime) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.expiredTime = expiredTime;
		// A TokenInfo record is created only when none exists for this token, so repeated calls
		// with the same token add no duplicate.
		if (BSTokenInfo.getInstance(getContext()).getTokenInfoByToken(
				getContext(), accessToken) == null) {
			TokenInfo tokenInfo = new TokenInfo(appKey, accessToken,
					accessTokenSecret, expiredTime, this.getPlatformType());
			BSTokenInfo.getInstance(getContext()).saveTokenInfo(getContext(),
					tokenInfo);
		}
	}

	@Override
	public String getUserName(Context context) {
		return null;
	}

	/**
	 * Keeps a token from a finished sign-in: the pair through setAccessTokenAndSecret, and a
	 * TokenInfo record; then fires verify success.
	 */
	protected TokenInfo saveTokenInfo(Context context, String accessToken,
			String accessTokenSecret, String expiredTime) {
		// setAccessTokenAndSecret is overridable, so a subclass version runs here in place of the
		// base lookup-and-save.
		this.setAccessTokenAndSecret(accessToken, accessTokenSecret, expiredTime);
		TokenInfo tokenInfo = new TokenInfo(appKey, accessToken,
				accessTokenSecret, expiredTime, getPlatformType());
		BSTokenInfo.getInstance(context).saveTokenInfo(context, tokenInfo);
		BShareMessageDispatcher.fireVerifySuccess(getPlatformType(), tokenInfo);
		return tokenInfo;
	}

	/**
	 * Keeps the signed-in user as a UserInfo record.
	 */
	protected UserInfo saveUserInfo(Context context, TokenInfo tokenInfo,
			String userId, String nickname) {
		UserInfo userInfo = new UserInfo();
		userInfo.setNickname(nickname);
		userInfo.setPlatform(getPlatformType());
		userInfo.setUserId(userId);

		BSUserInfo.getInstance(context).saveUserInfo(context, userInfo);
		// The stored token record is replaced by a copy carrying userId, which ties the token to
		// this user.
		BSTokenInfo.getInstance(context).updateTokenInfo(context, tokenInfo,
				new TokenInfo(tokenInfo.getAppKey(), tokenInfo.getToken(),
						tokenInfo.getTokenSecret(), tokenInfo.getExpiredTime(),
						userId, getPlatformType()));

		// commit writes synchronously; these are the keys that getUserID and getUserName read.
		BSUtils.getSharedPreference(context).edit()
				.putString(getPlatformType().getPlatformId() + "_user_id", userId)
				.putString(getPlatformType().getPlatformId() + "_user_name", nickname)
				.commit();
		return userInfo;
	}
}
