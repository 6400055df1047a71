/*
 * Reports a completed share to a statistics endpoint with one blocking HTTP GET. A single shared
 * client is configured once in the static initializer. postShareStatistic builds the query from
 * the platform id, optional publisher UUID, item URL, device id and user id, and ends it with
 * type=12. deviceId is filled in by BShare.instance. Every failure is logged and swallowed, and
 * idle pooled connections are closed after each request.
 */
package com.fenrilin;

import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 
 * 分享统计：以GET方式请求统计接口（type=12），参数均经URL-Encode。
 * 
 */
public final class ShareStatistic {

	/**
	 * Shared by all calls. The thread-safe connection manager allows concurrent requests, up to 20
	 * connections in total.
	 */
	private static final HttpClient httpClient;
	private static final String STATISTIC_URL = "http://api.bshare.cn/share/stats.json";
	/**
	 * Package-private and set by BShare.instance; when it is empty, the di parameter is left out
	 * of the query.
	 */
	static String deviceId;

	static {

		final BasicHttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 20);

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		httpClient = new DefaultHttpClient(cm, params);
		// The socket and connect timeouts are 20000 ms each. Waiting for a pooled connection is
		// limited to 4000 ms, and so is the head-body timeout.
		httpClient.getParams().setParameter("http.socket.timeout", Integer.valueOf(20000));
		httpClient.getParams().setParameter("http.connection.timeout", Integer.valueOf(20000));
		httpClient.getParams().setParameter("http.connection-manager.timeout", Long.valueOf(4000L));
		httpClient.getParams().setParameter("http.protocol.head-body-timeout", Integer.valueOf(4000));
	}

	/**
	 * 分享后做统计
	 * 
	 * @param p
	 *            type.
	 * @param shareItem
	 *            share item
	 * @param uid
	 *            user id
	 */
	public static void postShareStatistic(PlatformType p, BSShareItem shareItem, String uid) {
		// A null platform or item sends nothing.
		if (p == null || shareItem == null) {
			return;
		}
		HttpResponse response;

		HttpGet request = null;
		try {
			// Each optional value is appended only when non-empty and is URL-encoded as UTF-8. For
			// example, "a b/c" becomes "a+b%2Fc". With no publisher UUID and no uid, the query
			// reads "?site=<id>&url=...&di=...&type=12".
			String requestUrl = STATISTIC_URL + "?site=" + p.getPlatformId();

			if (!TextUtils.isEmpty(Config.instance().getPublisherUUID())) {
				requestUrl = requestUrl + "&publisherUuid="
						+ URLEncoder.encode(Config.instance().getPublisherUUID(), "utf-8");
			}
			if (!TextUtils.isEmpty(shareItem.getUrl())) {
				requestUrl = requestUrl + "&url=" + URLEncoder.encode(shareItem.getUrl(), "utf-8");
			}
			if (!TextUtils.isEmpty(deviceId)) {

				requestUrl = requestUrl + "&di=" + URLEncoder.encode(deviceId, "utf-8");
			}
			if (!TextUtils.isEmpty(uid)) {

				requestUrl = requestUrl + "&ui=" + URLEncoder.encode(uid, "utf-8");
			}
			// type=12 is always appended last, whichever optional parameters are present.
			requestUrl = requestUrl + "&type=12";

			request = new HttpGet(requestUrl);

			Log.e("bShare", requestUrl);

			// Blocks the calling thread until a response arrives or a timeout fires.
			response = httpClient.execute(request);

			Log.e("bShare", String.valueOf(response.getStatusLine()));

			// Closing the content stream consumes the entity, which returns the connection to the
			// pool.
			response.getEntity().getContent().close();

		} catch (UnsupportedEncodingException e) {
			Log.e("bShare", "UnsupportedEncodingException", e);

		} catch (ClientProtocolException e) {
			Log.e("bShare", "ClientProtocolException", e);

		} catch (IOException e) {
			Log.e("bShare", "IOException", e);

		} catch (Exception e) {
			Log.e("bShare", "Unknown Exception", e);
		} finally {
			// Runs even when the request fails. Idle connections are closed immediately with a
			// zero idle time, so none stay open between reports.
			httpClient.getConnectionManager().closeExpiredConnections();
			httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);

		}

	}
}
