/*
 * Tests interstitial requests and the view that shows their ads. InterstitialActivityRequest gets
 * an ad for a manager and launches AdlibDialogActivity with the ad in its extras, while
 * InterstitialPreRequest only hands on the ad data. AdlibAdInterstitialExchange shows such data in
 * a web view sized from the screen and settings. Each request reports to a handler that stores
 * what and obj as two entries, so a size of 2 means one message. Dialogs are built from the
 * captured launch intent, and their views are found by type or among the loaded web views.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.interstitial.InterstitialActivityRequest;
import com.rentanix.adlib.platform.interstitial.InterstitialPreRequest;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest extends AdTestSupport {

	/** What the request's handler heard: what, then obj. */
	private final List<Object> heard = new ArrayList<>();
	/**
	 * Stores each message as two entries, what then obj, so heard.get(0) and get(1) belong to the
	 * first message.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			heard.add(msg.what);
			heard.add(msg.obj);
		}
	};

	/**
	 * Returns only after the key's config is ready, so the requests below never see an
	 * unconfigured manager.
	 */
	private AdlibCore manager(String key) {
		AdlibCore core = new AdlibCore(key);
		core.onCreate(activity);
		waitFor("the config", core::isReady);
		return core;
	}

	/**
	 * Searches depth-first, including the view itself, and returns the first match or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void activityRequestLaunchesTheDialogThatShowsTheAd() throws Exception {
		// Success is reported as 1 with "ADLIBr". The intent it launches carries the ad JSON,
		// isFull, a backSec of 1500 and the media key.
		new InterstitialActivityRequest(activity, manager("IMAGE-KEY"), false, false).loadWithHandler(handler, true, false);
		waitFor("the ad", () -> heard.size() == 2);
		assertEquals(1, heard.get(0));
		assertEquals("ADLIBr", heard.get(1));
		Intent launch = nextStartedActivity();
		assertEquals(AdlibDialogActivity.class.getName(), launch.getComponent().getClassName());
		Bundle extras = launch.getExtras();
		assertEquals("inters-image", new JSONObject(extras.getString("data")).getJSONObject("ad").getString("id"));
		assertTrue(extras.getBoolean("isFull"));
		assertEquals(1500, extras.getInt("backSec"));
		assertEquals("IMAGE-KEY", extras.getString("mediaKey"));

		AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, launch).setup().get();
		View content = dialog.findViewById(android.R.id.content);
		AdlibExIntersImageView image = find(content, AdlibExIntersImageView.class);
		waitFor("the image", () -> image.getDrawable() != null);
		waitFor("the impression", () -> server.impressions() == 1);
		image.performClick();
		assertTrue(nextStartedActivity().getDataString().startsWith(server.url("/click/inters-image?key=IMAGE-KEY")));

		// The first back press is ignored; after the clock moves 1500 ms, matching backSec, back
		// finishes the dialog.
		dialog.onBackPressed();
		assertFalse(dialog.isFinishing());
		idleFor(1500);
		dialog.onBackPressed();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void dialogClosesOnItsCloseControlAndShowsAnHtmlAdWithAMargin() throws Exception {
		// loadAtPosition takes no handler, so the test waits for the launch and checks that the
		// position travels as an extra.
		new InterstitialActivityRequest(activity, manager("HTML-KEY"), false, false).loadAtPosition("main");
		waitFor("the launch", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent launch = nextStartedActivity();
		assertEquals("main", launch.getStringExtra("position"));
		// isFull is forced false, so the dialog leaves a margin: the page ends up more than 25 px
		// narrower than the screen.
		launch.putExtra("isFull", false);
		AdlibDialogActivity dialog = Robolectric.buildActivity(AdlibDialogActivity.class, launch).setup().get();
		FrameLayout root = (FrameLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = loadedWebViews(root).get(0);
		assertTrue(html(page).contains("Interstitial page"));
		assertTrue(page.getLayoutParams().width < AdlibPlatformManager.getInstance().getScreenWidth(dialog) - 25);

		// The root's second child is the close control; its image must load before the click is
		// tried.
		View close = root.getChildAt(1);
		waitFor("the close control's image", () -> ((android.widget.ImageView) close).getDrawable() != null);
		close.performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void noAdOrADestroyedManagerLaunchesNothing() {
		// A no-ad is reported as -1.
		new InterstitialActivityRequest(activity, manager("NOAD-KEY"), false, false).loadWithHandler(handler, false, true);
		waitFor("the failure", () -> heard.size() == 2);
		assertEquals(-1, heard.get(0));

		AdlibCore destroyed = manager("IMAGE-KEY");
		destroyed.onDestroy(activity);
		heard.clear();
		new InterstitialActivityRequest(activity, destroyed, false, false).loadWithHandler(handler, true, true);
		// The destroyed manager still posts its request (the second /exchange entry), but no
		// message arrives and no activity is started.
		waitFor("the ad's request", () -> server.requests("/exchange").size() == 2);
		runFor(300);
		assertTrue(heard.isEmpty());
		assertNull(nextStartedActivity());
	}

	@Test
	public void preRequestHandsOnTheAdDataOrMinusOne() throws Exception {
		// The preloaded data carries adMode 21, the ad under "adData" and a positive "adDate";
		// width 320 is posted.
		new InterstitialPreRequest(activity, manager("HTML-KEY"), false, false, true).loadWithSize(handler, 320, 480);
		waitFor("the ad", () -> heard.size() == 2);
		assertEquals(1, heard.get(0));
		JSONObject preloaded = (JSONObject) heard.get(1);
		assertEquals(21, preloaded.getInt("adMode"));
		assertEquals("inters-html", preloaded.getJSONObject("adData").getJSONObject("ad").getString("id"));
		assertTrue(preloaded.getLong("adDate") > 0);
		assertEquals("320", server.requests("/exchange").get(0).get("width"));

		heard.clear();
		// With the first flag set, the request posts house "Y" and gets the house ad.
		new InterstitialPreRequest(activity, manager("HTML-KEY"), true, false, true).loadWithHandler(handler);
		waitFor("the house ad", () -> heard.size() == 2);
		assertEquals(1, heard.get(0));
		assertEquals("house", ((JSONObject) heard.get(1)).getJSONObject("adData").getJSONObject("ad").getString("id"));
		assertEquals("Y", server.requests("/exchange").get(1).get("house"));

		heard.clear();
		new InterstitialPreRequest(activity, manager("NOAD-KEY"), false, false, true).loadWithHandler(handler);
		waitFor("the failure", () -> heard.size() == 2);
		assertEquals(-1, heard.get(0));
	}

	@Test
	public void interstitialViewShowsPreloadedDataHearsClicksAndReleases() throws Exception {
		new InterstitialPreRequest(activity, manager("HTML-KEY"), false, false, true).loadWithHandler(handler);
		waitFor("the ad", () -> heard.size() == 2);
		AdlibAdInterstitialExchange view = new AdlibAdInterstitialExchange(activity, "HTML-KEY");
		List<View> clicks = new ArrayList<>();
		view.setAdClickListener(clicks::add);
		// The view takes the "adData" part of the preloaded data directly.
		assertTrue(view.loadAd(((JSONObject) heard.get(1)).getJSONObject("adData")));
		view.setFixedSize(200, 150);
		view.reload();
		activity.setContentView(view);
		WebView page = loadedWebViews(view).get(0);
		// A fixed size of 200 is in dp, so the page width is dpToPx(200).
		assertEquals(AdlibPlatformManager.getInstance().dpToPx(activity, 200), page.getLayoutParams().width);

		// A URL the page tries to load counts as one click and is opened in a browser with the key
		// appended.
		Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://shop.example/offer");
		assertEquals(1, clicks.size());
		assertTrue(nextStartedActivity().getDataString().startsWith("http://shop.example/offer?key=HTML-KEY"));

		view.release();
		assertTrue(loadedWebViews(view).isEmpty());
	}

	/** The page's size, width x height in px, after the layout call and reload. */
	private static String sized(AdlibAdInterstitialExchange view, java.util.function.Consumer<AdlibAdInterstitialExchange> layout) {
		layout.accept(view);
		view.reload();
		ViewGroup.LayoutParams params = loadedWebViews(view).get(0).getLayoutParams();
		return params.width + "x" + params.height;
	}

	@Test
	public void layoutSizesFollowTheScreenInPortraitAndLandscape() throws Exception {
		JSONObject data = new JSONObject("{\"ad\": {\"type\": 0, \"adm\": \"<p>ad</p>\"}}");
		// At mdpi, px equal dp, so the expected sizes read directly against the 320x480 screen.
		RuntimeEnvironment.setQualifiers("w320dp-h480dp-port-mdpi");
		AdlibAdInterstitialExchange view = new AdlibAdInterstitialExchange(RuntimeEnvironment.getApplication(), "K");
		view.loadAd(data);
		assertEquals("295x442", sized(view, v -> v.setFillScreen(false)));
		// The expected sizes keep a 2:3 width-to-height ratio, such as 266x400 with margins of 20
		// and 40.
		assertEquals("266x400", sized(view, v -> v.setMarginSize(20, 40)));
		assertEquals("200x300", sized(view, v -> v.setFixedSize(200, 150)));

		RuntimeEnvironment.setQualifiers("w480dp-h320dp-land-mdpi");
		assertEquals("186x280", sized(view, v -> v.setFillScreen(false)));
		// In landscape with fill screen on, the page is 320x480; with setDeviceSize(false) it
		// follows the 480x320 screen instead.
		assertEquals("320x480", sized(view, v -> v.setFillScreen(true)));
		assertEquals("480x320", sized(view, v -> v.setDeviceSize(false)));
	}
}
