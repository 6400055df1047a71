// A stand-in, for tests and the example, for the social providers' servers (Kaixin, Sina weibo,
// QQ weibo, Renren, Sohu weibo) and the share-statistics server, which can't be reached here.
// It listens on 127.0.0.1 port 80, and the hosts file beside it (stubs/hosts, passed to the JVM
// as -Djdk.net.hosts.file) maps the providers' host names there.
package com.fenrilin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every provider host on one HttpServer, choosing by the Host header and then the path.
 * All state is kept per instance and guarded by the instance's lock.
 */
public final class ProviderServer {

	private static final String KAIXIN = "api.kaixin001.com";
	private static final String STATS = "api.bshare.cn";
	/** OAuth 2 hosts: authorize, token, user and post paths. */
	private static final Map<String, String[]> OAUTH2 = Map.of(
			"api.weibo.com", new String[] { "/oauth2/authorize", "/oauth2/access_token",
					"/2/users/show.json", "/2/statuses/upload.json" },
			"open.t.qq.com", new String[] { "/cgi-bin/oauth2/authorize",
					"/cgi-bin/oauth2/access_token", "/api/user/info", "/api/t/add_pic" },
			"api.renren.com", new String[] { "/oauth/authorize", "/oauth/token",
					"/v2/user/login/get", "/v2/status/put" },
			"api.t.sohu.com", new String[] { "/oauth2/authorize", "/oauth2/access_token",
					"/users/show.json", "/statuses/upload.json" });
	private static final String BAD_GRANT = "{\"error\":\"invalid_grant\",\"error_code\":21325}";
	private static final String BAD_TOKEN = "{\"error\":\"invalid_access_token\",\"error_code\":21332}";
	private static final String BAD_REQUEST = "{\"error\":\"invalid_request\",\"error_code\":21323}";
	private static final Pattern OAUTH_PARAM = Pattern.compile("([A-Za-z0-9_.~%-]+)\\s*=\\s*\"([^\"]*)\"");
	private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern PART_FILE = Pattern.compile("(?i);\\s*filename=");

	private final HttpServer server;
	private final ExecutorService pool;
	private final Map<String, String> consumers = new HashMap<>();
	private final Map<String, RequestToken> requestTokens = new HashMap<>();
	private final Map<String, Code> codes = new HashMap<>();
	private final Map<String, Token> tokens = new HashMap<>();
	private final List<Post> posts = new ArrayList<>();
	private final List<Map<String, String>> stats = new ArrayList<>();
	private long counter = 100000;

	private ProviderServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "provider-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1:80 and answers until stop(). */
	public static ProviderServer start() throws IOException {
		ProviderServer s = new ProviderServer();
		s.server.start();
		return s;
	}

	/** Stops at once. */
	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Registers a Kaixin consumer app; only registered consumers are served. */
	public synchronized void consumer(String key, String secret) {
		consumers.put(key, secret);
	}

	/**
	 * Issues a fresh access token for that provider host to that user, as a finished sign-in
	 * would. For Kaixin a token secret comes too.
	 *
	 * @return {token, secret or null}
	 */
	public synchronized String[] grant(String host, String userId, String userName) {
		host = host.toLowerCase(Locale.ROOT);
		String secret = KAIXIN.equals(host) ? fresh() : null;
		String token = fresh();
		tokens.put(token, new Token(host, secret, userId, userName, null));
		return new String[] { token, secret };
	}

	/** A copy of the posts kept so far, in order. */
	public synchronized List<Post> posts() {
		return new ArrayList<>(posts);
	}

