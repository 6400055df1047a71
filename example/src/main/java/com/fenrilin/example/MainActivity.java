/*
 * On creation, turns on statistics and sets a WeChat app id in the shared Config, then asks the
 * library to show its share list for one item, with a Printer as the handler. Every callback the
 * Printer gets becomes one line of text that is both added to events and printed, so a test can
 * read the events afterwards.
 */
package com.fenrilin.example;

import android.app.Activity;
import android.os.Bundle;

import com.fenrilin.BShare;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.Config;
import com.fenrilin.core.DefaultHandler;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Shows the library's share list for one item and prints what the library reports. */
public class MainActivity extends Activity {

	/** Every event, as printed. */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.instance().setNeedStatistics(true);
		Config.instance().setWechatAppId("wx0example");
		BSShareItem item = new BSShareItem("Fenrilin", "Have a look: http://www.example.com/news", "http://www.example.com/news");
		BShare.instance(this).showShareList(this, item, new Printer());
	}

	/**
	 * events is a CopyOnWriteArrayList, so a test thread can read or iterate it while callbacks
	 * are adding to it.
	 */
	private void print(String event) {
		events.add(event);
		System.out.println("event: " + event);
	}

	/**
	 * Extends DefaultHandler and overrides six callbacks, each printing one line; the
	 * bulk-complete line leaves out the stamp.
	 */
	private class Printer extends DefaultHandler {

		@Override
		public void onShareStart(PlatformType platform, BSShareItem item) {
			print("share start " + platform);
		}

		@Override
		public void onShareComplete(PlatformType platform, ShareResult shareResult) {
			print("share complete " + platform + " " + shareResult);
		}

		@Override
		public void onVerifyError(PlatformType platform) {
			print("verify error " + platform);
		}

		@Override
		public void onVerifySuccess(PlatformType platform, TokenInfo tokenInfo) {
			print("verify success " + platform);
		}

		@Override
		public void onBulkShareStart(long stamp) {
			print("bulk start " + stamp);
		}

		@Override
		public void onBulkShareComplete(long stamp, int successNum, int failedNum, int authorizeNum) {
			print("bulk complete " + successNum + " ok, " + failedNum + " failed, " + authorizeNum + " to sign in");
		}
	}
}
