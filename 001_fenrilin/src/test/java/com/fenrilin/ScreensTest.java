package com.fenrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Events events = new Events();

	@Before
	public void setUp() {
		BShare.instance(app).clearBShareHandler();
	}

	@Test
	public void shareListShowsPlatformsAndATapShares() {
		BSShareItem item = new BSShareItem("Title", "Text http://x.example/a", "http://x.example/a");
		BShare.instance(app).showShareList(app, item, events);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) BShare.shareList.findViewById(R.id.bs_share_button_list_view);
		assertEquals(6, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(5, null, list);
		assertEquals("SMS", ((TextView) row.findViewById(R.id.tv_bs_share_list_item)).getText().toString());
		row.findViewById(R.id.ll_bs_share_list_item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(events.log.contains("complete SMS true"));
	}
}
