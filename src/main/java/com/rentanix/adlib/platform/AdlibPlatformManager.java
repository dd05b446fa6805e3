/*
 * Process-wide singleton that the platforms reach through getInstance. register supplies the
 * manager whose test mode isTestMode reads and the application context that getDefaultParams falls
 * back to. loadConfig posts the default parameters plus the key to the config URL through
 * AdlibHttpTask. On success, setConfig replaces adConfig, remembers the key and saves the platform
 * table in AdlibConfig before the caller's handler is told. The remaining methods are stateless
 * helpers for click URLs, ImageLoader images, view removal and pixel sizes.
 */
package com.rentanix.adlib.platform;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.util.AdlibHttpTask;
import com.rentanix.adlib.util.AdlibLogger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds what the platforms share: the key's config from the ad server, the common request
 * parameters, clicks, images and view sizes.
 */
public class AdlibPlatformManager {

	private static AdlibPlatformManager instance = null;

	/**
	 * Set by register; while it is null, isTestMode returns false.
	 */
	private AdlibManagerCore manager = null;
	private Context context = null;

	/** null reads AdlibConstants.CONFIG_URL at each load. */
	private String configUrl = null;

	/**
	 * Each successful load swaps in a new object here rather than editing this one.
	 */
	private AdlibAdConfig adConfig = new AdlibAdConfig();
	/**
	 * Key of the last successful load; isInitializedConfig compares against it.
	 */
	private String configKey = null;

	public static synchronized AdlibPlatformManager getInstance() {
		if (instance == null) instance = new AdlibPlatformManager();
		return instance;
	}

