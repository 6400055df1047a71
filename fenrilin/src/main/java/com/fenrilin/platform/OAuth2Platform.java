package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.utils.BSUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OAuth 2 code flow that Sina, QQ weibo, Renren and Sohu share: getUrl() is the sign-in page,
 * retrieveTokenInfo() trades the callback's code for a token, retrieveUserInfo() reads the user,
 * and shareDoing() posts the text and image. Subclasses give their provider's endpoints.
 */
abstract class OAuth2Platform extends BasePlatform {

	private static final long serialVersionUID = 4373209914325741146L;
	private final String authorizeUrl;
	private final String tokenUrl;
	private final String userUrl;
	private final String postUrl;

	protected OAuth2Platform(Context context, String appKey, String appSecret, String accessToken,
			String authorizeUrl, String tokenUrl, String userUrl, String postUrl) {
		super(context);
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.accessToken = accessToken;
		this.authorizeUrl = authorizeUrl;
		this.tokenUrl = tokenUrl;
		this.userUrl = userUrl;
		this.postUrl = postUrl;
	}

	@Override
	public boolean validation(boolean openAuth) {
		// Without a token, openAuth starts the sign-in and the share runs after it; otherwise a
		// verify error fires.
		if (!TextUtils.isEmpty(accessToken)) {
			return true;
		}
		if (openAuth) {
			dialog = Config.instance().getDialogBuilder().buildAuthorizationDialog(getContext(), this, false);
			dialog.show();
		} else {
			BShareMessageDispatcher.fireVerifyError(getPlatformType());
		}
		return false;
	}

	@Override
	public String getUrl() {
		return authorizeUrl + "?client_id=" + BSUtils.encodeUrl(appKey) + "&redirect_uri="
				+ BSUtils.encodeUrl(getCallbackUrl()) + "&response_type=code";
	}

	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		try {
			String body = "client_id=" + BSUtils.encodeUrl(appKey) + "&client_secret=" + BSUtils.encodeUrl(appSecret)
					+ "&grant_type=authorization_code&code=" + BSUtils.encodeUrl(uri.getQueryParameter("code"))
					+ "&redirect_uri=" + BSUtils.encodeUrl(getCallbackUrl());
			JSONObject json = new JSONObject(BSUtils.openUrl(tokenUrl, "POST", null,
					"application/x-www-form-urlencoded", body.getBytes("UTF-8")));
			String token = json.optString("access_token");
			if (!TextUtils.isEmpty(token)) {
				return saveTokenInfo(context, token, null, json.optString("expires_in"));
			}
		} catch (IOException e) {
			Log.e("bshare", "access token", e);
		} catch (JSONException e) {
			Log.e("bshare", "access token", e);
		}
		BShareMessageDispatcher.fireVerifyError(getPlatformType());
		return null;
	}

	@Override
	public UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo) {
		try {
			JSONObject json = new JSONObject(BSUtils.openUrl(
					userUrl + "?access_token=" + BSUtils.encodeUrl(tokenInfo.getToken()), "GET", null, null, null));
			return saveUserInfo(context, tokenInfo, json.getString("id"), json.getString("name"));
		} catch (Exception e) {
			Log.e("bshare", "user info", e);
			return null;
		}
	}

	@Override
	protected ShareResult shareDoing() {
		// The answer is the result; it is a success when it carries the new post's "id", and an
		// error answer gives its "error" message instead.
		try {
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("access_token", accessToken);
			fields.put("status", shareContent);
			String boundary = UUID.randomUUID().toString();
			String response = BSUtils.openUrl(postUrl, "POST", null, "multipart/form-data; boundary=" + boundary,
					BSUtils.generatePostBody(fields, boundary, "pic", img));
			JSONObject json = new JSONObject(response);
			sr.setSuccess(!json.has("error") && json.has("id"));
			sr.setResult(json.has("error") ? json.getString("error") : response);
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
			sr.setSuccess(false);
			sr.setResult(e.toString());
		}
		return sr;
	}

	@Override
	public void setAccessTokenAndSecret(Context ctx) {
		accessToken = BSUtils.getSharedPreference(ctx).getString(getPlatformType().getPlatformId() + "_access_token",
				null);
	}

	/**
	 * Keeps a non-empty token under "&lt;platformId&gt;_access_token"; saveExpiredTime keeps the
	 * expiry where the provider needs it.
	 */
	@Override
	public void setAccessTokenAndSecret(String accessToken, String accessTokenSecret, String expiredTime) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.expiredTime = expiredTime;
		if (TextUtils.isEmpty(accessToken)) {
			return;
		}
		BSUtils.getSharedPreference(getContext()).edit()
				.putString(getPlatformType().getPlatformId() + "_access_token", accessToken).commit();
		saveExpiredTime(getContext(), expiredTime);
	}

	protected void saveExpiredTime(Context context, String expiredTime) {
	}

	@Override
	public String getUserName(Context context) {
		SharedPreferences preferences = BSUtils.getSharedPreference(context);
		return preferences.getString(getPlatformType().getPlatformId() + "_user_name", null);
	}
}
