package com.fenrilin.api.renren.connect;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps Renren's session (its access token and when it expires) in preferences of its own.
 */
public class AccessTokenManager {

	private static final String SESSION_PREFERENCE = "renren_sdk_session";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRE_TIME = "expire_time";

	private final SharedPreferences preferences;

	public AccessTokenManager(Context context) {
		preferences = context.getSharedPreferences(SESSION_PREFERENCE, Context.MODE_PRIVATE);
	}

	/**
	 * Stores a session that lasts expiresIn seconds from now; 0 or less keeps it until cleared.
	 */
	public void updateAccessToken(String accessToken, long expiresIn) {
		long expireTime = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0;
		preferences.edit().putString(KEY_ACCESS_TOKEN, accessToken).putLong(KEY_EXPIRE_TIME, expireTime).commit();
	}

	/**
	 * The stored token, or null when there is none or it has expired.
	 */
	public String getAccessToken() {
		long expireTime = preferences.getLong(KEY_EXPIRE_TIME, 0);
		if (expireTime > 0 && expireTime < System.currentTimeMillis()) {
			return null;
		}
		return preferences.getString(KEY_ACCESS_TOKEN, null);
	}

	public void clearPersistSession() {
		preferences.edit().clear().commit();
	}
}
