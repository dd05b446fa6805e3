package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotatingBannerTest extends AdTestSupport {

	private AdlibCore core;
	private AdlibAdViewContainer container;

	private void start(String key) {
		core = new AdlibCore(key);
		core.onCreate(activity);
		core.setAdsHandler(adsHandler);
		container = new AdlibAdViewContainer(activity);
		activity.setContentView(container);
		core.bindAdsContainer(container);
	}

	@After
	public void destroy() {
		if (core != null) core.onDestroy(activity);
	}

	/** The web view that shows: visible, in a visible exchange view, in the shown banner. */
	private WebView shownPage() {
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
		exchange.performClick();
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().startsWith(server.url("/click/banner-a?")));
		assertTrue(browser.getDataString().contains("key=BANNER-KEY"));
		runFor(200);
		assertEquals(1, Collections.frequency(events, "2 ADLIBr"));

		waitFor("the refreshed banner", () -> finishPages(container) > 0 && html(shownPage()).contains("Banner B"));
		List<WebView> pages = loadedWebViews(container);
		assertEquals(1, pages.size());
	}
}
