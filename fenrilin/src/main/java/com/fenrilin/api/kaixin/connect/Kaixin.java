/*
 * Builds and sends Kaixin API requests with OAuth 1.0a signing. getRequestToken and getAccessToken
 * keep the tokens Kaixin returns on the singleton; request and uploadContent then sign with the
 * access token and its secret. Every call goes through authorization(), which adds the standard
 * OAuth fields, signs the sorted pairs with HMAC-SHA1 and builds the header, and the request is
 * sent with BSUtils.openUrl. authorization() reads CONSUMER_KEY and CONSUMER_SECRET on each call,
 * so they need to be set first.
 */
package com.fenrilin.api.kaixin.connect;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.fenrilin.utils.BSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kaixin's OAuth 1.0a client: request token, authorize, access token, then HMAC-SHA1-signed
 * calls. The consumer key and secret are static; the tokens live on the one shared instance.
 */
public class Kaixin {

	/**
	 * Static and public, so they are shared by every user of the singleton and read at signing
	 * time.
	 */
	public static String CONSUMER_KEY;
	public static String CONSUMER_SECRET;

	private static final String API_ROOT = "http://api.kaixin001.com";
	private static final String REQUEST_TOKEN_PATH = "/oauth/request_token";
	private static final String ACCESS_TOKEN_PATH = "/oauth/access_token";
	private static final Kaixin instance = new Kaixin();

	private String requestToken;
	private String requestTokenSecret;
	private String accessToken;
	private String accessTokenSecret;

	private Kaixin() {
	}

	public static Kaixin getInstance() {
		return instance;
	}

	/**
	 * Asks for a request token for the callback and scope; true when one was issued.
	 */
	public boolean getRequestToken(Context context, String callback, String[] scope) throws IOException {
		// The callback is signed as an OAuth parameter, and the scope goes in the form body joined
		// by spaces: {"basic","create_records"} becomes "basic create_records".
		Map<String, String> oauth = new HashMap<String, String>();
		oauth.put("oauth_callback", callback);
		Bundle form = new Bundle();
		form.putString("scope", TextUtils.join(" ", scope));
		Map<String, String> answer = parseForm(call("POST", REQUEST_TOKEN_PATH, oauth, null, form, null));
		requestToken = answer.get("oauth_token");
		requestTokenSecret = answer.get("oauth_token_secret");
		return !TextUtils.isEmpty(requestToken) && !TextUtils.isEmpty(requestTokenSecret);
	}

	/**
	 * Trades the authorized request token and its verifier for an access token; true when one
	 * was issued.
	 */
	public boolean getAccessToken(Context context, String requestToken, String requestTokenSecret, String verifier)
			throws IOException {
		Map<String, String> oauth = new HashMap<String, String>();
		oauth.put("oauth_token", requestToken);
		oauth.put("oauth_verifier", verifier);
		// Signs with the request token secret; the stored access pair is replaced only when both
		// values come back.
		Map<String, String> answer = parseForm(call("POST", ACCESS_TOKEN_PATH, oauth, requestTokenSecret, null, null));
		if (TextUtils.isEmpty(answer.get("oauth_token")) || TextUtils.isEmpty(answer.get("oauth_token_secret"))) {
			return false;
		}
		accessToken = answer.get("oauth_token");
		accessTokenSecret = answer.get("oauth_token_secret");
		return true;
	}

	/**
	 * A call signed with the access token; params go in the query for GET, else in a form body.
	 */
	public String request(Context context, String path, Bundle params, String method) throws IOException {
		boolean get = "GET".equalsIgnoreCase(method);
		// For GET the params become the query and form is null, so call() signs them as the query;
		// a GET with null params sends no query string.
		return call(method.toUpperCase(), path, accessOauth(), accessTokenSecret, get ? null : params, get ? params : null);
	}

