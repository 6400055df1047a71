/*
 * Implements every BShareHandler callback by only writing a debug log line, so it never changes
 * state or returns anything to the caller. It is Parcelable but has no fields: writeToParcel
 * writes nothing and CREATOR reads nothing back.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

/**
 * 默认处理器.
 * 
 */
public class DefaultHandler implements BShareHandler {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {

	}

	public static Parcelable.Creator<DefaultHandler> CREATOR = new Parcelable.Creator<DefaultHandler>() {
		public DefaultHandler[] newArray(int size) {
			return new DefaultHandler[size];
		}

		public DefaultHandler createFromParcel(Parcel in) {
			// Nothing was written, so nothing is read, and the result is null rather than a new
			// handler.
			return null;
		}
	};

	@Override
	public void onShareStart(PlatformType platform, BSShareItem item) {
		// Calls item.toString() directly, so a null item throws NullPointerException.
		Log.d("bshare", item.toString());
	}

	@Override
	public void onShareComplete(PlatformType platform, ShareResult shareResult) {
		Log.d("bshare", shareResult.toString());
	}
	
	@Override
	public void onVerifyError(PlatformType platform) {
		Log.d("bshare", "verify error");
	}
	
	@Override
	public void onVerifySuccess(PlatformType platform, TokenInfo tokenInfo) {
		Log.d("bshare", "verify success");
	}
	
	@Override
	public void onBulkShareStart(long stamp) {
		Log.d("bshare", "stamp=" + stamp);
	}
	
	@Override
	public void onBulkShareComplete(long stamp, int successNum, int failedNum, int authorizeNum) {
		// Logs all four counters together with the stamp that onBulkShareStart logged for the same
		// batch.
		Log.d("bshare", "stamp=" + stamp + ",success=" + successNum + ",failure" + failedNum + ",needAuth=" + authorizeNum);
	}
}
