package com.fenrilin.platform;

import android.content.Context;
import android.net.Uri;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;

import java.io.Serializable;

/**
 * 分享平台. Serializable, since BShare hands some platforms to the main thread in a Bundle.
 */
public interface Platform extends Serializable {

	void setupAppkeyAndSecret(String appKey, String appSecret);

	void setTokenInfo(TokenInfo tokenInfo);

	void setShareItem(BSShareItem shareItem);

	/**
	 * Reads the stored token of this platform.
	 */
	void setAccessTokenAndSecret(Context ctx);

	void setAccessTokenAndSecret(String accessToken, String accessTokenSecret, String expiredTime);

	/**
	 * Returns true when the platform can share now. Otherwise, with openAuth, it starts the
	 * sign-in, or else fires a verify error.
	 */
	boolean validation(boolean openAuth);

	void share();

	/**
	 * The page a browser or sign-in dialog opens.
	 */
	String getUrl();

	String getCallbackUrl();

	TokenInfo retrieveTokenInfo(Context context, Uri uri);

	UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo);

	String getUserName(Context context);

	PlatformType getPlatformType();
}
