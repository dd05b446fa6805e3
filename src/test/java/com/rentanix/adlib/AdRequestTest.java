/*
 * Tests the exchange and dynamic ad requests against the local ad server. Each test first loads a
 * key's config through an AdlibCore. It then runs requests through heardAfter, which compares what
 * the shared listeners recorded with the expected entries in order. The posted form fields are
 * read back from the server's record for each path, indexed in arrival order. That record shows
 * what each request sent and whether a response was replayed from a cache instead of being asked
 * again.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rentanix.adlib.dynamicad.DynamicAdListener;
import com.rentanix.adlib.dynamicad.DynamicAdRequest;
import com.rentanix.adlib.exad.AdlibExchangeListener;
import com.rentanix.adlib.exad.AdlibExchangeLoader;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest extends AdTestSupport {

	/** What the listeners heard: "ad ID" or the result code. */
	private final List<String> heard = new ArrayList<>();

	/**
	 * Records a received ad as "ad " plus the id inside its "ad" object, and a failure as its
	 * numeric code, so assertions compare plain strings such as "ad custom" or "200".
	 */
	private final AdlibExchangeListener exchangeListener = new AdlibExchangeListener() {
		@Override
		public void onReceiveAd(JSONObject data) {
			heard.add("ad " + data.optJSONObject("ad").optString("id"));
		}

		@Override
		public void onFailedToReceiveAd(int errorCode) {
			heard.add(String.valueOf(errorCode));
		}
	};

	/**
	 * Has the same shape as exchangeListener and writes to the same list, so one helper checks
	 * either kind of request.
	 */
	private final DynamicAdListener dynamicListener = new DynamicAdListener() {
		@Override
		public void onAdReceived(JSONObject data) {
			heard.add("ad " + data.optJSONObject("ad").optString("id"));
		}

		@Override
		public void onAdFailed(int errorCode) {
			heard.add(String.valueOf(errorCode));
		}
	};

	/**
	 * Blocks until the platform manager marks this key's config as loaded; the last test shows
	 * that requests made before that point are answered with code 0.
	 */
	private AdlibCore loadConfig(String key) {
		AdlibCore core = new AdlibCore(key);
		core.onCreate(activity);
		// waitFor idles the main looper between polls, so the config result delivered there can
		// run.
		waitFor("the config of " + key, () -> AdlibPlatformManager.getInstance().isInitializedConfig(activity, key));
		return core;
	}

	private AdlibExchangeLoader exchange(String key) {
		AdlibExchangeLoader loader = new AdlibExchangeLoader(activity, key);
		loader.setAdListener(exchangeListener);
		return loader;
	}

	private DynamicAdRequest dynamic(String key) {
		DynamicAdRequest request = new DynamicAdRequest(activity, key);
		request.setAdListener(dynamicListener);
		return request;
	}

	/**
	 * Clears heard first, so entries left by an earlier request in the same test cannot match.
	 */
	private void heardAfter(Runnable request, String... expected) {
		heard.clear();
		request.run();
		// The wait stops once enough entries arrived, but the exact comparison after it still
		// fails if a request was reported twice in the same idle.
		waitFor(Arrays.toString(expected), () -> heard.size() >= expected.length);
		assertEquals(Arrays.asList(expected), heard);
	}

	@Test
	public void exchangeRequestPostsTheCallersFieldsAndHandsOnTheAd() {
		loadConfig("BANNER-KEY");
		AdlibExchangeLoader loader = exchange("BANNER-KEY");
		loader.setPreLoad(true);
		heardAfter(() -> loader.loadBannerSized(300, 100), "ad custom");
		// This banner's post is the first /exchange request. Its fields are joined in a fixed
		// order so one string checks them all; "house" stays null because no house flag was set.
		Map<String, String> post = server.requests("/exchange").get(0);
		assertEquals("BANNER-KEY 1 1 300 100 0 MED P A null", String.join(" ", post.get("key"), post.get("type"),
				post.get("prod"), post.get("width"), post.get("height"), post.get("demo"), post.get("e_client"),
				post.get("e_load"), post.get("e_auto"), post.get("house")));

		loadConfig("HTML-KEY");
		AdlibExchangeLoader house = exchange("HTML-KEY");
		house.setHouseAd(true);
		house.setDialogMode(true);
		// With the house flag and dialog mode set, the interstitial posts prod 2, house "Y" and
		// e_client "DIA".
		heardAfter(house::loadInterstitial, "ad house");
		post = server.requests("/exchange").get(1);
		assertEquals("2 Y 0 DIA P", String.join(" ", post.get("prod"), post.get("house"), post.get("demo"), post.get("e_client"), post.get("e_load")));
	}

	@Test
	public void dynamicRequestPostsItsFieldsAndAsksForTestAdsOfATestManager() {
		AdlibCore core = loadConfig("IMAGE-KEY");
		// loadAd(2, 320, 480) posts its arguments as prod, width and height, with e_client "DYN".
		heardAfter(() -> dynamic("IMAGE-KEY").loadAd(2, 320, 480), "ad inters-image");
		Map<String, String> post = server.requests("/dynamic").get(0);
		assertEquals("IMAGE-KEY 1 2 320 480 0 DYN P", String.join(" ", post.get("key"), post.get("type"), post.get("prod"),
				post.get("width"), post.get("height"), post.get("demo"), post.get("e_client"), post.get("e_load")));

		// Once test mode is on, the same request posts demo "1", and the server then answers with
		// no ad, heard as 200.
		core.setAdlibTestMode(true);
		heardAfter(() -> dynamic("IMAGE-KEY").loadAd(2, 320, 480), "200");
		assertEquals("1", server.requests("/dynamic").get(1).get("demo"));
	}

	@Test
	public void noAdIsCachedForTheResponsesIntervalByTheExchangeOnly() {
		loadConfig("NOAD-KEY");
		AdlibExchangeLoader loader = exchange("NOAD-KEY");
		heardAfter(loader::loadBanner, "200");
		// The second no-ad is answered from the cache as 201; the server count of 1 proves no
		// second post was made.
		heardAfter(loader::loadBanner, "201");
		assertEquals(1, server.requests("/exchange").size());
		// Dynamic requests are not cached for a no-ad: both go out and both are heard as 200.
		heardAfter(() -> dynamic("NOAD-KEY").loadAd(1, 320, 50), "200");
		heardAfter(() -> dynamic("NOAD-KEY").loadAd(1, 320, 50), "200");
		assertEquals(2, server.requests("/dynamic").size());

		// again is created while loader still holds the cached no-ad. After loader.release(), its
		// request reaches the server (the second post) and is heard as a fresh 200 rather than
		// 201.
		AdlibExchangeLoader again = exchange("NOAD-KEY");
		loader.release();
		heardAfter(again::loadBanner, "200");
		assertEquals(2, server.requests("/exchange").size());
	}

	@Test
	public void unreadableBodyIsADataErrorCachedBothWays() {
		loadConfig("BROKEN-KEY");
		AdlibExchangeLoader loader = exchange("BROKEN-KEY");
		heardAfter(loader::loadBanner, "400");
		heardAfter(loader::loadBanner, "201");
		// A dynamic request also caches the data error, but replays it as 400 rather than 201;
		// only one /dynamic post is made.
		heardAfter(() -> dynamic("BROKEN-KEY").loadAd(1, 320, 50), "400");
		heardAfter(() -> dynamic("BROKEN-KEY").loadAd(1, 320, 50), "400");
		assertEquals(1, server.requests("/exchange").size());
		assertEquals(1, server.requests("/dynamic").size());
	}

	@Test
	public void unreachableServerBacksOffStepByStepAndWraps() throws Exception {
		loadConfig("BANNER-KEY");
		server.stop();
		int[] steps = AdlibConstants.NETWORK_INTERVAL;
		// Steps of 1 and 2 keep the test short. The finally block restores the static array so
		// later tests see the original steps.
		AdlibConstants.NETWORK_INTERVAL = new int[] {1, 2};
		try {
			AdlibExchangeLoader loader = exchange("BANNER-KEY");
			// The trace below follows the sleeps. The first failure is 300, and a retry within 1 s
			// is 201. At 1.3 s the server is tried again (300) and the wait grows to 2 s, so 1.3 s
			// later it is still 201. After 1 s more, 2.3 s in all, the request gives 300 and the
			// steps wrap back to 1 s: an immediate retry is 201, and 1.3 s later it is 300 again.
			heardAfter(loader::loadBanner, "300");
			heardAfter(loader::loadBanner, "201");
			Thread.sleep(1300);
			heardAfter(loader::loadBanner, "300");
			Thread.sleep(1300);
			heardAfter(loader::loadBanner, "201");
			Thread.sleep(1000);
			heardAfter(loader::loadBanner, "300");
			heardAfter(loader::loadBanner, "201");
			Thread.sleep(1300);
			heardAfter(loader::loadBanner, "300");

			// Dynamic requests do not back off: each one tries the server and reports 300.
			heardAfter(() -> dynamic("BANNER-KEY").loadAd(1, 320, 50), "300");
			heardAfter(() -> dynamic("BANNER-KEY").loadAd(1, 320, 50), "300");
		} finally {
			AdlibConstants.NETWORK_INTERVAL = steps;
		}
	}

	@Test
	public void theConfigsPlatformTableIsSavedAndRestoredAndAnUnknownKeyLoadsNone() throws Exception {
		loadConfig("ROTATION-KEY");
		Field instance = AdlibConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulling the singleton makes getInstance build a fresh config that holds only what load()
		// reads back from the activity.
		instance.set(null, null);
		AdlibConfig.getInstance().load(activity);
		assertEquals("com.rentanix.adlib.TestPlatform", AdlibConfig.getInstance().getPlatformClassName("103"));
		assertEquals("Unmapped", AdlibConfig.getInstance().getPlatformName("102"));
		// A platform id missing from the table gives an empty class name.
		assertEquals("", AdlibConfig.getInstance().getPlatformClassName("999"));

		AdlibCore unknown = new AdlibCore("UNKNOWN-KEY");
		unknown.onCreate(activity);
		// The count of 2 includes the ROTATION-KEY config request; runFor then gives a late result
		// time to show before asserting the unknown key never became ready.
		waitFor("the config request", () -> server.requests("/config").size() == 2);
		runFor(200);
		assertFalse(unknown.isReady());
		assertFalse(AdlibPlatformManager.getInstance().isInitializedConfig(activity, "UNKNOWN-KEY"));
	}

	@Test
	public void requestsBeforeTheConfigOrBrokenAreReportedThroughTheirListener() throws Exception {
		// Before any config has loaded, both request kinds report 0 through their own listener.
		heardAfter(exchange("UNKNOWN-KEY")::loadBanner, "0");
		heardAfter(() -> dynamic("UNKNOWN-KEY").loadAd(1, 320, 50), "0");
		assertFalse(AdlibPlatformManager.getInstance().isInitializedConfig(activity, "UNKNOWN-KEY"));

		// The JSON carries a listener and a URL but no "key"; sendRequest reports 100 through the
		// listener found in that JSON.
		JSONObject noKey = new JSONObject().put("adListener", dynamicListener).put("url", server.url("/dynamic"));
		heardAfter(() -> com.rentanix.adlib.dynamicad.AdRequestManager.getInstance().sendRequest(noKey), "100");
	}
}
