package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 分享目的平台. Each platform has an id (used in URLs, preference keys and the
 * "bshare_platform_item_&lt;id&gt;" icon) and the name of its display string. It travels in
 * parcels by ordinal, as BSShareItem does.
 */
public enum PlatformType implements Parcelable {

	UNKNOWN("unknown", "bshare_pn_unknown", false),
	EMAIL("email", "bshare_pn_email", false),
	SMS("sms", "bshare_pn_sms", false),
	MORE("more", "bshare_pn_more", false),
	WECHAT("wechat", "bshare_pn_wechat", false),
	WECHAT_PENGYOU("wechatpengyou", "bshare_pn_wechatpengyou", false),
	SINAMINIBLOG("sinaminiblog", "bshare_pn_sinaminiblog", true),
	SOHUMINIBLOG("sohuminiblog", "bshare_pn_sohuminiblog", true),
	QQMB("qqmb", "bshare_pn_qqmb", true),
	KAIXIN("kaixin001", "bshare_pn_kaixin", true),
	RENREN("renren", "bshare_pn_renren", true),
	QZONE("qzone", "bshare_pn_qzone", false),
	QQXIAQYOU("qqxiaoyou", "bshare_pn_qqxiaoyou", false),
	NETEASEMB("neteasemb", "bshare_pn_neteasemb", false),
	BAIDUCANG("baiducang", "bshare_pn_baiducang", false),
	BAIDUHI("baiduhi", "bshare_pn_baiduhi", false),
	IFENGMB("ifengmb", "bshare_pn_ifengmb", false),
	TWITTER("twitter", "bshare_pn_twitter", false),
	FACEBOOK("facebook", "bshare_pn_facebook", false),
	BGOOGLE("bgoogle", "bshare_pn_bgoogle", false),
	DELICIOUS("delicious", "bshare_pn_delicious", false),
	EVERNOTE("evernote", "bshare_pn_evernote", false);

	private final String platformId;
	private final String platfromName;
	private final boolean oauth;

	private PlatformType(String platformId, String platfromName, boolean oauth) {
		this.platformId = platformId;
		this.platfromName = platfromName;
		this.oauth = oauth;
	}

	public String getPlatformId() {
		return platformId;
	}

	/**
	 * 返回平台名称字符串资源的名字
	 */
	public String getPlatfromName() {
		return platfromName;
	}

	/**
	 * True for the platforms that sign in through OAuth.
	 */
	public boolean isOauth() {
		return oauth;
	}

	/**
	 * Returns null for an id that no platform has.
	 */
	public static PlatformType getPlatfromById(String platformId) {
		for (PlatformType type : values()) {
			if (type.platformId.equals(platformId)) {
				return type;
			}
		}
		return null;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}

	public static final Creator<PlatformType> CREATOR = new Creator<PlatformType>() {

		public PlatformType[] newArray(int size) {
			return new PlatformType[size];
		}

		public PlatformType createFromParcel(Parcel source) {
			return values()[source.readInt()];
		}
	};
}