	/** A copy of each statistics request's decoded query parameters, in order. */
	public synchronized List<Map<String, String>> stats() {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> m : stats) {
			copy.add(new LinkedHashMap<>(m));
		}
		return copy;
	}

	/** A status or record kept by a provider. */
	public static final class Post {
		public final String host, token, text, id;
		public final int imageSize;

		private Post(String host, String token, String text, String id, int imageSize) {
			this.host = host;
			this.token = token;
			this.text = text;
			this.id = id;
			this.imageSize = imageSize;
		}

		@Override
		public String toString() {
			return "Post[" + host + " " + id + " \"" + text + "\" image " + imageSize + "]";
		}
	}

	private static final class RequestToken {
		final String secret, callback, consumer;
		String verifier;

		RequestToken(String secret, String callback, String consumer) {
			this.secret = secret;
			this.callback = callback;
			this.consumer = consumer;
		}
	}

	private static final class Code {
		final String host, clientId, redirectUri;

		Code(String host, String clientId, String redirectUri) {
			this.host = host;
			this.clientId = clientId;
			this.redirectUri = redirectUri;
		}
	}

	private static final class Token {
		/** consumer is null when any registered consumer may use the token. */
		final String host, secret, userId, userName, consumer;

		Token(String host, String secret, String userId, String userName, String consumer) {
			this.host = host;
			this.secret = secret;
			this.userId = userId;
			this.userName = userName;
			this.consumer = consumer;
		}
	}

	/** A request read in full, so the answer can be worked out under the lock. */
	private static final class Request {
		String method, host, path, rawPath, contentType, authorization;
		List<String[]> query;
		byte[] body;

		String query(String name) {
			return value(query, name);
		}

		boolean isForm() {
			return contentType != null && contentType.toLowerCase(Locale.ROOT)
					.startsWith("application/x-www-form-urlencoded");
		}

		boolean isMultipart() {
			return contentType != null && contentType.toLowerCase(Locale.ROOT)
					.startsWith("multipart/form-data");
		}
	}

	private static final class Response {
		final int status;
		final String contentType, body, location;

		Response(int status, String contentType, String body, String location) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
			this.location = location;
		}
	}

	/** The text fields and the image size of a multipart body. */
	private static final class Parts {
		final Map<String, String> fields = new LinkedHashMap<>();
		int imageSize;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Request r = new Request();
			r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
			int colon = host.lastIndexOf(':');
			if (colon >= 0 && host.indexOf(']', colon) < 0) {
				host = host.substring(0, colon);
			}
			r.host = host;
			r.path = ex.getRequestURI().getPath();
			r.rawPath = ex.getRequestURI().getRawPath();
			r.query = formPairs(ex.getRequestURI().getRawQuery());
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			r.authorization = ex.getRequestHeaders().getFirst("Authorization");
			r.body = ex.getRequestBody().readAllBytes();
			Response res;
			try {
				res = answer(r);
			} catch (RuntimeException e) {
				res = json(500, "{\"error\":\"" + esc(String.valueOf(e)) + "\"}");
			}
			send(ex, res);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, Response res) throws IOException {
		byte[] bytes = res.body == null ? new byte[0] : res.body.getBytes(StandardCharsets.UTF_8);
		if (res.contentType != null) {
			ex.getResponseHeaders().set("Content-Type", res.contentType);
		}
		if (res.location != null) {
			ex.getResponseHeaders().set("Location", res.location);
		}
		ex.sendResponseHeaders(res.status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	private synchronized Response answer(Request r) {
		if (KAIXIN.equals(r.host)) {
			return kaixin(r);
		}
		String[] paths = OAUTH2.get(r.host);
		if (paths != null) {
			return oauth2(r, paths);
		}
		if (STATS.equals(r.host) && "GET".equals(r.method) && "/share/stats.json".equals(r.path)) {
			Map<String, String> params = new LinkedHashMap<>();
			for (String[] p : r.query) {
				params.put(p[0], p[1]);
			}
			stats.add(params);
			return json(200, "{\"status\":\"ok\"}");
		}
		return notFound();
	}

	// ---- Kaixin, OAuth 1.0a ----

	private Response kaixin(Request r) {
		String p = r.path;
		boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
		if (get && "/oauth/authorize".equals(p)) {
			String t = r.query("oauth_token");
			RequestToken rt = t == null ? null : requestTokens.get(t);
			if (rt == null) {
				return kaixinError(r, "invalid oauth_token");
			}
			// The verifier is issued and the redirect sent at once, with no sign-in or consent
			// page, whereas Kaixin's real authorize page asks the user to sign in first.
			rt.verifier = fresh();
			return redirect(withQuery(rt.callback,
					"oauth_token=" + pct(t) + "&oauth_verifier=" + pct(rt.verifier)));
		}
		boolean known = post && ("/oauth/request_token".equals(p) || "/oauth/access_token".equals(p)
				|| "/records/add.json".equals(p)) || get && "/users/me.json".equals(p);
		if (!known) {
			return notFound();
		}
		List<String[]> oauth = oauthHeader(r.authorization);
		String consumerKey = value(oauth, "oauth_consumer_key");
		String consumerSecret = consumerKey == null ? null : consumers.get(consumerKey);
		if (consumerSecret == null) {
			return kaixinError(r, "invalid consumer");
		}
		String token = value(oauth, "oauth_token");
		String tokenSecret = "";
		RequestToken rt = null;
		Token at = null;
		if ("/oauth/access_token".equals(p)) {
			rt = token == null ? null : requestTokens.get(token);
			if (rt == null || !rt.consumer.equals(consumerKey)) {
				return kaixinError(r, "invalid oauth_token");
			}
			tokenSecret = rt.secret;
		} else if (!"/oauth/request_token".equals(p)) {
			at = token == null ? null : tokens.get(token);
			if (at == null || !KAIXIN.equals(at.host) || at.secret == null
					|| at.consumer != null && !at.consumer.equals(consumerKey)) {
				return kaixinError(r, "invalid oauth_token");
			}
			tokenSecret = at.secret;
		}
		if (!signed(r, oauth, consumerSecret, tokenSecret)) {
			return kaixinError(r, "signature_invalid");
		}
		switch (p) {
		case "/oauth/request_token": {
			String callback = value(oauth, "oauth_callback");
			if (callback == null || callback.isEmpty()) {
				return kaixinError(r, "oauth_callback missing");
			}
			String t = fresh(), s = fresh();
			requestTokens.put(t, new RequestToken(s, callback, consumerKey));
			return text("oauth_token=" + pct(t) + "&oauth_token_secret=" + pct(s)
					+ "&oauth_callback_confirmed=true");
		}
		case "/oauth/access_token": {
			String verifier = value(oauth, "oauth_verifier");
			if (rt.verifier == null || !rt.verifier.equals(verifier)) {
				return kaixinError(r, "invalid oauth_verifier");
			}
			requestTokens.remove(token);
			long n = next();
			String a = fresh(), as = fresh();
			tokens.put(a, new Token(KAIXIN, as, "kx" + n, "Kaixin user " + n, consumerKey));
			return text("oauth_token=" + pct(a) + "&oauth_token_secret=" + pct(as));
		}
		case "/users/me.json":
			return json(200, "{\"uid\":\"" + esc(at.userId) + "\",\"name\":\"" + esc(at.userName) + "\"}");
		default: {
			Parts parts = bodyParts(r);
			String id = String.valueOf(next());
			String content = parts.fields.getOrDefault("content", "");
			posts.add(new Post(KAIXIN, token, content, id, parts.imageSize));
			return json(200, "{\"rid\":" + id + "}");
		}
		}
	}

	private static Response kaixinError(Request r, String reason) {
		return json(401, "{\"error_code\":401,\"request\":\"" + esc(r.path) + "\",\"error\":\""
				+ esc(reason) + "\"}");
	}

	/** The parameters of an "OAuth k="v", ..." header, decoded; empty when there is none. */
	private static List<String[]> oauthHeader(String header) {
		List<String[]> params = new ArrayList<>();
		if (header == null || !header.trim().regionMatches(true, 0, "OAuth ", 0, 6)) {
			return params;
		}
		Matcher m = OAUTH_PARAM.matcher(header.trim().substring(6));
		while (m.find()) {
			params.add(new String[] { decode(m.group(1)), decode(m.group(2)) });
		}
		return params;
	}

	/** Checks an HMAC-SHA1 signature as RFC 5849 section 3.4 describes. */
	private static boolean signed(Request r, List<String[]> oauth, String consumerSecret,
			String tokenSecret) {
		String signature = value(oauth, "oauth_signature");
		if (signature == null || !"HMAC-SHA1".equals(value(oauth, "oauth_signature_method"))) {
			return false;
		}
		List<String[]> params = new ArrayList<>();
		for (String[] p : oauth) {
			if (p[0].startsWith("oauth_") && !"oauth_signature".equals(p[0])) {
				params.add(new String[] { pct(p[0]), pct(p[1]) });
			}
		}
		List<String[]> others = new ArrayList<>(r.query);
		if (r.isForm()) {
			others.addAll(formPairs(new String(r.body, StandardCharsets.UTF_8)));
		}
		for (String[] p : others) {
			params.add(new String[] { pct(p[0]), pct(p[1]) });
		}
		params.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : params) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(p[0]).append('=').append(p[1]);
		}
		String base = r.method + "&" + pct("http://" + r.host + r.rawPath) + "&" + pct(normalized.toString());
		String key = pct(consumerSecret) + "&" + pct(tokenSecret);
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- OAuth 2 code flow: weibo, QQ weibo, Renren, Sohu weibo ----

	private Response oauth2(Request r, String[] paths) {
		String p = r.path;
		boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
		if (get && paths[0].equals(p)) {
			String clientId = r.query("client_id"), redirectUri = r.query("redirect_uri");
			if (clientId == null || clientId.isEmpty() || redirectUri == null || redirectUri.isEmpty()) {
				return json(400, BAD_REQUEST);
			}
			// A code is issued on the first request, with no login or consent page, unlike the
			// real providers, whose authorize pages ask the user to sign in and approve the app.
			String code = fresh();
			codes.put(code, new Code(r.host, clientId, redirectUri));
			return redirect(withQuery(redirectUri, "code=" + pct(code)));
		}
		if (post && paths[1].equals(p)) {
			Map<String, String> form = bodyParts(r).fields;
			String c = form.get("code");
			Code code = c == null ? null : codes.get(c);
			String secret = form.get("client_secret");
			// client_id is not checked against a registered app, and any non-empty client_secret
			// is accepted, whereas the real token endpoints reject an app that is not registered
			// or a secret that is wrong.
			if (code == null || !code.host.equals(r.host)
					|| !code.clientId.equals(form.get("client_id"))
					|| !code.redirectUri.equals(form.get("redirect_uri"))
					|| !"authorization_code".equals(form.get("grant_type"))
					|| secret == null || secret.isEmpty()) {
				return json(400, BAD_GRANT);
			}
			codes.remove(c);
			long n = next();
			String uid = String.valueOf(n), token = fresh();
			tokens.put(token, new Token(r.host, null, uid, r.host + " user " + n, null));
			// expires_in is reported as 86400, but tokens in this stub never expire, while real
			// access tokens stop working once their lifetime is over.
			return json(200, "{\"access_token\":\"" + esc(token) + "\",\"expires_in\":86400,\"uid\":\""
					+ esc(uid) + "\"}");
		}
		if (get && paths[2].equals(p)) {
			Token t = oauth2Token(r.host, r.query("access_token"));
			if (t == null) {
				return json(401, BAD_TOKEN);
			}
			return json(200, "{\"id\":\"" + esc(t.userId) + "\",\"name\":\"" + esc(t.userName) + "\"}");
		}
		if (post && paths[3].equals(p)) {
			Parts parts = bodyParts(r);
			String token = parts.fields.get("access_token");
			if (oauth2Token(r.host, token) == null) {
				return json(401, BAD_TOKEN);
			}
			String status = parts.fields.getOrDefault("status", "");
			String id = String.valueOf(next());
			posts.add(new Post(r.host, token, status, id, parts.imageSize));
			return json(200, "{\"id\":\"" + id + "\",\"text\":\"" + esc(status) + "\"}");
		}
		return notFound();
	}

	private Token oauth2Token(String host, String token) {
		Token t = token == null ? null : tokens.get(token);
		return t != null && t.host.equals(host) ? t : null;
	}

	// ---- bodies ----

	/** The body's fields: multipart parts or, otherwise, form pairs (the last of a name wins). */
	private static Parts bodyParts(Request r) {
		if (r.isMultipart()) {
			return multipart(r.body, boundary(r.contentType));
		}
		Parts parts = new Parts();
		for (String[] p : formPairs(new String(r.body, StandardCharsets.UTF_8))) {
			parts.fields.put(p[0], p[1]);
		}
		return parts;
	}

	private static String boundary(String contentType) {
		for (String param : contentType.split(";")) {
			String s = param.trim();
			if (s.regionMatches(true, 0, "boundary=", 0, 9)) {
				s = s.substring(9);
				if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
					s = s.substring(1, s.length() - 1);
				}
				return s;
			}
		}
		return null;
	}

	/**
	 * Splits on "--boundary", leniently: no closing delimiter is needed, a CRLF before and
	 * after each delimiter is dropped, and empty pieces are skipped.
	 */
	private static Parts multipart(byte[] body, String boundary) {
		Parts parts = new Parts();
		if (boundary == null || boundary.isEmpty()) {
			return parts;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int start = at + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
				start += 2;
			}
			int next = indexOf(body, delim, start);
			int end = next < 0 ? body.length : next;
			if (next >= 0 && end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			part(parts, body, start, end);
			at = next;
		}
		return parts;
	}

	private static void part(Parts parts, byte[] body, int start, int end) {
		int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
		if (split < 0 || split + 4 > end) {
			return;
		}
		String headers = new String(body, start, split - start, StandardCharsets.UTF_8);
		int contentStart = split + 4;
		for (String line : headers.split("\r\n")) {
			if (!line.regionMatches(true, 0, "Content-Disposition:", 0, 20)) {
				continue;
			}
			String disposition = line.substring(20);
			if (PART_FILE.matcher(disposition).find()) {
				parts.imageSize = end - contentStart;
			} else {
				Matcher m = PART_NAME.matcher(disposition);
				if (m.find()) {
					parts.fields.put(m.group(1),
							new String(body, contentStart, end - contentStart, StandardCharsets.UTF_8));
				}
			}
			return;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** Decoded name=value pairs of a query string or form body, in order. */
	private static List<String[]> formPairs(String s) {
		List<String[]> pairs = new ArrayList<>();
		if (s == null || s.isEmpty()) {
			return pairs;
		}
		for (String piece : s.split("&")) {
			if (piece.isEmpty()) {
				continue;
			}
			int eq = piece.indexOf('=');
			String name = eq < 0 ? piece : piece.substring(0, eq);
			String value = eq < 0 ? "" : piece.substring(eq + 1);
			pairs.add(new String[] { decode(name), decode(value) });
		}
		return pairs;
	}

	// ---- small helpers ----

	private static String value(List<String[]> pairs, String name) {
		for (String[] p : pairs) {
			if (p[0].equals(name)) {
				return p[1];
			}
		}
		return null;
	}

	private long next() {
		return ++counter;
	}

	private static String fresh() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String withQuery(String uri, String query) {
		return uri + (uri.indexOf('?') >= 0 ? "&" : "?") + query;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** RFC 3986 percent-encoding: unreserved characters kept, all else %XX of the UTF-8 bytes. */
	private static String pct(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				sb.append(c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}

	/** Escapes a string for use inside JSON quotes. */
	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	private static Response json(int status, String body) {
		return new Response(status, "application/json; charset=utf-8", body, null);
	}

	private static Response text(String body) {
		return new Response(200, "text/plain; charset=utf-8", body, null);
	}

	private static Response redirect(String location) {
		return new Response(302, null, null, location);
	}

	private static Response notFound() {
		return json(404, "{\"error\":\"not_found\"}");
	}
}
