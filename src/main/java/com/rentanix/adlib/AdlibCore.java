package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rentanix.adlib.platform.AdlibPlatformManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The manager an app creates with its key. It loads the key's config from the ad server, rotates
 * the platforms of the config's schedule in a bound container, and reloads the config once it is
 * older than maxRefreshSec.
 */
public class AdlibCore extends AdlibManagerCore {

	/** True while a config request is under way. */
	private boolean configLoading = false;

	private final Handler configHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			configLoading = false;
			lastLoadTime = new Date().getTime();
			if (msg.what == 1) {
				response = (JSONObject) msg.obj;
				ready = true;
				requestAds();
			}
		}
	};

	public AdlibCore(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	@Override
	public void setAdlibKey(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	@Override
	protected void initPlatform(Context context) {
		configLoading = true;
		AdlibPlatformManager.getInstance().loadConfig(context, adlibKey, configHandler);
	}

	@Override
	public void onResume(Context context) {
		onResume(context, mainHandler);
	}

	@Override
	public void onResume(Context context, Handler mainHandler) {
		this.mainHandler = mainHandler;
		resumeAds();
		if (adsContainer != null) {
			refreshContainer();
		}
	}

	@Override
	public void onPause(Context context) {
		stopRefresh();
		pauseAds();
	}

	@Override
	public void onDestroy(Context context) {
		destroyAdsContainer();
		destroyed = true;
	}

	/** Takes a newly loaded schedule into adEntries, and reloads a config that has aged. */
	@Override
	protected synchronized void requestAds() {
		if (response != null && response != config) {
			config = response;
			ArrayList<AdEntry> entries = new ArrayList<AdEntry>();
			JSONArray platforms = config.optJSONArray("platforms");
			for (int i = 0; platforms != null && i < platforms.length(); i++) {
				JSONObject platform = platforms.optJSONObject(i);
				entries.add(new AdEntry(platform.optString("code"), platform.optInt("sec", 30)));
			}
			if (adEntries.isEmpty()) {
				nextRequestTime = 0;
			}
			adEntries = entries;
			if (currentIndex >= entries.size()) {
				currentIndex = 0;
			}
		}
		if (adlibKey != null && context != null && !configLoading && !destroyed
				&& new Date().getTime() - lastLoadTime > maxRefreshSec * 1000L) {
			initPlatform(context);
		}
	}

	@Override
	protected void requestSizedAds() {
		requestAds();
	}

	@Override
	protected synchronized void refreshContainer() {
		if (destroyed || (refreshThread != null && refreshThread.isAlive())) {
			return;
		}
		refreshThread = new RefreshThread();
		refreshThread.start();
	}
}
