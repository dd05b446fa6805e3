/*
 * Drives ExampleActivity under Robolectric against an AdServerStandIn server whose config URL
 * replaces AdlibConstants.CONFIG_URL. A polling loop advances the main looper in 50 ms steps and
 * completes web view pages. It taps the interstitial button once, past the midpoint, and turns a
 * started AdlibDialogActivity intent into a live activity. Real sleeps between steps let the HTTP
 * threads answer. At the end it saves screenshots, logs the server's counters and tears down the
 * activity and the server.
 */
package com.rentanix.adlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServerStandIn;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.platform.AdlibConstants;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the example screen under Robolectric with the ad server's stand-in, runs it for some
 * seconds (example.seconds, 8 by default) with the key example.key, prints what happened and
 * writes screenshots to target/example.png (and example-interstitial.png). It plays the host's
 * part that Robolectric lacks: a page given to a web view finishes loading, and a started
 * interstitial activity is launched.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	/**
	 * Web views already completed, compared by identity, so each instance gets onPageFinished once
	 * even though it is visited on every pass.
	 */
	private final Set<WebView> finished = Collections.newSetFromMap(new IdentityHashMap<>());

	@Test
	public void run() throws Exception {
		AdServerStandIn server = AdServerStandIn.start();
		// Set before the activity starts, because the config URL is read when a config load
		// begins.
		AdlibConstants.CONFIG_URL = server.url("/config");
		String key = System.getProperty("example.key", "EXAMPLE-KEY");
		long seconds = Long.getLong("example.seconds", 8);

		Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra(ExampleActivity.EXTRA_KEY, key);
		// setup runs create, start, resume and visible, so AdlibCore is created and resumed before
		// the loop begins.
		ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class, start).setup();
		View content = screen.get().getWindow().getDecorView();
		long end = System.currentTimeMillis() + seconds * 1000;
		boolean asked = false;
		AdlibDialogActivity dialog = null;
		while (System.currentTimeMillis() < end) {
			// Runs the main-looper tasks due within the next 50 ms of the looper clock; this is
			// where the banner and interstitial handlers get their messages.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			finishPages(content);
			// Fires once past the midpoint: with 8 seconds, the threshold is end minus 4000 ms, so
			// the tap comes about 4 s in.
			if (!asked && System.currentTimeMillis() > end - seconds * 500) {
				ExampleActivity.log("user taps: Show interstitial");
				screen.get().getInterstitialButton().performClick();
				asked = true;
			}
			// Robolectric records started activities instead of launching them; each one is taken
			// off the queue here, and any intent other than AdlibDialogActivity is dropped.
			Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (launched != null && AdlibDialogActivity.class.getName().equals(launched.getComponent().getClassName())) {
				// The data extra holds the ad response's data object; only its ad id is logged.
				JSONObject ad = new JSONObject(launched.getStringExtra("data")).getJSONObject("ad");
				ExampleActivity.log("interstitial activity started with ad " + ad.getString("id"));
				dialog = Robolectric.buildActivity(AdlibDialogActivity.class, launched).setup().get();
			}
			// Wall-clock pause so the request threads, which run outside the idled looper, can
			// finish.
			Thread.sleep(50);
		}

		screenshot(content, "target/example.png");
		if (dialog != null) {
			screenshot(dialog.getWindow().getDecorView(), "target/example-interstitial.png");
		}
		ExampleActivity.log("stand-in counted " + server.impressions() + " impressions, " + server.clicks() + " clicks, "
				+ server.requests("/exchange").size() + " exchange and " + server.requests("/dynamic").size() + " dynamic requests");
		// Tears down in lifecycle order so that AdlibCore gets onPause and onDestroy.
		screen.pause().stop().destroy();
		server.stop();
	}

	private static void screenshot(View view, String path) throws Exception {
		// Draws the view at its laid-out size; createBitmap rejects a zero width or height, so the
		// view must have been laid out.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(path)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ExampleActivity.log("screenshot: " + path);
	}

	/** The host's part: a page given to a web view finishes, and the page is printed. */
	private void finishPages(View view) {
		if (view instanceof WebView) {
			WebView page = (WebView) view;
			// Only a view that was given HTML through loadDataWithBaseURL and is not yet in
			// finished gets completed.
			if (shadowOf(page).getLastLoadDataWithBaseURL() != null && finished.add(page)) {
				ExampleActivity.log("banner page: " + shadowOf(page).getLastLoadDataWithBaseURL().data);
				// Calls the view's own WebViewClient the way a browser would when a page ends,
				// always with the same URL.
				shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				finishPages(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
