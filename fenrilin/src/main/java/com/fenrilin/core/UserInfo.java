/*
 * Holds a user's nickname, ID and platform and converts them to and from JSON and Parcel. Parsing
 * is lenient: a null object returns without changes, and malformed JSON is only logged, so
 * affected fields stay null. Equality and hashing use platform and userId but not nickname. The
 * Parcel write order must match the read order in CREATOR.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Parcelable {

	private PlatformType platform;

	private String nickname;

	private String userId;

	public UserInfo() {
	}

	public UserInfo(JSONObject obj) {
		parseJSON(obj);
	}

	public UserInfo(String userInfo) {
		try {
			// If the string is not valid JSON, the error is logged and all three fields stay null.
			parseJSON(new JSONObject(userInfo));
		} catch (JSONException e) {
			Log.e("UserInfo", "JSONException", e);
		}
	}

	private void parseJSON(JSONObject obj) {
		if (obj == null) {
			return;
		}
		try {
			// Each key is optional. If reading a value throws, fields already set are kept and the
			// remaining fields stay null.
			if (obj.has(KEY_NICKNAME))
				nickname = obj.getString(KEY_NICKNAME);
			if (obj.has(KEY_USERID))
				userId = obj.getString(KEY_USERID);
			if (obj.has(KEY_PLATFORM_ID))
				platform = PlatformType.getPlatfromById(obj.getString(KEY_PLATFORM_ID));
		} catch (JSONException e) {
			Log.e("UserInfo", "JSONException", e);
		}
	}

	public String getJsonString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_NICKNAME, nickname);
			obj.put(KEY_USERID, userId);
			// Only JSONException is caught, so a null platform throws NullPointerException here
			// instead of returning null.
			obj.put(KEY_PLATFORM_ID, platform.getPlatformId());
			return obj.toString();
		} catch (JSONException e) {
			Log.e("UserInfo", "JSONException", e);
			return null;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines platform and userId with multiplier 31 and leaves out nickname, so objects that
		// equals treats as equal always hash alike.
		result = prime * result + ((platform == null) ? 0 : platform.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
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
		UserInfo other = (UserInfo) obj;
		// Compares platforms with !=, so they match only when both fields refer to the same
		// instance or are both null.
		if (platform != other.platform)
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UserInfo [platform=" + platform + ", nickname=" + nickname + ", userId=" + userId + "]";
	}

	/**
	 * 返回用户所在平台
	 * @return
	 */
	public PlatformType getPlatform() {
		return platform;
	}

	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	/**
	 * 返回用户昵称
	 * @return
	 */
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * 返回用户id
	 * @return
	 */
	public String getUserID() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order nickname, userId, platform must match the setter order in createFromParcel.
		dest.writeString(nickname);
		dest.writeString(userId);
		dest.writeParcelable(platform, flags);
	}

	public static Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {
		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}

		@Override
		public UserInfo createFromParcel(Parcel source) {
			UserInfo userInfo = new UserInfo();
			userInfo.setNickname(source.readString());
			userInfo.setUserId(source.readString());
			userInfo.setPlatform(source.readParcelable(PlatformType.class.getClassLoader()));
			return userInfo;
		}
	};

	public static final String KEY_NICKNAME = "nickname";

	public static final String KEY_USERID = "userID";
	
	public static final String KEY_PLATFORM_ID = "platformId";

}
