/*
 * Drives BShare's screens under Robolectric: the share list and more list dialogs, and the more,
 * editor and sign-in activities, checking what each lists and what a tap shares. Activities are
 * only recorded by the shadow application when started, so each test takes the next started intent
 * and builds the activity itself, after resolve checks which class the manifest sends that intent
 * to. List contents are read by asking each adapter for its rows. BShare's static shareList and
 * moreList fields point at the open dialogs and become null when they close. Config changes are
 * undone in finally blocks because Config is a singleton.
 */
package com.fenrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilin.activity.AuthorizationActivity;
import com.fenrilin.activity.MoreActivity;
import com.fenrilin.activity.ShareEditorActivity;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSUserInfo;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.stubs.ProviderServer;
import com.fenrilin.ui.MoreDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The share list, the more list, the more screen, the editor and the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Events events = new Events();

	@Before
	public void setUp() {
		// Handlers from other tests are cleared; these tests pass their Events object with each
		// call instead.
		BShare.instance(app).clearBShareHandler();
		Config.instance().setNeedStatistics(false);
	}

	@Test
	public void shareListShowsPlatformsAndATapShares() {
		BShare.instance(app).showShareList(app, new BSShareItem("Title", "Read http://x.example/a", "http://x.example/a"), events);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) BShare.shareList.findViewById(R.id.bs_share_button_list_view);
		// Only six rows appear: MORE is not listed as a row.
		assertEquals(Arrays.asList("Kaixin", "Renren", "Sina Weibo", "QQ Weibo", "Sohu Weibo", "SMS"), names(list));
		// The default list is fixed-size: the adapter's MORE removal works on a copy.
		assertTrue(Config.instance().getShareList().contains(PlatformType.MORE));
		assertEquals(View.VISIBLE, BShare.shareList.findViewById(R.id.bs_share_button_more).getVisibility());

		// Row 5 is SMS in the list named above.
		row(list, 5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		// The URL inside the text is replaced by a tracking link for the site "sms".
		assertEquals("Read http://www.bshare.cn/burl?url=http%3A%2F%2Fx.example%2Fa&publisherUuid=&site=sms",
				sms.getStringExtra("sms_body"));
		assertEquals(Arrays.asList("start SMS", "complete SMS true"), events.log);
		// With auto-close off, the list stays open after a share.
		assertTrue(BShare.shareList.isShowing());

		BShare.instance(app).hideShareList();
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding the list also clears the static reference.
		assertNull(BShare.shareList);
	}

	@Test
	public void shareListClosesAfterATapWhenAutoCloseIsOnAndMoreOpensTheMoreList() {
		Config.instance().setAutoCloseShareList(true);
		Config.instance().setShouldDisplayMore(false);
		try {
			BShare.instance(app).showShareList(app, new BSShareItem("Title", "Text", "http://x.example/a"));
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = BShare.shareList;
			// With shouldDisplayMore off the more button is GONE, but performClick below still
			// runs its listener and opens the more list.
			assertEquals(View.GONE, dialog.findViewById(R.id.bs_share_button_more).getVisibility());
			dialog.findViewById(R.id.bs_share_button_more).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(BShare.moreList instanceof MoreDialog);
			// With auto-close on, tapping the SMS row closes the list and clears BShare.shareList.
			row((ListView) dialog.findViewById(R.id.bs_share_button_list_view), 5).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertNull(BShare.shareList);
		} finally {
			Config.instance().setAutoCloseShareList(false);
			Config.instance().setShouldDisplayMore(true);
		}
	}

	@Test
	public void moreListShowsTheGivenPlatformsAndATapShares() {
		// Kept so the finally can restore the default after setMoreList(null) below.
		List<PlatformType> defaults = Config.instance().getMoreList();
		try {
			BShare.instance(app).showMoreList(Arrays.asList(PlatformType.TWITTER, PlatformType.SMS), app,
					new BSShareItem("Title", "Text", "http://x.example/a"), events);
			shadowOf(Looper.getMainLooper()).idle();
			ListView list = (ListView) BShare.moreList.findViewById(R.id.bs_more_list);
			assertEquals(Arrays.asList("Twitter", "SMS"), names(list));
			// Position 1 is SMS in the given list, which starts an ACTION_SENDTO intent.
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
			BShare.instance(app).dismissMoreList();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(BShare.moreList);
			// Without a more list the dialog is empty.
			Config.instance().setMoreList(null);
			BShare.instance(app).showMoreList(app, new BSShareItem("t", "c", "http://x.example"));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, ((ListView) BShare.moreList.findViewById(R.id.bs_more_list)).getAdapter().getCount());
		} finally {
			Config.instance().setMoreList(defaults);
		}
	}

	@Test
	public void moreScreenListsTheMorePlatformsForTheItemAndShares() {
		BShare.instance(app).showMoreActivity(app, new BSShareItem("Title", "Text", "http://x.example/a"), events);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// showMoreActivity only records the intent, so the activity is built here; it shows its
		// list in a dialog.
		Activity activity = Robolectric.buildActivity(resolve(intent, MoreActivity.class), intent).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.bs_more_list);
		assertEquals(13, list.getAdapter().getCount());
		// Position 1 shares to SMS, as the log below shows.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("start SMS", "complete SMS true"), events.log);
		assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the screen's dialog finishes the activity.
		assertTrue(activity.isFinishing());

		// Sharing to MORE opens the same screen.
		BShare.instance(app).share(app, new BSShareItem(PlatformType.MORE, "Title", "Text", "http://x.example/a"));
		// Sharing to MORE starts its intent after share returns, so the test waits for it.
		Events.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("bshare.share.more", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void editorSharesTheEditedText() {
		BShare.instance(app).showShareEditor(app, new BSShareItem(PlatformType.SMS, "Title", "Old text", "http://x.example"));
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The editor is started with the item's text, and its share button shares the item with
		// the edited text before finishing.
		Activity activity = Robolectric.buildActivity(resolve(intent, ShareEditorActivity.class), intent).setup().get();
		EditText text = (EditText) activity.findViewById(R.id.bs_share_edittext);
		assertEquals("Old text", text.getText().toString());
		text.setText("New text");
		activity.findViewById(R.id.bs_button_share).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("New text", shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signInScreenBindsTheAccount() throws Exception {
		// This class keeps no server of its own, so one is started here and stopped in finally to
		// free port 80 for other tests.
		ProviderServer server = ProviderServer.start();
		try {
			// The Sohu key is set here because this class's setUp sets no provider keys.
			Config.instance().setSohuAppkeyAndAppSecret("sohu-key", "sohu-secret");
			BShare.instance(app).tryAuthorize(app, PlatformType.SOHUMINIBLOG, events);
			Intent intent = shadowOf(app).getNextStartedActivity();
			Activity activity = Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
			WebView web = (WebView) activity.findViewById(R.id.bshare_web);
			// The activity loads the URL given in the intent's "url" extra into its WebView.
			assertEquals(intent.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
			Events.signIn(web);
			Events.waitFor(activity::isFinishing);
			// Only the verify callback fires: signing in through this screen shares nothing.
			assertEquals(Arrays.asList("verifySuccess SOHUMINIBLOG"), events.log);
			assertTrue(BShare.instance(app).isBindAccount(app, PlatformType.SOHUMINIBLOG));
			assertTrue(BSUserInfo.getInstance(app).getBindUserName(app, PlatformType.SOHUMINIBLOG).startsWith("api.t.sohu.com user"));
			assertEquals("Authorization succeeded", ShadowToast.getTextOfLatestToast());

			// A callback that the provider refuses fails the sign-in.
			BShare.instance(app).tryAuthorize(app, PlatformType.SOHUMINIBLOG, null);
			Activity refused = Robolectric.buildActivity(AuthorizationActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
			web = (WebView) refused.findViewById(R.id.bshare_web);
			// The server never issued this code, so the token exchange fails and the activity
			// finishes with the failure toast.
			shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/share?code=forged", null);
			Events.waitFor(refused::isFinishing);
			assertEquals("Authorization failed", ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	private static Class<? extends Activity> resolve(Intent intent, Class<? extends Activity> expected) {
		// Resolves the intent against the manifest and fails unless it targets the expected
		// activity class.
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		assertEquals(expected.getName(), name);
		return expected;
	}

	private static View row(ListView list, int position) {
		// Each row is inflated fresh, since null is passed as convertView; taps are sent to its
		// ll_bs_share_list_item child.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.ll_bs_share_list_item);
	}

	private static List<String> names(ListView list) {
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A more list row is itself a TextView, while a share list row holds
			// tv_bs_share_list_item.
			TextView name = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.tv_bs_share_list_item));
			names[i] = name.getText().toString();
		}
		return Arrays.asList(names);
	}
}
