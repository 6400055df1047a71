/*
 * Records every callback the share dispatcher gives this handler as a short string in arrival
 * order, and keeps each share result object so tests can read its details. Both lists are
 * copy-on-write, so the test thread can read them while callbacks on other threads append. waitFor
 * polls a condition while running Robolectric's main looper, and signIn and webView build on it to
 * finish a provider sign-in inside a dialog's WebView.
 */
package com.fenrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.DefaultHandler;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A handler that records what the dispatcher delivers, and a wait that runs the main looper. */
class Events extends DefaultHandler {

	/**
	 * Each entry is the callback name followed by its platform or counts, for example "complete
	 * KAIXIN true"; tests compare whole lists, so this wording is part of their assertions.
	 */
	final List<String> log = new CopyOnWriteArrayList<>();
	/**
	 * Results are kept in completion order, so index 0 is the first share that completed since
	 * this handler was registered.
	 */
	final List<ShareResult> results = new CopyOnWriteArrayList<>();

	@Override
	public void onShareStart(PlatformType platform, BSShareItem item) {
		log.add("start " + platform);
	}

	@Override
	public void onShareComplete(PlatformType platform, ShareResult shareResult) {
		log.add("complete " + platform + " " + shareResult.isSuccess());
		results.add(shareResult);
	}

	@Override
	public void onVerifyError(PlatformType platform) {
		log.add("verifyError " + platform);
	}

	@Override
	public void onVerifySuccess(PlatformType platform, TokenInfo tokenInfo) {
		log.add("verifySuccess " + platform);
	}

	@Override
	public void onBulkShareStart(long stamp) {
		log.add("bulkStart " + stamp);
	}

	@Override
	public void onBulkShareComplete(long stamp, int successNum, int failedNum, int authorizeNum) {
		log.add("bulkComplete " + stamp + " " + successNum + " " + failedNum + " " + authorizeNum);
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The deadline is checked before each pass, so a condition that never holds fails as
			// "timed out" instead of hanging the run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Under Robolectric's paused looper, tasks posted to the main thread run only when the
			// test idles the looper, so completions posted by background work would never arrive
			// without this.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets background threads, such as HTTP calls to the local server,
				// make progress between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Follows the loaded sign-in page to its redirect, as the WebView would, and hands it over. */
	static void signIn(WebView web) throws Exception {
		// The page load can be posted, so this waits until loadUrl has been called before reading
		// the URL.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Robolectric's WebView fetches nothing, so the test makes the request itself; with
		// redirects off, the 302 from the authorize endpoint is seen and its Location, the
		// callback URL, is read instead of followed.
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		// The code under test sees the callback only through its WebViewClient, so it is handed
		// the redirect target the way a real WebView would report starting to load it.
		shadowOf(web).getWebViewClient().onPageStarted(web, conn.getHeaderField("Location"), null);
	}

	/** The first WebView under view. */
	static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Searches depth-first in child order and returns the first match, or null when the tree
		// holds no WebView.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
