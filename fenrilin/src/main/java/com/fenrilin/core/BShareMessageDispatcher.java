/*
 * Routes share, authorization and bulk-share events from any thread to a shared list of listeners
 * on the Android main thread. Each fire method packs its arguments into a Message: the platform
 * and bulk counts go in a Bundle, and the share item, result or token goes in obj. It then posts
 * the Message to a main-looper Handler, and handleMessage unpacks the fields and calls the
 * matching callback on every registered listener. Delivery is asynchronous, so a fire method
 * returns before any listener has run.
 */
package com.fenrilin.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BShareMessageDispatcher {
	private static final int SHARE_START = 1;
	private static final int SHARE_COMPLETE = 2;
	private static final int AUTH_SUC = 3;
	private static final int AUTH_FAILED = 4;
	
	private static final int BULK_START = 5;
	private static final int BULK_COMPLETE = 6;
	
	private static final String KEY_BULK_STAMP = "stamp";
	private static final String KEY_BULK_SUCCESS  = "success";
	private static final String KEY_BULK_FAILURE = "failure";
	private static final String KEY_BULK_NEEDAUTH = "needauth";
	
	/**
	 * Copy-on-write lets registration change from any thread while the main thread iterates. A
	 * dispatch in progress works on a snapshot, so a listener removed mid-dispatch still receives
	 * that message. Duplicates are kept, so a listener added twice is called twice per event, and
	 * one remove drops only one copy.
	 */
	private static final List<BShareHandler> handlers = new CopyOnWriteArrayList<BShareHandler>();
	
	public static void registerHandler(BShareHandler handler) {
		handlers.add(handler);
	}
	
	public static void unregisterHandler(BShareHandler handler) {
		handlers.remove(handler);
	}
	
	public static void clearHandler() {
		handlers.clear();
	}
	
	/**
	 * Bound to the main looper, so every callback runs on the UI thread no matter which thread
	 * fired the event.
	 */
	private static final Handler HANDLER = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			PlatformType platform = msg.getData().getParcelable("platformType");
			
			// Every key is read for every message. Absent ones come back as 0, and the platform
			// comes back null for the two bulk events, which never put one.
			long stamp = msg.getData().getLong(KEY_BULK_STAMP, 0);
			int success = msg.getData().getInt(KEY_BULK_SUCCESS, 0);
			int failure = msg.getData().getInt(KEY_BULK_FAILURE, 0);
			int needAuth = msg.getData().getInt(KEY_BULK_NEEDAUTH, 0);
			
			switch (msg.what) {
			case SHARE_START:
				for (BShareHandler handler : handlers) {
					// The cast follows what: obj must be the type the matching fire method stores,
					// or a ClassCastException is thrown here on the main thread.
					handler.onShareStart(platform, (BSShareItem) msg.obj);
				}
				break;
			case SHARE_COMPLETE:
				for(BShareHandler handler : handlers) {
					handler.onShareComplete(platform, (ShareResult) msg.obj);
				}
				break;
			case AUTH_SUC:
				for (BShareHandler handler : handlers) {
					handler.onVerifySuccess(platform, (TokenInfo) msg.obj);
				}
				break;
			case AUTH_FAILED:
				for (BShareHandler handler : handlers) {
					handler.onVerifyError(platform);
				}
				break;
			case BULK_START:
				for (BShareHandler handler : handlers) {
					handler.onBulkShareStart(stamp);
				}
				break;
			case BULK_COMPLETE:
				for (BShareHandler handler : handlers) {
					handler.onBulkShareComplete(stamp, success, failure, needAuth);
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	public static void fireShareComplete(PlatformType platform, ShareResult result) {
		// obtainMessage takes a Message from the platform pool already targeted at HANDLER, so
		// sendMessage queues it for handleMessage.
		Message msg = HANDLER.obtainMessage(SHARE_COMPLETE);
		Bundle data = new Bundle();
		data.putParcelable("platformType", platform);
		msg.setData(data);
		msg.obj = result;
		HANDLER.sendMessage(msg);
	}
	
	public static void fireShareStart(PlatformType platform, BSShareItem item) {
		Message msg = HANDLER.obtainMessage(SHARE_START);
		Bundle data = new Bundle();
		data.putParcelable("platformType", platform);
		msg.setData(data);
		msg.obj = item;
		HANDLER.sendMessage(msg);
	}
	
	/**
	 * No obj is set, so listeners receive only the platform.
	 */
	public static void fireVerifyError(PlatformType platform) {
		Message msg = HANDLER.obtainMessage(AUTH_FAILED);
		Bundle data = new Bundle();
		data.putParcelable("platformType", platform);
		msg.setData(data);
		HANDLER.sendMessage(msg);
	}
	
	public static void fireVerifySuccess(PlatformType platform, TokenInfo tokenInfo) {
		Message msg = HANDLER.obtainMessage(AUTH_SUC);
		Bundle data = new Bundle();
		data.putParcelable("platformType", platform);
		msg.setData(data);
		msg.obj = tokenInfo;
		HANDLER.sendMessage(msg);
	}

	public static void fireBulkShareStart(long stamp) {
		Message msg = HANDLER.obtainMessage(BULK_START);
		Bundle data = new Bundle();
		data.putLong(KEY_BULK_STAMP, stamp);
		msg.setData(data);
		HANDLER.sendMessage(msg);
	}

	/**
	 * Example: fireBulkShareComplete(1000, 3, 1, 2) reaches each listener as
	 * onBulkShareComplete(1000, 3, 1, 2), with the values carried through the Bundle.
	 */
	public static void fireBulkShareComplete(long stamp, int success, int failure, int needauth) {
		Message msg = HANDLER.obtainMessage(BULK_COMPLETE);
		Bundle data = new Bundle();
		data.putLong(KEY_BULK_STAMP, stamp);
		data.putInt(KEY_BULK_SUCCESS, success);
		data.putInt(KEY_BULK_FAILURE, failure);
		data.putInt(KEY_BULK_NEEDAUTH, needauth);
		msg.setData(data);
		HANDLER.sendMessage(msg);
	}
}
