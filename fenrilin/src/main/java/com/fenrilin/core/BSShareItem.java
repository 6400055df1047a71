/*
 * Parcelable holder for what is shared: target platform, title, text, link and an image given as
 * bytes or as a URL. It builds a tracking link by filling a URL template, and its Parcel form
 * writes and reads fields in one fixed order. Equality and hash depend on the link alone.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 分享内容对象
 *
 */
public class BSShareItem implements Parcelable {
	
	/**
	 * 分享目的平台
	 */
	private PlatformType platform;
	
	/**
	 * 分享标题
	 */
	private String title;
	
	/**
	 * 分享内容
	 */
	private String content;
	
	/**
	 * 分享链接
	 */
	private String url;
	
	/**
	 * 分享图片
	 */
	private byte[] img;
	
	/**
	 * 分享图片的Url
	 */
	private String imageUrl;
	
	/**
	 * ^1, ^2 and ^3 are TextUtils.expandTemplate slots, filled with the encoded link, the
	 * publisher UUID and the site id in that order.
	 */
	private static final String BURL_PATTERN = "http://www.bshare.cn/burl?url=^1&publisherUuid=^2&site=^3";

	
	/**
	 * parcelable用
	 */
	public static final Creator<BSShareItem> CREATOR = new Creator<BSShareItem>() {

		public BSShareItem[] newArray(int size) {
			return new BSShareItem[size];
		}
		
		public BSShareItem createFromParcel(Parcel source) {
			BSShareItem item = new BSShareItem();
			// The read order must match writeToParcel exactly: url, title, platform ordinal, image
			// URL, content, image length, image bytes.
			item.url = source.readString();
			item.title = source.readString();
			int platform = source.readInt();
			// -1 marks a null platform; other values are enum ordinals, so PlatformType's order
			// must be the same where the parcel is written and where it is read.
			if(platform != -1) {
				item.platform = PlatformType.values()[platform];
			}
			item.imageUrl = source.readString();
			item.content = source.readString();
			// The array is sized from the stored length before readByteArray fills it. An absent
			// image comes back as a zero-length array, which getImg reports as null.
			item.img = new byte[source.readInt()];
			source.readByteArray(item.img);
			return item;
		}
		 
	};
	
	public BSShareItem() {
	}
	
	/**
	 * The platform defaults to UNKNOWN, so such an item still passes validate when it has a URL.
	 */
	public BSShareItem(String title, String summary, String url) {
		this(PlatformType.UNKNOWN,title,summary,url);
	}
	

	public BSShareItem(PlatformType platform, String title, String summary,
			String url) {
		this.platform = platform;
		this.title = title;
		this.content = summary;
		this.url = url;
	}
	
	/**
	 * 返回分享目的平台
	 * @return 分享目的平台
	 */
	public PlatformType getPlatform() {
		return platform;
	}

	/**
	 * 设置分享目的平台
	 * @param platform 分享目的平台
	 */
	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	/**
	 * 返回分享标题
	 * @return 分享标题
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * 设置分享标题
	 * @param title 分享标题
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 返回分享内容
	 * @return 分享内容
	 */
	public String getContent() {
		return content;
	}

	/**
	 * 设置分享内容
	 * @param content 分享内容
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * 返回带数据统计的分享链接，若不需要数据统计，请使用getUrl()
	 * @param siteId 分享目的平台ID
	 * @return 分享链接
	 */
	public String getTrackUrl(String siteId) {
		// An empty link is written back to the field as "", so this getter can change the item.
		String publisherId = Config.instance().getPublisherUUID();
		if(TextUtils.isEmpty(url)) {
			url = "";
		}
		if(TextUtils.isEmpty(publisherId)) {
			publisherId = "";
		}
		// Without a site id, the platform's id is used, or an empty string when no platform is
		// set.
		if(TextUtils.isEmpty(siteId)) {
			siteId = platform != null ? platform.getPlatformId() : "";
		}
		
		// Only the link is URL-encoded: link "a b" becomes "a+b" in ^1, while the publisher and
		// site ids go in as given. If UTF-8 were unsupported, the raw link would be returned
		// instead.
		try {
			return TextUtils.expandTemplate(
					BURL_PATTERN,
					URLEncoder.encode(url, "UTF-8"),
					publisherId,
					siteId
					).toString();
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	/**
	 * 返回分享链接
	 * @return 分享链接
	 */
	public String getUrl() {
		// A null link is stored back as "", so this never returns null.
		if (url == null) {
			url = "";
		}
		return url;
	}

	/**
	 * 设置分享链接
	 * @param url 分享链接
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 返回分享图片数组
	 * @return 分享图片数组
	 */
	public byte[] getImg() {
		// Both null and empty arrays read as no image.
		if (img == null || img.length == 0) {
			return null;
		}
		return img;
	}

	/**
	 * 设置分享图片数组
	 * @param img 分享图片数组
	 */
	public void setImg(byte[] img) {
		this.img = img;
	}

	/**
	 * 返回分享图片的URL
	 * @return 分享图片的URL
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * 设置分享图片的URL
	 * @param imageUrl 分享图片的URL
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Only the link takes part, matching equals, so items with the same URL but different titles
	 * or platforms are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((url == null) ? 0 : url.hashCode());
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
		BSShareItem other = (BSShareItem) obj;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "BSShareItem [platform=" + platform + ", title=" + title
				+ ", summary=" + content + ", url="
				+ url + ", img=" + img + "]";
	}

	/**
	 * 是否合法，url和platform不能为空
	 * @return 合法性
	 */
	public boolean validate() {
		// Needs a non-empty link and any platform, UNKNOWN included.
		return !TextUtils.isEmpty(url) && platform != null;
	}
	
	public static Creator<BSShareItem> getCreate() {
		return CREATOR;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeInt(platform != null ? platform.ordinal() : -1);
		dest.writeString(imageUrl);
		dest.writeString(content);
		// The length goes first so createFromParcel can size its array; a null image is written as
		// empty.
		dest.writeInt(img == null ? 0 : img.length);
		dest.writeByteArray(img == null ? new byte[0] : img);
	}


}
