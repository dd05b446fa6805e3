package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServerStandIn;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentanix.adlib.exad.AdRequestManager;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;

import java.lang.reflect.Field;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the stand-in ad server for each test and plays the host's part (pages finishing). */
public abstract class AdTestSupport {

	protected AdServerStandIn server;
	protected Activity activity;
	private final Set<WebView> finished = Collections.newSetFromMap(new IdentityHashMap<>());
	/** What the manager's ads handler heard: what, then obj. */
	protected final List<String> events = new ArrayList<>();
	protected final Handler adsHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			events.add(msg.what + (msg.obj != null ? " " + msg.obj : ""));
		}
	};

	@Before
	public void startServer() throws Exception {
		server = AdServerStandIn.start("src/test/resources/ads-test.json", 0);
		AdlibConstants.CONFIG_URL = server.url("/config");
		AdlibConstants.CONFIG_URL_ALPHA = server.url("/alpha/config");
		AdlibManagerCore.failCount = 0;
		// each test starts without the configs and caches of the tests before it
		for (Class<?> single : new Class<?>[] {AdlibPlatformManager.class, AdlibConfig.class, AdRequestManager.class,
				com.rentanix.adlib.dynamicad.AdRequestManager.class}) {
			Field instance = single.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
	}

	/** Runs the main looper until the condition holds, for up to ten seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for a while, so that what should not happen can show. */
	protected static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The web views below the view that have been given a page. */
	protected static List<WebView> loadedWebViews(View view) {
		List<WebView> found = new ArrayList<>();
		if (view instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			if (page != null) found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(loadedWebViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/** The host's part: the page of each newly loaded web view below the view finishes. */
	protected int finishPages(View view) {
		int count = 0;
		for (WebView webView : loadedWebViews(view)) {
			if (finished.add(webView)) {
				shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
				count++;
			}
		}
		return count;
	}

	protected static String html(WebView webView) {
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}

	/** Moves the main looper's clock, for the library's delays. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
