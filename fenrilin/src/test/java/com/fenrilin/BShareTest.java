/*
 * Robolectric tests of the BShare facade and its stores, events, links, parcels and dialogs. The
 * tests share the process-wide BShare, Config and preference stores. setUp leaves one Events
 * handler registered and empties both stores, and tests that change Config restore it in finally.
 * Events fired from any thread are checked only after the main looper is idled.
 */
package com.fenrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BSUserInfo;
import com.fenrilin.core.BShareDialogBuilder;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.exception.InvalidShareParamsException;
import com.fenrilin.utils.BSUtils;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, accounts, events, stores, links, custom dialogs and settings. */
@RunWith(RobolectricTestRunner.class)
public class BShareTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Events events = new Events();
	private BShare bshare;

	@Before
	public void setUp() {
		bshare = BShare.instance(app);
		// Removes handlers left by earlier tests, which would otherwise log events too.
		bshare.clearBShareHandler();
		bshare.registerBShareHandler(events);
		// The stores are process-wide caches: each test starts from empty ones.
		BSTokenInfo.getInstance(app).removeAllTokenInfo(app);
		BSUserInfo.getInstance(app).getAllTokenInfo(app).clear();
	}

	@Test
	public void startKeepsTheDeviceIdOnceAndRegistersWeChat() {
		// Clearing deviceId makes instance() set it again. The second call must then reuse the
		// stored "uuid" rather than make a new one.
		ShareStatistic.deviceId = null;
		Config.instance().setWechatAppId("wx-start");
		BShare.instance(app);
		String uuid = BSUtils.getSharedPreference(app).getString("uuid", null);
		assertFalse(uuid.isEmpty());
		assertEquals(uuid, ShareStatistic.deviceId);
		// instance() registers the WeChat app id set in Config just before.
		assertTrue(WXAPIFactory.isRegistered("wx-start"));

		ShareStatistic.deviceId = null;
		BShare.instance(app);
		assertEquals(uuid, ShareStatistic.deviceId);
	}

	@Test
	public void accountsBindAndUnbind() {
		// KAIXIN gets a token and secret, RENREN a token and expiry "60", and QQMB only a secret.
		// A credential without a token does not bind.
		bshare.addCredential(app, PlatformType.KAIXIN, "t1", "s1", null);
		bshare.addCredential(app, PlatformType.RENREN, "t2", null, "60");
		bshare.addCredential(app, PlatformType.QQMB, null, "s3", null);
		assertTrue(bshare.isBindAccount(app, PlatformType.KAIXIN));
		assertFalse(bshare.isBindAccount(app, PlatformType.QQMB));
		assertEquals(Arrays.asList(PlatformType.KAIXIN, PlatformType.RENREN), bshare.getBindedAccount(app));
		// QQMB counts as unbound because its credential had no token.
		assertEquals(Arrays.asList(PlatformType.SINAMINIBLOG, PlatformType.SOHUMINIBLOG, PlatformType.QQMB),
				bshare.getUnbindedAccount(app));

		// Removing one platform leaves the other bound, and removeAllCredential then empties the
		// list.
		bshare.removeCredential(app, PlatformType.KAIXIN);
		assertFalse(bshare.isBindAccount(app, PlatformType.KAIXIN));
		assertTrue(bshare.isBindAccount(app, PlatformType.RENREN));
		bshare.removeAllCredential(app);
		assertTrue(bshare.getBindedAccount(app).isEmpty());
	}

	@Test
	public void eventsReachEveryHandlerOnTheMainThreadInOrder() throws Exception {
		Events second = new Events();
		bshare.registerBShareHandler(second);
		final BSShareItem item = new BSShareItem("t", "c", "http://x.example");
		// An array so the anonymous handler can record the thread that ran it.
		final Thread[] seen = new Thread[1];
		bshare.registerBShareHandler(new Events() {
			@Override
			public void onVerifyError(PlatformType platform) {
				seen[0] = Thread.currentThread();
			}
		});
		// Events fired off the main thread must still reach handlers on it, in firing order.
		Thread worker = new Thread(() -> {
			BShareMessageDispatcher.fireShareStart(PlatformType.QZONE, item);
			BShareMessageDispatcher.fireShareComplete(PlatformType.QZONE, new ShareResult(true, "r"));
			BShareMessageDispatcher.fireVerifySuccess(PlatformType.KAIXIN, new TokenInfo("k", "t", "s", null, PlatformType.KAIXIN));
			BShareMessageDispatcher.fireVerifyError(PlatformType.RENREN);
			BShareMessageDispatcher.fireBulkShareStart(7);
			BShareMessageDispatcher.fireBulkShareComplete(7, 1, 2, 3);
		});
		worker.start();
		worker.join();
		// Deliveries are queued on the main looper, and idle runs them so all six entries are
		// logged.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("start QZONE", "complete QZONE true", "verifySuccess KAIXIN", "verifyError RENREN",
				"bulkStart 7", "bulkComplete 7 1 2 3"), events.log);
		assertEquals(events.log, second.log);
		assertSame(Looper.getMainLooper().getThread(), seen[0]);

		bshare.removeBShareHandler(second);
		BShareMessageDispatcher.fireVerifyError(PlatformType.QQMB);
		shadowOf(Looper.getMainLooper()).idle();
		// After second is removed, events logs the seventh event, verifyError QQMB, but second
		// stays at 6.
		assertEquals(7, events.log.size());
		assertEquals(6, second.log.size());

		// A handler may unregister itself while an event is delivered.
		bshare.registerBShareHandler(new Events() {
			@Override
			public void onShareComplete(PlatformType platform, ShareResult shareResult) {
				// A handler that removes itself while an event is being delivered must not stop
				// delivery to the others. events still logs the completion at index 7.
				bshare.removeBShareHandler(this);
			}
		});
		BShareMessageDispatcher.fireShareComplete(PlatformType.QZONE, new ShareResult(true, "r"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("complete QZONE true", events.log.get(7));
	}

	@Test
	public void aShareWithoutPlatformFailsAndSharesNothing() {
		BSShareItem item = new BSShareItem("t", "c", "http://x.example");
		// With no platform, the share yields only a failed completion with a null platform, and no
		// start event.
		item.setPlatform(null);
		bshare.share(app, item);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("complete null false"), events.log);
	}

	@Test
	public void tokenStoreKeepsTokensInPreferences() {
		BSTokenInfo store = BSTokenInfo.getInstance(app);
		// The six-argument form carries user id "u1". A RENREN token under another key must not
		// show up in KAIXIN's "key" lookup.
		TokenInfo kaixin = new TokenInfo("key", "tok", "sec", "60", "u1", PlatformType.KAIXIN);
		store.saveTokenInfo(app, kaixin);
		store.saveTokenInfo(app, new TokenInfo("other", "tok2", null, null, "u2", PlatformType.RENREN));
		// Every caller gets the same store.
		store = BSTokenInfo.getInstance(app);
		assertEquals("u1", store.getTokenInfoByToken(app, "tok").getUserID());
		assertEquals(1, store.getTokenInfoByPlatformAndAppKey(app, PlatformType.KAIXIN, "key").size());
		assertTrue(store.getTokenInfoByPlatformAndAppKey(app, PlatformType.KAIXIN, "other").isEmpty());

		store.saveTokenInfo(app, new TokenInfo("key", "tok5", null, null, "u5", PlatformType.KAIXIN));
		// The tok3 entry replaces kaixin. Because tok3 belongs to user u5, it also displaces tok5,
		// which is the same platform and user, so tok, tok5 and tok3's old secret all go.
		store.updateTokenInfo(app, kaixin, new TokenInfo("key", "tok3", "sec3", null, "u5", PlatformType.KAIXIN));
		assertNull(BSTokenInfo.getInstance(app).getTokenInfoByToken(app, "tok"));
		assertNull(store.getTokenInfoByToken(app, "tok5"));
		assertEquals("sec3", BSTokenInfo.getInstance(app).getTokenInfoByToken(app, "tok3").getTokenSecret());

		BSTokenInfo.getInstance(app).removeTokenInfoByPlatform(app, PlatformType.KAIXIN);
		assertTrue(BSTokenInfo.getInstance(app).getTokenInfoByPlatform(app, PlatformType.KAIXIN).isEmpty());
		// Only the RENREN entry, for user u2, is left.
		assertEquals(1, BSTokenInfo.getInstance(app).getAllTokenInfo(app).size());
		// Removal by user takes the platform id string, here "renren".
		BSTokenInfo.getInstance(app).removeTokenInfoByPlatformAndUserID(app, "renren", "u2");
		assertTrue(BSTokenInfo.getInstance(app).getAllTokenInfo(app).isEmpty());

		// A new token for the same user replaces the old one; a removed token is gone.
		store.saveTokenInfo(app, kaixin);
		TokenInfo renewed = new TokenInfo("key", "tok4", "sec4", null, "u1", PlatformType.KAIXIN);
		store.saveTokenInfo(app, renewed);
		assertNull(store.getTokenInfoByToken(app, "tok"));
		store.removeTokenInfo(app, renewed);
		assertNull(store.getTokenInfoByToken(app, "tok4"));
	}

	@Test
	public void userStoreKeepsUsersInPreferences() {
		UserInfo user = new UserInfo();
		user.setPlatform(PlatformType.SOHUMINIBLOG);
		user.setUserId("u9");
		user.setNickname("Nick");
		BSUserInfo.getInstance(app).saveUserInfo(app, user);
		UserInfo read = BSUserInfo.getInstance(app).getUserInfoByPlatform(app, PlatformType.SOHUMINIBLOG).iterator().next();
		assertEquals("Nick", read.getNickname());
		// Rebuilt from the JSON, the copy keeps its platform and user id, so saving it replaces
		// the entry instead of adding one.
		UserInfo renamed = new UserInfo(user.getJsonString());
		renamed.setNickname("Nick 2");
		BSUserInfo.getInstance(app).saveUserInfo(app, renamed);
		read = BSUserInfo.getInstance(app).getUserInfoByPlatform(app, PlatformType.SOHUMINIBLOG).iterator().next();
		assertEquals("Nick 2", read.getNickname());
		// The user store also removes by platform id string and user id, which empties it.
		BSUserInfo.getInstance(app).removeTokenInfo(app, "sohuminiblog", "u9");
		assertTrue(BSUserInfo.getInstance(app).getAllTokenInfo(app).isEmpty());
	}

	@Test
	public void tokenAndUserSurviveJsonAndParcels() {
		// The five-argument form has no user id.
		TokenInfo token = new TokenInfo("key", "tok", "sec", "60", PlatformType.QQMB);
		TokenInfo fromJson = new TokenInfo(token.getJsonString());
		assertEquals(token.toString(), fromJson.toString());
		assertEquals(token.toString(), parcel(token, TokenInfo.CREATOR).toString());
		// Null fields come back empty from JSON, and an unknown platform id as no platform.
		TokenInfo empty = new TokenInfo(new TokenInfo(null, null, null, null, null, null).getJsonString());
		assertEquals("", empty.getToken());
		assertNull(empty.getPlatform());
		try {
			// Malformed JSON makes TokenInfo throw, while UserInfo below only leaves its fields
			// null.
			new TokenInfo("{not json");
			fail();
		} catch (RuntimeException expected) {
		}

		// The platform id "kaixin001" maps to KAIXIN.
		UserInfo user = new UserInfo("{\"nickname\":\"N\",\"userID\":\"7\",\"platformId\":\"kaixin001\"}");
		assertEquals(PlatformType.KAIXIN, user.getPlatform());
		assertEquals(user.toString(), new UserInfo(user.getJsonString()).toString());
		assertEquals(user.toString(), parcel(user, UserInfo.CREATOR).toString());
		assertNull(new UserInfo("{broken").getUserID());
	}

	@Test
	public void linksCarryTrackingAndParcelsKeepTheItem() throws Exception {
		Config.instance().setPublisherUUID("pub-1");
		BSShareItem item = new BSShareItem(PlatformType.QZONE, "A title", "Some text", "http://x.example/a b");
		// Worked example: the link is URL-encoded with the space as "+" ("a b" becomes "a+b"),
		// then publisherUuid pub-1 and site=qzone are appended. With a null argument, site still
		// comes out as qzone, the item's platform.
		assertEquals("http://www.bshare.cn/burl?url=http%3A%2F%2Fx.example%2Fa+b&publisherUuid=pub-1&site=qzone",
				item.getTrackUrl(null));
		// buildUrl encodes the track URL again as url, and title and summary are encoded with
		// spaces as "+".
		assertEquals("http://api.share.example/share_r/qzone.12?url=" + BSUtils.encodeUrl(item.getTrackUrl("qzone"))
				+ "&title=A+title&summary=Some+text&publisherUuid=pub-1", BSUtils.buildUrl(item));
		Config.instance().setShouldTrackBackClick(false);
		try {
			// With tracking off, url holds the plain encoded link instead.
			assertTrue(BSUtils.buildUrl(item).startsWith("http://api.share.example/share_r/qzone.12?url=http%3A%2F%2Fx.example%2Fa+b&"));
		} finally {
			Config.instance().setShouldTrackBackClick(true);
			Config.instance().setPublisherUUID(null);
		}
		try {
			// An empty link throws InvalidShareParamsException.
			BSUtils.buildUrl(new BSShareItem(PlatformType.QZONE, "t", "c", ""));
			fail();
		} catch (InvalidShareParamsException expected) {
		}

		item.setImg(new byte[] { 1, 2, 3 });
		BSShareItem copy = parcel(item, BSShareItem.CREATOR);
		// The text from "img=" on is cut from both strings, and the image bytes are compared on
		// their own with assertArrayEquals.
		assertEquals(item.toString().replaceAll("img=.*", ""), copy.toString().replaceAll("img=.*", ""));
		assertArrayEquals(item.getImg(), copy.getImg());
		item.setPlatform(null);
		item.setImg(null);
		copy = parcel(item, BSShareItem.CREATOR);
		// A null platform and a null image both come back null from a parcel.
		assertNull(copy.getPlatform());
		assertNull(copy.getImg());
	}

	@Test
	public void aDialogBuilderSuppliesTheDialogs() {
		final Dialog[] built = new Dialog[1];
		Config.instance().setDialogBuilder(new BShareDialogBuilder() {
			@Override
			public Dialog buildShareListDialog(Context context, BSShareItem item, BShareWindowHandler handler) {
				// Records the built dialog and returns it.
				return built[0] = new Dialog(context);
			}
		});
		try {
			bshare.showShareList(app, new BSShareItem("t", "c", "http://x.example"));
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(built[0]);
			// BShare.shareList holds the shown list, and dismissShareList hides it and clears the
			// field.
			assertSame(built[0], BShare.shareList);
			assertTrue(built[0].isShowing());
			bshare.dismissShareList();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(built[0].isShowing());
			assertNull(BShare.shareList);
		} finally {
			// A fresh default builder replaces the custom one so later tests get the standard
			// dialogs.
			Config.instance().setDialogBuilder(new BShareDialogBuilder());
		}
	}

	@Test
	public void settingsComeFromConfigAndVerifyOffFiresAVerifyError() {
		assertSame(Config.instance(), bshare.getBShareSDKConfig());
		// With verification off and no KAIXIN token after setUp, the share fires only a verify
		// error, with no start or completion.
		bshare.allowVerify(false);
		try {
			assertFalse(bshare.isAllowVerify());
			bshare.share(app, new BSShareItem(PlatformType.KAIXIN, "t", "c", "http://x.example"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Arrays.asList("verifyError KAIXIN"), events.log);
		} finally {
			bshare.allowVerify(true);
		}
	}

	private static <T extends Parcelable> T parcel(T value, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		value.writeToParcel(parcel, 0);
		// Rewinds to the start. Without it, the creator would read from the end of the written
		// data.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}
}
