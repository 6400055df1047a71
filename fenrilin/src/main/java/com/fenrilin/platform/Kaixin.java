/*
 * Signs in and posts records through the connect client returned by getInstance. That client is
 * shared, so each entry point first writes appKey and appSecret into its static CONSUMER_KEY and
 * CONSUMER_SECRET. Sign-in runs in steps: validation opens AuthorizeDialog when a token is
 * missing, getUrl fetches a request token and builds the authorize URL, retrieveTokenInfo trades
 * that token and the callback's verifier for an access token, and retrieveUserInfo fetches and
 * stores the user. Tokens persist in shared preferences under platform-prefixed keys.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.api.kaixin.connect.KaixinError;
import com.fenrilin.api.kaixin.connect.Util;
import com.fenrilin.component.AuthorizeDialog;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.utils.BSUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Kaixin extends BasePlatform {

	private static final long serialVersionUID = 990363330192664981L;
	private static final String DEFAULT_APPKEY = "YOUR_KAIXIN_APP_KEY";
	private static final String DEFAULT_APPSECRET = "YOUR_KAIXIN_APP_SECRET";
	private static final String RESTAPI_INTERFACE_POSTRECORD = "/records/add.json";
	/**
	 * Reassigned from getInstance in each method before use.
	 */
	private com.fenrilin.api.kaixin.connect.Kaixin kaixin;

	public Kaixin(Context context) {
		super(context);
		this.appKey = DEFAULT_APPKEY;
		this.appSecret = DEFAULT_APPSECRET;
		// Config values replace the defaults only when non-empty; the token pair is taken from
		// Config as it is.
		if (!TextUtils.isEmpty(Config.instance().getKaixinAppkey())) {
			this.appKey = Config.instance().getKaixinAppkey();
		}
		if (!TextUtils.isEmpty(Config.instance().getKaixinAppSecret())) {
			this.appSecret = Config.instance().getKaixinAppSecret();
		}
		this.accessToken = Config.instance().getKaixinAccessToken();
		this.accessTokenSecret = Config.instance().getKaixinAccessSecret();
	}

	@Override
	public void setupAppkeyAndSecret(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	@Override
	public ShareResult shareDoing() {
		try {
			kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
			// The client is shared, so the key pair is set again here before sending.
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
			kaixin.setAccessToken(accessToken);
			kaixin.setAccessTokenSecret(accessTokenSecret);
			Bundle bundle = new Bundle();
			bundle.putString("content", shareContent);
			Map<String, InputStream> photos = new HashMap<String, InputStream>();
			// The image, if any, goes as the one part named "filename"; the text goes as
			// "content".
			if (img != null) {
				photos.put("filename",
						new ByteArrayInputStream(img));
			}
			String kaixinResponse = kaixin.uploadContent(getContext(),
					RESTAPI_INTERFACE_POSTRECORD, bundle, photos);
			// Outcome rules: no response fails, and a parsed error fails with that error as the
			// result. Otherwise the response becomes the result, but a record ID of 0 or less
			// still fails; for example, a reply without "rid" yields 0 and so fails.
			if (kaixinResponse == null) {
				sr.setSuccess(false);
			} else {
				KaixinError kaixinError = Util
						.parseRequestError(kaixinResponse);
				if (kaixinError != null) {
					sr.setSuccess(false);
					sr.setResult(kaixinError);
				} else {
					long recordId = getRecordID(kaixinResponse);
					sr.setSuccess(true);
					sr.setResult(kaixinResponse);
					if (recordId <= 0) {
						sr.setSuccess(false);
					}
				}
			}
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
			sr.setSuccess(false);
		}
		return sr;
	}

	@Override
	public boolean validation(boolean openAuth) {
		// Both token and secret are needed. With either one empty this returns false, and openAuth
		// chooses between starting sign-in and reporting a verify error.
		if (TextUtils.isEmpty(accessToken)
				|| TextUtils.isEmpty(accessTokenSecret)) {
			if (openAuth) {
				com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
				com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
				// 启动授权引导界面
				dialog = new AuthorizeDialog(getContext(), this);
				dialog.show();
			} else {
				BShareMessageDispatcher.fireVerifyError(PlatformType.KAIXIN);
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		try {
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
			kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
			// Trades the request token and its secret, together with the oauth_verifier from the
			// callback uri, for an access token; uri must be non-null.
			if (kaixin.getAccessToken(context, kaixin.getRequestToken(),
					kaixin.getRequestTokenSecret(),
					uri.getQueryParameter("oauth_verifier"))) {
				// No expiry is obtained here, so null is stored.
				return saveTokenInfo(context, kaixin.getAccessToken(),
						kaixin.getAccessTokenSecret(), null);
			}
		} catch (IOException e) {
			Log.e("bshare", "access token", e);
		}
		// Reached on a refused exchange or an IOException; both report a verify error and return
		// null.
		BShareMessageDispatcher.fireVerifyError(PlatformType.KAIXIN);
		return null;
	}

	@Override
	public UserInfo retrieveUserInfo(Context context, TokenInfo newTokenInfo) {
		String url = "/users/me.json";
		UserInfo userInfo = null;
		try {
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
			kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
			// Fetches the signed-in user as JSON and stores its "uid" and "name"; a missing field
			// or any other error is logged and null is returned.
			String response = kaixin.request(context, url, null, "GET");
			JSONObject jObject = new JSONObject(response);

			userInfo = saveUserInfo(context, newTokenInfo,
					jObject.getString("uid"), jObject.getString("name"));
		} catch (JSONException e) {
			Log.e("bshare", "json exception", e);
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
		}
		return userInfo;
	}

	@Override
	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;
	}

	private long getRecordID(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		// optInt yields 0 when "rid" is absent or cannot be read as a number.
		return json.optInt("rid");
	}

	@Override
	public String getUrl() {
		com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
		com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
		kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
		// Permissions requested along with the request token.
		String[] scope = { "basic", "create_records", "user_records",
				"user_rgroup", "create_repaste", "user_repaste",
				"friends_repaste", "create_album", "user_photo",
				"upload_photo", "send_message", "user_messagebox" };
		try {
			// On success, the authorize URL carries the new request token; the callback URL comes
			// from the base class's getCallbackUrl.
			if (kaixin.getRequestToken(getContext(),
					getCallbackUrl(), scope)) {
				String url = "http://api.kaixin001.com/oauth/authorize?oauth_token="
						+ kaixin.getRequestToken() + "&oauth_client=1";
				return Uri.parse(url).toString();
			} else {
				// Fires a failed share-complete, then returns null.
				BShareMessageDispatcher.fireShareComplete(PlatformType.KAIXIN,
						new ShareResult(false, null));
				return null;
			}
		} catch (IOException e) {
			Log.e("bshare", "IOException", e);
			// A network failure is reported as a verify error, unlike the refused case above.
			BShareMessageDispatcher.fireVerifyError(PlatformType.KAIXIN);
		}
		return null;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.KAIXIN;
	}

	@Override
	public void setAccessTokenAndSecret(Context ctx) {
		SharedPreferences preferences = BSUtils.getSharedPreference(ctx);
		// Reads the pair written by the other overload; each value is null when missing.
		accessToken = preferences.getString(getPlatformType().getPlatformId()
				+ "_access_token", null);
		accessTokenSecret = preferences.getString(getPlatformType()
				.getPlatformId() + "_access_token_secret", null);
	}

	@Override
	public void setAccessTokenAndSecret(String accessToken,
			String accessTokenSecret, String expiredTime) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		// The fields take the given values even when empty, but preferences are written only for a
		// complete pair. expiredTime is ignored and, unlike the base class, no TokenInfo record is
		// made here.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
			return;
		}
		// persist the token in shared preferences
		BSUtils.getSharedPreference(getContext())
				.edit()
				.putString(getPlatformType().getPlatformId() + "_access_token",
						accessToken)
				.putString(getPlatformType().getPlatformId() + "_access_token_secret",
						accessTokenSecret).commit();
		
	}

	@Override
	public String getUserName(Context context) {
		// Reads the name saved by saveUserInfo, or null if there is none.
		return BSUtils.getSharedPreference(context).getString(getPlatformType().getPlatformId()
				+ "_user_name", null);
	}
}