	public void register(AdlibManagerCore manager, Context context) {
		this.manager = manager;
		// Keeps the application context rather than the caller's, so this singleton does not hold
		// on to an activity.
		this.context = context.getApplicationContext();
		// ImageLoader is initialised once per process; later registrations reuse it.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	/** Requests made for a manager in test mode ask for test ads. */
	public boolean isTestMode() {
		return manager != null && manager.isTestMode();
	}

	public void setConfigUrl(String configUrl) {
		this.configUrl = configUrl;
	}

	/** Loads the key's config from the ad server; done gets what 1 with its data, or -1. */
	public void loadConfig(final Context context, final String key, final Handler done) {
		Uri.Builder params = getDefaultParams(context).appendQueryParameter("key", key);
		// The reply handler is on the main looper, so setConfig and done run on the main thread
		// even though the request runs on a worker thread.
		new AdlibHttpTask(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					// AdlibHttpTask sends 2 with the body on success and 1 with the error
					// otherwise, so anything but 2 becomes a failure carrying that error's text.
					if (msg.what != 2) throw new Exception(String.valueOf(msg.obj));
					JSONObject response = new JSONObject((String) msg.obj);
					// The server's result field must be the string "0"; any other value fails with
					// the server's message.
					if (!"0".equals(response.optString("result"))) throw new Exception(response.optString("message"));
					JSONObject data = response.getJSONObject("data");
					// Stored before done is told, so a handler that reads getAdConfig already sees
					// the new config.
					setConfig(context, key, data);
					done.sendMessage(Message.obtain(done, 1, data));
				} catch (Exception e) {
					AdlibLogger.getInstance().error(getClass(), "[config] " + e);
					// Every failure, whether network, JSON or server result, reaches done as -1
					// with the exception text.
					done.sendMessage(Message.obtain(done, -1, e.toString()));
				}
			}
		}).request(configUrl != null ? configUrl : AdlibConstants.CONFIG_URL, params, AdlibHttpTask.AdlibHttpMethod.POST);
	}

	private void setConfig(Context context, String key, JSONObject data) {
		// Starts from a fresh AdlibAdConfig, so each optInt falls back to that object's default
		// when data lacks the field, and nothing carries over from the previous config.
		AdlibAdConfig config = new AdlibAdConfig();
		config.rawJson = data;
		config.adType = data.optString("adType", "0");
		config.enabled = data.optBoolean("enabled", true);
		config.maxRetry = data.optInt("maxRetry", config.maxRetry);
		config.refreshInterval = data.optInt("refreshInterval", config.refreshInterval);
		config.displayDuration = data.optInt("displayDuration", config.displayDuration);
		config.cacheDuration = data.optInt("cacheDuration", config.cacheDuration);
		config.sessionTimeout = data.optInt("sessionTimeout", config.sessionTimeout);
		config.weeklyLimit = data.optInt("weeklyLimit", config.weeklyLimit);
		// URLs absent from data stay null rather than becoming empty strings.
		config.exchangeUrl = data.optString("exchangeUrl", null);
		config.rtbUrl = data.optString("rtbUrl", null);
		config.dynamicUrl = data.optString("dynamicUrl", null);
		// A missing size becomes 0.
		config.adWidth = data.optInt("adWidth");
		config.adHeight = data.optInt("adHeight");
		config.loadTime = new Date().getTime();
		adConfig = config;
		configKey = key;
		JSONArray platforms = data.optJSONArray("platforms");
		// A config without platforms saves an empty table, so a later AdlibConfig.load does not
		// bring back the previous table.
		AdlibConfig.getInstance().setPlatforms(context, platforms != null ? platforms : new JSONArray());
	}

	public AdlibAdConfig getAdConfig() {
		return adConfig;
	}

	public boolean isInitializedConfig(Context context, String key) {
		// True only after a successful load for this exact key; a later load for another key turns
		// it false for the old one.
		return key != null && key.equals(configKey) && adConfig.loadTime > 0;
	}

	/** The parameters every request to the ad server carries; a null context is the registered one. */
	public Uri.Builder getDefaultParams(Context context) {
		// Example query: sdk=<SDK version>&os=android&osv=<API level>&app=<package name>;
		// loadConfig appends key to it.
		return new Uri.Builder()
				.appendQueryParameter("sdk", AdlibConstants.ADLIB_SDK_VERSION)
				.appendQueryParameter("os", "android")
				.appendQueryParameter("osv", String.valueOf(Build.VERSION.SDK_INT))
				.appendQueryParameter("app", (context != null ? context : this.context).getPackageName());
	}

	public String makeCacheKey(String url) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
		// Prints the 16-byte MD5 digest as a positive number in 32 lowercase hex digits; the fixed
		// width keeps leading zeros, so a digest starting with 0x0f still gives 32 characters.
		return String.format("%032x", new BigInteger(1, digest));
	}

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}

	public String buildClickUrl(Context context, String url, String key, int type, int prod, int click) {
		// Appends key, type, prod and click to the URL's existing query; existing parameters stay,
		// so a name already present appears twice.
		return Uri.parse(url).buildUpon()
				.appendQueryParameter("key", key)
				.appendQueryParameter("type", String.valueOf(type))
				.appendQueryParameter("prod", String.valueOf(prod))
				.appendQueryParameter("click", String.valueOf(click))
				.build().toString();
	}

	/** Opens the built click URL in a browser; true when it was started. */
	public boolean handleAdClick(Context context, String url, String key, int type, int prod, int click) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildClickUrl(context, url, key, type, prod, click)));
			// Needed because the context may be the application context, which has no task of its
			// own to start an activity in.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			// A missing browser or a bad URL is logged and reported as false instead of thrown.
			AdlibLogger.getInstance().error(getClass(), e);
			return false;
		}
	}

	public void displayImage(String uri, ImageView view, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, view, listener);
	}

	public void cancelDisplay(ImageView view) {
		ImageLoader.getInstance().cancelDisplayTask(view);
	}

	public void releaseView(View view) {
		// The view is detached from its parent before a WebView is destroyed.
		removeFromParent(view);
		if (view instanceof WebView) {
			((WebView) view).destroy();
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
	}

	public void removeFromParent(View view) {
		// A null view, or one without a ViewGroup parent, is left alone.
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public int dpToPx(Context context, int dp) {
		// Example: at density 1.5, 40 dp gives 60 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public int pxToDp(Context context, int px) {
		// Rounds to the nearest value: 100 px at density 1.5 is 66.67 dp, returned as 67.
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** True while the view is still the banner's child. */
	public boolean canShowBanner(View view, View banner) {
		// Checks only the direct parent; a view nested deeper inside the banner counts as not
		// shown.
		return view.getParent() == banner;
	}
}
