/*
 * Tests the rotating banner. start builds an AdlibCore for a key, binds an AdlibAdViewContainer
 * set as the activity's content, and routes the manager's messages to adsHandler, which records
 * each in events as what plus obj. Events read "1 name" for a success, "-1 …" for an entry's
 * failure, "2 …" for a click and "-2" for a whole round failing. Exchange banners show in web
 * views whose pages the test finishes through finishPages. TestPlatform's static flag and
 * counters, reset before each test, script a platform and count its calls; the current manager is
 * destroyed after each test.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotatingBannerTest extends AdTestSupport {

	private AdlibCore core;
	private AdlibAdViewContainer container;

	/** An app's manager: created with the key, its container bound (sized when given) and its handler set. */
	private void start(String key, int... size) {
		// Destroys the previous manager first, so only one rotation runs and events hold only the
		// new manager's messages.
		if (core != null) core.onDestroy(activity);
		events.clear();
		core = new AdlibCore(key);
		core.onCreate(activity);
		core.setAdsHandler(adsHandler);
		container = new AdlibAdViewContainer(activity);
		activity.setContentView(container);
		// Binds with a custom size only when exactly two numbers are given.
		if (size.length == 2) {
			core.bindAdsContainer(container, size[0], size[1]);
		} else {
			core.bindAdsContainer(container);
		}
	}

	@Before
	public void resetPlatform() {
		TestPlatform.reset();
	}

	@After
	public void destroy() {
		core.onDestroy(activity);
	}

	private String shownAfterPageFinished() {
		waitFor("the banner's page", () -> finishPages(container) > 0);
		// A demo key reports success as "ADLIBr-demo", so either form is accepted.
		waitFor("DID_SUCCEED", () -> events.contains("1 ADLIBr") || events.contains("1 ADLIBr-demo"));
		return html(shownPage());
	}

	/** The web view that shows: visible, in a visible exchange view, in the shown banner. */
	private WebView shownPage() {
		// After a refresh, more than one web view may hold a page; only one passes every
		// visibility check and sits in a banner that is still the container's child.
		for (WebView page : loadedWebViews(container)) {
			View exchange = (View) page.getParent();
			View banner = (View) exchange.getParent();
			if (page.getVisibility() == View.VISIBLE && exchange.getVisibility() == View.VISIBLE
					&& banner.getVisibility() == View.VISIBLE && banner.getParent() == container) {
				return page;
			}
		}
		return null;
	}

	@Test
	public void exchangeBannerShowsReportsClicksAndRefreshes() {
		start("BANNER-KEY");
		waitFor("the banner's page", () -> finishPages(container) > 0);
		waitFor("DID_SUCCEED", () -> events.contains("1 ADLIBr"));
		assertTrue(html(shownPage()).contains("Banner A"));

		AdlibAdBannerExchange exchange = (AdlibAdBannerExchange) shownPage().getParent();
		exchange.performClick();
		// Two clicks open the browser once, and runFor shows exactly one "2 ADLIBr".
		exchange.performClick();
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.url("/click/banner-a?")));
		assertTrue(browser.getDataString().contains("key=BANNER-KEY"));
		runFor(200);
		assertEquals(1, Collections.frequency(events, "2 ADLIBr"));

		waitFor("the refreshed banner", () -> finishPages(container) > 0 && html(shownPage()).contains("Banner B"));
		List<WebView> pages = loadedWebViews(container);
		// Only one loaded web view remains after the refresh.
		assertEquals(1, pages.size());
	}

	@Test
	public void demoSizedAndHalfBannersAskForTheirInventoryAndSize() {
		start("DEMO-KEY");
		// With an animation type set, the shown exchange view carries an animation.
		core.setAnimationType(AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT);
		assertTrue(shownAfterPageFinished().contains("Demo banner"));
		assertEquals("1", server.requests("/exchange").get(0).get("demo"));
		assertNotNull(((View) shownPage().getParent()).getAnimation());

		start("BANNER-KEY", 300, 100);
		assertTrue(shownAfterPageFinished().contains("Custom 300x100"));
		assertEquals("300x100", server.requests("/exchange").get(1).get("width") + "x" + server.requests("/exchange").get(1).get("height"));
		// A 300x100 request still leaves the container 320 dp wide.
		assertEquals(dp(320), container.getLayoutParams().width);

		start("BANNER-KEY");
		// Banner size 2 posts prod 3, and both the exchange view and the container become 250 dp
		// tall.
		core.setBannerSize(2);
		assertTrue(shownAfterPageFinished().contains("Half banner"));
		assertEquals("3", server.requests("/exchange").get(2).get("prod"));
		assertEquals(dp(250), ((View) shownPage().getParent()).getLayoutParams().height);
		assertEquals(dp(250), container.getLayoutParams().height);
	}

	private int dp(int size) {
		return AdlibPlatformManager.getInstance().dpToPx(activity, size);
	}

	@Test
	public void rotationWalksTheScheduleInOrderAndWrapsAfterASuccess() {
		start("ROTATION-KEY");
		waitFor("a second round", () -> events.size() >= 5);
		// The schedule is walked in order: a missing entry, an unmapped platform, a failed
		// exchange and then TestPlatform's success. After the success the walk wraps to the first
		// entry; no "-2" appears because one entry succeeded.
		assertEquals(Arrays.asList("-1 [SubAdlibAdView Empty] Missing", "-1 [SubAdlibAdView BindPlatform Error] Unmapped",
				"-1 ADLIBr", "1 TestPlatform", "-1 [SubAdlibAdView Empty] Missing"), events.subList(0, 5));
		assertFalse(events.contains("-2"));
	}

	@Test
	public void everyEntryFailingSendsBannerFailedWaitsAndShowsTheBackfillUntilASuccess() {
		TestPlatform.fail = true;
		View backfill = new View(activity);
		start("TEST-KEY");
		core.setBannerBackfillView(backfill);
		// With every entry failing, "-2" follows the single "-1" and the backfill joins the
		// container. With a fail delay of 3, the next round starts more than 2 s later, and its
		// success removes the backfill.
		core.setBannerFailDelayTime(3);
		waitFor("BANNER_FAILED", () -> events.contains("-2"));
		long failedAt = System.currentTimeMillis();
		assertEquals(Arrays.asList("-1 TestPlatform", "-2"), events);
		assertEquals(container, backfill.getParent());

		TestPlatform.fail = false;
		waitFor("a success", () -> events.contains("1 TestPlatform"));
		assertTrue(System.currentTimeMillis() - failedAt > 2000);
		assertNull(backfill.getParent());
	}

	@Test
	public void lostNetworkShowsTheBackfillAndOnlyThreeLostTicksInARowStopTheRotation() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		View backfill = new View(activity);
		start("TEST-KEY");
		core.setBannerBackfillView(backfill);
		waitFor("the backfill", () -> backfill.getParent() == container);
		assertTrue(events.contains("-1 Network Error"));

		// two more outages, each after the network came back
		for (int outage = 0; outage < 2; outage++) {
			// Each outage begins with the network back and one tick, which breaks the run of lost
			// ticks, so the rotation survives.
			shadowOf(connectivity).setActiveNetworkInfo(network);
			core.requestNextPlatform();
			shadowOf(connectivity).setActiveNetworkInfo(null);
			core.requestNextPlatform();
		}
		runFor(1500);
		assertTrue(core.refreshThread.isAlive());

		// These two ticks follow the loop's last lost tick, making three lost ticks in a row,
		// which stops the refresh thread.
		core.requestNextPlatform();
		core.requestNextPlatform();
		runFor(1500);
		assertFalse(core.refreshThread.isAlive());
	}

	@Test
	public void refreshIntervalOverridesTheEntrysSecondsAndRefreshOffStopsAfterASuccess() {
		start("SLOW-KEY");
		// A refresh interval of 1 overrides the entry's own seconds, so a second /exchange request
		// comes soon.
		core.setRefreshInterval(1);
		shownAfterPageFinished();
		waitFor("a refresh within the interval", () -> server.requests("/exchange").size() >= 2);

		start("TEST-KEY");
		// With refresh off, the platform is queried once and not again over 2.5 s.
		core.enableBannerRefresh(false);
		waitFor("a success", () -> events.contains("1 TestPlatform"));
		runFor(2500);
		assertEquals(1, TestPlatform.queries);
	}

	@Test
	public void pauseStopsTheRotationResumeRestartsItDestroyReleasesAll() {
		start("TEST-KEY");
		waitFor("a success", () -> events.contains("1 TestPlatform"));
		core.onPause(activity);
		runFor(300);
		// Waiting 300 ms first lets a query already under way finish before the count is taken.
		int queries = TestPlatform.queries;
		runFor(2500);
		assertEquals(queries, TestPlatform.queries);
		assertEquals(1, TestPlatform.pauses);

		core.onResume(activity);
		assertEquals(1, TestPlatform.resumes);
		waitFor("the rotation again", () -> TestPlatform.queries > queries);

		// Destroying the manager empties and detaches the container, blocks interstitials and
		// stops all queries.
		core.onDestroy(activity);
		runFor(300);
		int last = TestPlatform.queries;
		assertEquals(0, container.getChildCount());
		assertNull(container.getParent());
		assertTrue(core.isInterstitialBlocked());
		runFor(2000);
		assertEquals(last, TestPlatform.queries);
	}

	@Test
	public void alphaModeLoadsTheConfigFromTheAlphaUrl() {
		core = new AdlibCore("TEST-KEY");
		// Alpha mode must be set before onCreate; the config then comes only from the alpha URL.
		core.setAdlibAlphaMode(true);
		core.onCreate(activity);
		waitFor("the alpha config", core::isReady);
		core.setAdlibAlphaMode(false);
		assertEquals(1, server.requests("/alpha/config").size());
		assertEquals(0, server.requests("/config").size());
	}
}
