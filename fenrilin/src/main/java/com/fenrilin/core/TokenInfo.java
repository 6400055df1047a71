/*
 * Holds one platform's credentials (app key, token, secret, expiry, user ID, platform) and
 * converts them between constructor arguments, JSON and Parcel. JSON goes in through parseJson,
 * which both JSON constructors use, and comes out through getJsonString; both use the key
 * constants at the end of the class. Parcel output from writeToParcel is read back field by field
 * in CREATOR, so the two must keep the same order. equals and hashCode use the token alone, so two
 * objects with the same token but different platforms compare equal.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo implements Parcelable {

	private String appKey;
	
	private String token;

	private String tokenSecret;

	private String expiredTime;

	private String userID;

	private PlatformType platform;

	/**
	 * Package-private so that CREATOR can build an empty instance and assign its fields directly.
	 */
	TokenInfo() {

	}

	public TokenInfo(String appKey, String token, String tokenSecret,
			String expiredTime, PlatformType platform) {
		this(appKey, token, tokenSecret, expiredTime,
				Constants.DEFAULT_USERID, platform);
	}

	public TokenInfo(String appKey, String token, String tokenSecret,
			String expiredTime, String userID, PlatformType platform) {
		super();
		this.appKey = appKey;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.expiredTime = expiredTime;
		this.platform = platform;
		this.userID = userID;
	}
	
	public TokenInfo(String token) {
		try {
			JSONObject jsonObj = new JSONObject(token);
			parseJson(jsonObj);
		} catch (JSONException e) {
			// Wraps the cause of the JSONException rather than the exception itself.
			throw new RuntimeException(e.getCause());
		}
	}
	
	public TokenInfo(JSONObject jsonObj) {
		parseJson(jsonObj);
	}
	
	/**
	 * A null object throws. A missing key gives "" for every string field but null for platform. A
	 * JSONException raised while reading a present key becomes a RuntimeException with a fixed
	 * message.
	 */
	private void parseJson(JSONObject jsonObj) {
		if (jsonObj == null) throw new RuntimeException("invalid json object, the object is empty or null!");
		try {
			this.appKey = jsonObj.has(APP_KEY) ? jsonObj.getString(APP_KEY) : "";
			this.token = jsonObj.has(TOKEN_KEY) ? jsonObj.getString(TOKEN_KEY) : ""; 
			this.tokenSecret = jsonObj.has(TOKEN_SECRET_KEY) ? jsonObj.getString(TOKEN_SECRET_KEY) : "";
			this.expiredTime = jsonObj.has(EXPIRED_KEY) ? jsonObj.getString(EXPIRED_KEY) : "";
			this.platform = jsonObj.has(PLATFORM_KEY) ? PlatformType.getPlatfromById(jsonObj.getString(PLATFORM_KEY)) : null;
			this.userID = jsonObj.has(USERID_KEY) ? jsonObj.getString(USERID_KEY) : "";
		} catch (JSONException e) {
			throw new RuntimeException("invalid json object, no required value!");
		}
	}
	
	/**
	 * Always emits all six keys, with null or empty values written as "". A null platform is
	 * therefore written as "", and parsing that output later calls getPlatfromById("") instead of
	 * leaving platform null. Returns "" if building the JSON fails.
	 */
	public String getJsonString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(APP_KEY, TextUtils.isEmpty(appKey) ? "" : appKey);
			obj.put(TOKEN_KEY, TextUtils.isEmpty(token) ? "" : token);
			obj.put(TOKEN_SECRET_KEY, TextUtils.isEmpty(tokenSecret) ? "" : tokenSecret);
			obj.put(EXPIRED_KEY, TextUtils.isEmpty(expiredTime) ? "" : expiredTime);
			obj.put(PLATFORM_KEY, platform == null ? "" : platform.getPlatformId());
			// Only null is checked here, but an empty userID produces the same "" either way.
			obj.put(USERID_KEY, userID == null ? "" : userID);
			return obj.toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Five strings, then the platform; createFromParcel reads them back in exactly this order.
		dest.writeString(appKey);
		dest.writeString(token);
		dest.writeString(tokenSecret);
		dest.writeString(expiredTime);
		dest.writeString(userID);
		dest.writeParcelable(platform, flags);
	}

	public static Parcelable.Creator<TokenInfo> CREATOR = new Parcelable.Creator<TokenInfo>() {
		@Override
		public TokenInfo[] newArray(int size) {
			return new TokenInfo[size];
		}

		@Override
		public TokenInfo createFromParcel(Parcel source) {
			TokenInfo t = new TokenInfo();
			t.appKey = source.readString();
			t.token = source.readString();
			t.tokenSecret = source.readString();
			t.expiredTime = source.readString();
			t.userID = source.readString();
			// Uses PlatformType's class loader so that readParcelable can find that class when
			// rebuilding the platform.
			t.platform = source.readParcelable(PlatformType.class
					.getClassLoader());
			return t;
		}
	};
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	public String getAppKey() {
		return this.appKey;
	}
	
	public void setUserID(String uid) {
		this.userID = uid;
	}
	
	public String getUserID() {
		// Replaces a null userID with "" and stores it, so this getter never returns null and may
		// change the object.
		if (this.userID == null) {
			this.userID = "";
		}
		return this.userID;
	}
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(String expiredTime) {
		this.expiredTime = expiredTime;
	}

	public PlatformType getPlatform() {
		return platform;
	}

	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only token contributes, matching equals. A null token gives 31 * 1 + 0 = 31.
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TokenInfo other = (TokenInfo) obj;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "TokenInfo [appKey=" + appKey + ", token=" + token
				+ ", tokenSecret=" + tokenSecret + ", expiredTime="
				+ expiredTime + ", userID=" + userID + ", platform=" + platform
				+ "]";
	}
	
	/**
	 * These JSON keys differ from the similarly named ones in Constants. For example, APP_KEY here
	 * is "appKey" while Constants.APP_KEY is "appkey".
	 */
	public static final String APP_KEY = "appKey";
	
	public static final String USERID_KEY = "userID";
	
	public static final String TOKEN_KEY = "token";
	
	public static final String TOKEN_SECRET_KEY = "tokenSecret";
	
	public static final String EXPIRED_KEY = "expired";
	
	public static final String PLATFORM_KEY = "platformId";
}