	/**
	 * Posts the params and at most one of the photos as multipart/form-data, signed with the
	 * access token.
	 */
	public String uploadContent(Context context, String path, Bundle params, Map<String, InputStream> photos)
			throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String key : params.keySet()) {
			fields.put(key, params.getString(key));
		}
		String photoName = "filename";
		byte[] photo = null;
		// With several photos the loop keeps the last entry; with none, photo stays null under the
		// name "filename".
		for (Map.Entry<String, InputStream> entry : photos.entrySet()) {
			photoName = entry.getKey();
			photo = BSUtils.readBytes(entry.getValue());
		}
		String boundary = UUID.randomUUID().toString();
		// Only the OAuth fields are signed here; the multipart fields are not passed to
		// authorization().
		return BSUtils.openUrl(API_ROOT + path, "POST", authorization("POST", path, accessOauth(), accessTokenSecret, null),
				"multipart/form-data; boundary=" + boundary, BSUtils.generatePostBody(fields, boundary, photoName, photo));
	}

	private Map<String, String> accessOauth() {
		Map<String, String> oauth = new HashMap<String, String>();
		oauth.put("oauth_token", accessToken);
		return oauth;
	}

	private String call(String method, String path, Map<String, String> oauth, String tokenSecret, Bundle form,
			Bundle query) throws IOException {
		// The form params are signed when present, otherwise the query; the same Bundle is then
		// sent as the body or as the query string.
		String header = authorization(method, path, oauth, tokenSecret, form == null ? query : form);
		String url = API_ROOT + path + (query == null ? "" : "?" + formString(query));
		return BSUtils.openUrl(url, method, header, "application/x-www-form-urlencoded",
				form == null ? null : formString(form).getBytes("UTF-8"));
	}

	/**
	 * The Authorization header: the OAuth parameters and their signature over the method, the
	 * URL and the query or form parameters.
	 */
	private static String authorization(String method, String path, Map<String, String> oauth, String tokenSecret,
			Bundle params) throws IOException {
		// Writes into the caller's map, so oauth_signature ends up there too; each call therefore
		// gets a fresh map, as accessOauth() and the token methods build.
		oauth.put("oauth_consumer_key", CONSUMER_KEY);
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_nonce", UUID.randomUUID().toString());
		oauth.put("oauth_version", "1.0");
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> entry : oauth.entrySet()) {
			pairs.add(percent(entry.getKey()) + "=" + percent(entry.getValue()));
		}
		if (params != null) {
			pairs.addAll(pairs(params));
		}
		// Sorts the encoded name=value strings so the base string has a fixed order, e.g.
		// "oauth_nonce=…" comes before "oauth_token=…".
		Collections.sort(pairs);
		String base = method + "&" + percent(API_ROOT + path) + "&" + percent(TextUtils.join("&", pairs));
		oauth.put("oauth_signature", sign(percent(CONSUMER_SECRET) + "&" + percent(tokenSecret), base));

		StringBuilder header = new StringBuilder("OAuth ");
		// The TreeMap puts the header fields in name order; 6 is the length of "OAuth ", so a
		// comma goes before every field except the first.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(oauth).entrySet()) {
			if (header.length() > 6) {
				header.append(", ");
			}
			header.append(percent(entry.getKey())).append("=\"").append(percent(entry.getValue())).append('"');
		}
		return header.toString();
	}

	private static String formString(Bundle params) {
		return TextUtils.join("&", pairs(params));
	}

	/**
	 * The encoded name=value pairs of the params, as both the form body and the signature use
	 * them.
	 */
	private static List<String> pairs(Bundle params) {
		List<String> pairs = new ArrayList<String>();
		for (String key : params.keySet()) {
			pairs.add(percent(key) + "=" + percent(params.getString(key)));
		}
		return pairs;
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> values = new HashMap<String, String>();
		// Parses the form-encoded answer as a query string, so percent escapes are decoded; a
		// repeated name keeps its first value.
		Uri uri = Uri.parse("http://localhost/?" + text);
		for (String name : uri.getQueryParameterNames()) {
			values.put(name, uri.getQueryParameter(name));
		}
		return values;
	}

	/**
	 * RFC 3986 percent-encoding, as OAuth 1.0a signs; null gives "".
	 */
	private static String percent(String value) {
		// Rewrites the encoder's '+' as %20, '*' as %2A and %7E back to '~'; for example, "a+b%7E"
		// becomes "a%20b~".
		return BSUtils.encodeUrl(value).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String sign(String key, String base) throws IOException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// The key is the encoded consumer secret, '&', then the encoded token secret; with no
			// token secret, as for the request token, the key ends in '&'.
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a bad key is rethrown as IOException, so callers handle a
			// single checked exception type.
			throw new IOException(e);
		}
	}

	public String getRequestToken() {
		return requestToken;
	}

	public String getRequestTokenSecret() {
		return requestTokenSecret;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	public void setAccessTokenSecret(String accessTokenSecret) {
		this.accessTokenSecret = accessTokenSecret;
	}
}
