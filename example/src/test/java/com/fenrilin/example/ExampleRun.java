/*
 * Runs MainActivity under Robolectric with a local ProviderServer, finds the SMS row in the
 * share-list dialog, clicks it and waits for the share to complete. It then checks the SMS intent
 * the activity started, the start and complete events the handler recorded, and that the server
 * got exactly one statistics request, for site "sms". The server is stopped in finally, even when
 * an assertion fails.
 */
package com.fenrilin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrilin.stubs.ProviderServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs the example app: shows the share list, taps SMS, prints what the library did. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		ProviderServer server = ProviderServer.start();
		try {
			MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs the tasks posted to the main looper so the dialog opened in onCreate exists
			// before getLatestDialog is called.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			ListView list = (ListView) dialog.findViewById(id(app, "bs_share_button_list_view"));
			View sms = null;
			// Each row is inflated fresh from the adapter with no convert view; if no row reads
			// "SMS", sms stays null and the click throws NullPointerException.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				String name = ((TextView) row.findViewById(id(app, "tv_bs_share_list_item"))).getText().toString();
				System.out.println("share list: " + name);
				if (name.equals("SMS")) {
					sms = row.findViewById(id(app, "ll_bs_share_list_item"));
				}
			}
			System.out.println("tap: SMS");
			sms.performClick();
			// Polls for up to 10 seconds, idling the main looper each round, because the
			// completion event can arrive after the click returns.
			long end = System.currentTimeMillis() + 10000;
			while (!app.events.toString().contains("share complete SMS") && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			Intent sent = shadowOf(app).getNextStartedActivity();
			System.out.println("started: " + sent.getAction() + " " + sent.getData() + " sms_body=" + sent.getStringExtra("sms_body"));
			for (Map<String, String> stat : server.stats()) {
				System.out.println("statistics request: " + stat);
			}
			assertEquals(Intent.ACTION_SENDTO, sent.getAction());
			assertEquals("smsto:", sent.getDataString());
			assertTrue(sent.getStringExtra("sms_body").startsWith("Have a look: "));
			assertTrue(app.events.contains("share start SMS"));
			assertTrue(app.events.toString(), app.events.toString().contains("share complete SMS ShareResult [success=true"));
			assertEquals(1, server.stats().size());
			assertEquals("sms", server.stats().get(0).get("site"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Looks up an id resource by name in the app's own package; getIdentifier returns 0 when there
	 * is no such id.
	 */
	private static int id(MainActivity app, String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}
}
