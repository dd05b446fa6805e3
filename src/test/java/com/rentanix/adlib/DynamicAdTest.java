/*
 * Tests the dynamic ad path in two forms. The first is a DynamicAdLoader built on an AdlibCore,
 * which reports to a main-looper handler (1 for a shown ad, 2 for a click, -1 for a failure) and
 * hands on the AdlibDynamicView it built. The second is AdlibImageAdView, which requests and shows
 * an image ad itself and reports through an AdlibAdListener. Tests drive the looper with waitFor
 * and runFor and move its clock with idleFor. They check impressions, clicks and posted fields
 * against the server's record.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicAdTest extends AdTestSupport {

	/** What the loader's handler heard: what, and the view it handed on. */
	private final List<Integer> heard = new ArrayList<>();
	private AdlibDynamicView shown;
	/**
	 * Records every what, and keeps the AdlibDynamicView passed in obj so a test can put the ad on
	 * screen.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			heard.add(msg.what);
			if (msg.obj instanceof AdlibDynamicView) shown = (AdlibDynamicView) msg.obj;
		}
	};

	/** A loader for the key's manager, asked at once, while the manager's config still loads. */
	private DynamicAdLoader load(String key) {
		AdlibCore core = new AdlibCore(key);
		core.onCreate(activity);
		// Asks for prod 2 at 320x480.
		DynamicAdLoader loader = new DynamicAdLoader(activity, core, 2, 320, 480, false);
		loader.loadWithHandler(handler);
		waitFor("the config", core::isReady);
		// The request is made before the config is ready. After it is ready, idleFor moves the
		// looper clock 500 ms so the loader's delayed steps run.
		idleFor(500);
		return loader;
	}

	/**
	 * Reads the private dynamicView by reflection, because the HTML test needs the view before any
	 * message hands it on.
	 */
	private static AdlibDynamicView rendered(DynamicAdLoader loader) throws Exception {
		Field view = DynamicAdLoader.class.getDeclaredField("dynamicView");
		view.setAccessible(true);
		return (AdlibDynamicView) view.get(loader);
	}

	@Test
	public void imageAdLoadsShowsCountsItsImpressionAndReportsOneClick() {
		load("IMAGE-KEY");
		waitFor("the image ad", () -> heard.contains(1));
		activity.setContentView(shown);
		// The impression is counted only once the view is attached to the activity.
		waitFor("the impression", () -> server.impressions() == 1);

		shown.performClick();
		// Two clicks open the click URL with the key appended, and runFor shows that only one
		// click message (2) follows the success (1).
		shown.performClick();
		Intent browser = nextStartedActivity();
		assertTrue(browser.getDataString().startsWith(server.url("/click/inters-image?key=IMAGE-KEY")));
		runFor(100);
		assertEquals(Arrays.asList(1, 2), heard);
	}

	@Test
	public void htmlAdSucceedsWhenItsPageFinishesAndFailsWhenNotWithin500ms() throws Exception {
		DynamicAdLoader loader = load("HTML-KEY");
		// An HTML ad succeeds only after its page finishes, which finishPages plays in place of
		// the host.
		waitFor("the page", () -> {
			try {
				return rendered(loader) != null && finishPages(rendered(loader)) > 0;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		waitFor("the success", () -> heard.contains(1));

		heard.clear();
		DynamicAdLoader late = load("HTML-KEY");
		waitFor("the page", () -> {
			try {
				// The check must wait for a view other than the first loader's, so that it looks
				// at late's own page, which is never finished.
				return rendered(late) != null && rendered(late) != rendered(loader);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Moving the clock 500 ms with the page still unfinished yields only -1.
		idleFor(500);
		assertEquals(Arrays.asList(-1), heard);
	}

	@Test
	public void failedRequestAndFailedImageReportMinusOne() {
		load("NOAD-KEY");
		waitFor("the failure", () -> heard.contains(-1));
		// BADIMAGE-KEY gets an ad whose image fails to load, which is also reported as -1.
		load("BADIMAGE-KEY");
		waitFor("the image's failure", () -> heard.size() == 2);
		assertEquals(Arrays.asList(-1, -1), heard);
	}

	/** What the image ad view's listener heard. */
	private final List<String> told = new ArrayList<>();
	/**
	 * Records the image ad view's callbacks as words, compared as lists below.
	 */
	private final AdlibAdListener listener = new AdlibAdListener() {
		@Override
		public void onReceiveAd() {
			told.add("received");
		}

		@Override
		public void onFailedToReceiveAd() {
			told.add("failed");
		}
	};

	@Test
	public void imageAdViewShowsTheImageCountsItsImpressionAndOpensTheClick() {
		AdlibImageAdView view = new AdlibImageAdView(activity, "IMAGE-KEY");
		view.setAdListener(listener);
		view.loadAd();
		waitFor("the config", () -> AdlibPlatformManager.getInstance().isInitializedConfig(activity, "IMAGE-KEY"));
		idleFor(500);
		waitFor("the image", view::isImageLoaded);
		idleFor(500);
		assertEquals(Arrays.asList("received"), told);
		// loadAd() with no size posts prod 2 at 320x480.
		assertEquals("2 320 480", String.join(" ", server.requests("/dynamic").get(0).get("prod"),
				server.requests("/dynamic").get(0).get("width"), server.requests("/dynamic").get(0).get("height")));

		activity.setContentView(view);
		waitFor("the impression", () -> server.impressions() == 1);
		view.openBrowser();
		assertEquals(view.getClickUrl(), nextStartedActivity().getDataString());
		// clearImage removes the child view and resets isImageLoaded.
		view.clearImage();
		assertEquals(0, view.getChildCount());
		assertFalse(view.isImageLoaded());
	}

	@Test
	public void imageAdViewReportsAFailedImageAndDoesNothingWithoutAKey() {
		AdlibImageAdView view = new AdlibImageAdView(activity, "BADIMAGE-KEY");
		view.setAdListener(listener);
		view.loadAd(320, 480);
		waitFor("the config", () -> AdlibPlatformManager.getInstance().isInitializedConfig(activity, "BADIMAGE-KEY"));
		idleFor(500);
		waitFor("the image's request", () -> server.requests("/img/").size() > 0);
		idleFor(500);
		waitFor("the failure", () -> told.equals(Arrays.asList("failed")) && view.getChildCount() == 0);

		// A view made without a key posts nothing; the /dynamic count stays at 1 from
		// BADIMAGE-KEY.
		new AdlibImageAdView(activity).loadAd();
		runFor(300);
		idleFor(500);
		assertEquals(1, server.requests("/dynamic").size());
		assertFalse(view.isImageLoaded());
	}
}
