/*
 * Share lifecycle callbacks: the start and result of each platform's share, the outcome of
 * sign-in, and the start and counts of a bulk share, both given a stamp. Parcelable lets a handler
 * travel in an intent.
 */
package com.fenrilin.core;

import android.os.Parcelable;

/**
 * 分享事件处理器. BShareMessageDispatcher calls these on the main thread.
 */
public interface BShareHandler extends Parcelable {

	void onShareStart(PlatformType platform, BSShareItem item);

	void onShareComplete(PlatformType platform, ShareResult shareResult);

	void onVerifyError(PlatformType platform);

	void onVerifySuccess(PlatformType platform, TokenInfo tokenInfo);

	void onBulkShareStart(long stamp);

	void onBulkShareComplete(long stamp, int successNum, int failedNum, int authorizeNum);
}
