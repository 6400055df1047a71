/*
 * Shares BSShareItems through the BShare singleton and checks two things: the strings Events
 * recorded, and what left the app, whether a URL loaded in a browser dialog, a started intent, the
 * WeChat request, or the posts, tokens and statistics held by ProviderServer. One ProviderServer
 * serves the whole class. BShare and Config are singletons that outlive a test, so setUp registers
 * a fresh Events and sets every key again, and a test that turns a Config flag off restores it in
 * finally. Platforms without a stored token go through signInAndPost: the share opens an
 * AuthorizeDialog, Events.signIn completes it, and the item is then posted.
 */
package com.fenrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fenrilin.api.kaixin.connect.KaixinError;
import com.fenrilin.api.renren.connect.AccessTokenManager;
import com.fenrilin.component.AuthorizeDialog;
import com.fenrilin.component.BrowserDialog;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSUserInfo;
import com.fenrilin.core.BaseWXEntryActivity;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.stubs.ProviderServer;
import com.fenrilin.utils.BSUtils;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sharing to each kind of platform, against the providers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlatformsTest {

	/**
	 * OAUTH2 and OAUTH2_HOSTS are parallel arrays: index i gives the host where platform i signs
	 * in and posts, and bound user names start with that host plus " user".
	 */
	private static final PlatformType[] OAUTH2 = { PlatformType.SINAMINIBLOG, PlatformType.QQMB, PlatformType.RENREN,
			PlatformType.SOHUMINIBLOG };
	private static final String[] OAUTH2_HOSTS = { "api.weibo.com", "open.t.qq.com", "api.renren.com", "api.t.sohu.com" };
	private static ProviderServer server;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Events events = new Events();
	private BShare bshare;

	/**
	 * An empty subclass that the WeChat test builds with answer intents, so the answer handling in
	 * BaseWXEntryActivity runs and reports to the handler.
	 */
	public static class WXEntryActivity extends BaseWXEntryActivity {
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = ProviderServer.start();
		// Uses the same key and secret that setUp gives Config for Kaixin; the server serves only
		// registered Kaixin consumers, so a mismatch turns every Kaixin call into a 401 "invalid
		// consumer".
		server.consumer("kx-key", "kx-secret");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		bshare = BShare.instance(app);
		// Handlers registered in earlier tests on the same singleton would also record callbacks;
		// clearing them first means each test starts with an empty log.
		bshare.clearBShareHandler();
		bshare.registerBShareHandler(events);
		Config config = Config.instance();
		// Statistics stay off so that only the Kaixin test, which turns them on, sends a
		// statistics request; that test expects exactly one.
		config.setNeedStatistics(false);
		config.setKaixinAppkeyAndAppSecret("kx-key", "kx-secret");
		config.setSinaAppkeyAndAppSecret("sina-key", "sina-secret");
		config.setQQMBAppkeyAndAppSecret("qq-key", "qq-secret");
		config.setRenrenAppkeyAndAppSecret("rr-key", "rr-secret");
		config.setSohuAppkeyAndAppSecret("sohu-key", "sohu-secret");
	}

	@Test
	public void webShareOpensTheBrowserOnTheShareUrl() throws Exception {
		BSShareItem item = new BSShareItem(PlatformType.QZONE, "Title", "Text", "http://x.example/q");
		bshare.share(app, item);
		// Passing null accepts the first BrowserDialog that appears, since no earlier dialog has
		// to be skipped.
		assertEquals(BSUtils.buildUrl(item), loadedUrl(null));
		assertEquals(Arrays.asList("start QZONE", "complete QZONE true"), events.log);

		// An OAuth platform whose OAuth flag is off is shared on the web too.
		Config.instance().setShouldUseKaixinOauth(false);
		try {
			item.setPlatform(PlatformType.KAIXIN);
			bshare.share(app, item);
			// QZONE's dialog is passed as the previous one, so the wait skips it and reads the
			// page of the dialog opened for KAIXIN.
			assertEquals(BSUtils.buildUrl(item), loadedUrl(ShadowDialog.getLatestDialog()));
			// The web share URL for Kaixin carries the app key that setUp put in Config.
			assertTrue(BSUtils.buildUrl(item).endsWith("&appKey=kx-key"));
		} finally {
			Config.instance().setShouldUseKaixinOauth(true);
		}
	}

	@Test
	public void emailHandsTheTextToTheMailChooser() {
		bshare.share(app, new BSShareItem(PlatformType.EMAIL, "Subject", "Body text", "http://x.example/e"));
		// The mail chooser is started after the share call returns, so the test waits for it; the
		// chooser's EXTRA_INTENT holds the ACTION_SEND intent.
		Events.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is trimmed so the check ignores whitespace around the text.
		assertEquals("Body text", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		assertEquals(Arrays.asList("start EMAIL", "complete EMAIL true"), events.log);
	}

	@Test
	public void weChatSendsTheItemAndTheEntryActivityReportsTheAnswer() {
		Config.instance().setWechatAppId("wx-app");
		BSShareItem item = new BSShareItem(PlatformType.WECHAT, "Title", "Text", "http://x.example/w");
		item.setImg(new byte[] { 9, 8 });
		BShare.instance(app).share(app, item);
		Events.waitFor(() -> events.log.contains("start WECHAT"));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest();
		assertEquals("Title", req.message.title);
		assertEquals("Text", req.message.description);
		assertArrayEquals(new byte[] { 9, 8 }, req.message.thumbData);
		// The link in the message is the item's tracking URL for the site "wechat", not the plain
		// item URL.
		assertEquals(item.getTrackUrl("wechat"), req.message.mediaObject.webpageUrl);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);

		// One answer for each case: success, cancel, refusal, and -1, which matches none of the
		// named codes and gives the generic failure message checked below.
		int[] answers = { BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, -1 };
		for (int answer : answers) {
			Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(BaseResp.EXTRA_ERR_CODE, answer)).setup();
		}
		// The answers are reported through the main looper, so it is idled once after all four
		// activities are built.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("start WECHAT", "complete WECHAT true", "complete WECHAT false",
				"complete WECHAT false", "complete WECHAT false"), events.log);
		assertNull(events.results.get(0).getResult());
		assertEquals("Share cancelled", events.results.get(1).getResult());
		assertEquals("WeChat refused the share", events.results.get(2).getResult());
		assertEquals("WeChat share failed", events.results.get(3).getResult());

		// A WeChat too old for the friends' circle gets no request.
		WXAPIFactory.installedVersion = BaseWXEntryActivity.TIMELINE_SUPPORTED_VERSION - 1;
		try {
			item.setPlatform(PlatformType.WECHAT_PENGYOU);
			bshare.share(app, item);
			Events.waitFor(() -> events.log.contains("complete WECHAT_PENGYOU false"));
		} finally {
			WXAPIFactory.installedVersion = BaseWXEntryActivity.TIMELINE_SUPPORTED_VERSION;
		}
	}

	@Test
	public void kaixinPostsWithAStoredTokenAndSendsStatistics() throws Exception {
		// grant returns a token and, for Kaixin, a token secret; storing both with addCredential
		// lets the share sign its requests without any sign-in.
		String[] grant = server.grant("api.kaixin001.com", "kx7", "Seven");
		bshare.addCredential(app, PlatformType.KAIXIN, grant[0], grant[1], null);
		BSShareItem item = new BSShareItem(PlatformType.KAIXIN, "Title", "Look http://x.example/k", "http://x.example/k");
		item.setImg(new byte[] { 1, 2, 3, 4, 5 });
		share(item, "complete KAIXIN true");
		// The first share ran with statistics off, so only this second share sends a statistics
		// request.
		Config.instance().setNeedStatistics(true);
		share(item, "complete KAIXIN true");
		// The statistics request can arrive after the completion callback, so it is waited for
		// separately.
		Events.waitFor(() -> !server.stats().isEmpty());

		List<ProviderServer.Post> posts = server.posts();
		// The last post is the one from the second share.
		ProviderServer.Post post = posts.get(posts.size() - 1);
		assertEquals(grant[0], post.token);
		// The URL inside the text is replaced by the item's tracking URL for "kaixin001".
		assertEquals("Look " + item.getTrackUrl("kaixin001"), post.text);
		// 5 is the byte count of the image set above, measured by the server from the multipart
		// file part.
		assertEquals(5, post.imageSize);
		List<Map<String, String>> sent = server.stats();
		assertEquals(1, sent.size());
		Map<String, String> stats = sent.get(0);
		assertEquals("kaixin001", stats.get("site"));
		assertEquals("http://x.example/k", stats.get("url"));
		assertEquals("12", stats.get("type"));
		// The upload body ends with the closing delimiter.
		assertTrue(new String(BSUtils.generatePostBody(Map.of("content", "c"), "B", "filename", new byte[] { 1 }),
				StandardCharsets.UTF_8).endsWith("\r\n--B--\r\n"));
	}

	@Test
	public void aProviderErrorAnswerIsAFailedResult() {
		// The server does not know this token and answers with its Kaixin 401 error, which reaches
		// the handler as a KaixinError result carrying that code.
		bshare.addCredential(app, PlatformType.KAIXIN, "unknown-token", "unknown-secret", null);
		share(new BSShareItem(PlatformType.KAIXIN, "Title", "Text", "http://x.example/k"), "complete KAIXIN false");
		assertEquals(401, ((KaixinError) events.results.get(0).getResult()).getErrorCode());

		// Sohu uses OAuth 2, so no secret is stored. Results accumulate, so Sohu's failure is at
		// index 1 and its result is the provider's error string.
		bshare.addCredential(app, PlatformType.SOHUMINIBLOG, "unknown-token", null, null);
		share(new BSShareItem(PlatformType.SOHUMINIBLOG, "Title", "Text", "http://x.example/s"), "complete SOHUMINIBLOG false");
		assertEquals("invalid_access_token", events.results.get(1).getResult());
	}

	@Test
	public void kaixinSignsInThroughTheDialogThenPosts() throws Exception {
		signInAndPost(PlatformType.KAIXIN);
		// The server names users who signed in to Kaixin "Kaixin user" followed by a counter.
		assertTrue(BSUserInfo.getInstance(app).getBindUserName(app, PlatformType.KAIXIN).startsWith("Kaixin user"));
	}

	@Test
	public void oauth2PlatformsSignInThenPostWithTheStoredToken() throws Exception {
		for (int i = 0; i < OAUTH2.length; i++) {
			// signInAndPost compares the whole log, so it is cleared before each platform.
			events.log.clear();
			signInAndPost(OAUTH2[i]);
			assertTrue(BSUserInfo.getInstance(app).getBindUserName(app, OAUTH2[i]).startsWith(OAUTH2_HOSTS[i] + " user"));
			// Shared again, the stored token is used.
			share(new BSShareItem(OAUTH2[i], "Again", "Text", "http://x.example/2"), "complete " + OAUTH2[i] + " true");
			List<ProviderServer.Post> posts = server.posts();
			assertEquals(OAUTH2_HOSTS[i], posts.get(posts.size() - 1).host);
			// The second post must carry the same token as the post made right after sign-in.
			assertEquals(posts.get(posts.size() - 2).token, posts.get(posts.size() - 1).token);
		}
		// The token answer's expires_in of 86400 is kept as a string in shared preferences.
		assertEquals(BSUtils.getSharedPreference(app).getString("sinaminiblog_expired_in", null), "86400");
		// Renren's token is also what AccessTokenManager reads, and removeCredential clears it
		// there as well as unbinding the account.
		assertEquals(BSUtils.getSharedPreference(app).getString("renren_access_token", null),
				new AccessTokenManager(app).getAccessToken());
		bshare.removeCredential(app, PlatformType.RENREN);
		assertNull(new AccessTokenManager(app).getAccessToken());
		assertFalse(bshare.isBindAccount(app, PlatformType.RENREN));
	}

	@Test
	public void withVerifyOffAnUnboundPlatformFiresAVerifyError() {
		// With verify off, an unbound platform gets only a verify error: no dialog, and no start
		// or complete callback.
		bshare.allowVerify(false);
		try {
			for (PlatformType type : OAUTH2) {
				bshare.share(app, new BSShareItem(type, "Title", "Text", "http://x.example"));
			}
			// The errors are delivered through the main looper, so it is idled once after all four
			// shares.
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			bshare.allowVerify(true);
		}
		assertEquals(Arrays.asList("verifyError SINAMINIBLOG", "verifyError QQMB", "verifyError RENREN",
				"verifyError SOHUMINIBLOG"), events.log);
	}

	/** Without a token the sign-in dialog opens; signed in, the token and user are kept and the item posted. */
	private void signInAndPost(PlatformType type) throws Exception {
		// Taking the count first means the new post's index equals this count.
		int posted = server.posts().size();
		BSShareItem item = new BSShareItem(type, "Title", "Text", "http://x.example/s");
		item.setImg(new byte[] { 7, 7, 7 });
		bshare.share(app, item);
		// No wait comes first, so share must have opened the sign-in dialog before it returns.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AuthorizeDialog);
		Events.signIn(Events.webView(dialog.getWindow().getDecorView()));
		Events.waitFor(() -> events.log.contains("complete " + type + " true"));
		// The order shows that sign-in finishes before the share starts.
		assertEquals(Arrays.asList("verifySuccess " + type, "start " + type, "complete " + type + " true"), events.log);
		assertTrue(bshare.isBindAccount(app, type));
		assertEquals(posted + 1, server.posts().size());
		// 3 is the byte count of the image set above.
		assertEquals(3, server.posts().get(posted).imageSize);
	}

	private void share(BSShareItem item, String completion) {
		// Waits on the number of results, which grows only on completion, and then checks that the
		// last log line is the expected completion.
		int before = events.results.size();
		bshare.share(app, item);
		Events.waitFor(() -> events.results.size() > before);
		assertEquals(completion, events.log.get(events.log.size() - 1));
	}

	/** The page that the next browser dialog after previous loads. */
	private String loadedUrl(Dialog previous) {
		// The wait ends only when the latest dialog is a BrowserDialog other than previous, so a
		// dialog left from an earlier share is not read again.
		Events.waitFor(() -> ShadowDialog.getLatestDialog() != previous
				&& ShadowDialog.getLatestDialog() instanceof BrowserDialog);
		WebView web = Events.webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		Events.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}
}
