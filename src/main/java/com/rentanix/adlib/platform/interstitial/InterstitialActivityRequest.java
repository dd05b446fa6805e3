/*
 * Fetches one interstitial ad through an exchange loader and, when it arrives, opens a dialog
 * activity with the ad data in the intent extras. A load call sets the requesting flag and display
 * options. queryAds then reads the key from the manager and requests the ad mode at index 0 of the
 * list. The loader's listener either launches the activity or calls tryNextAd, which falls back to
 * notifyFailure once the list is used up. Outcomes go to the optional handler as what 1 or -1 with
 * a "HOUSE" or "ADLIBr" tag. The requesting flag drops overlapping loads until launchAdActivity or
 * notifyFailure clears it.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibDialogActivity;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.AdlibExchangeListener;
import com.rentanix.adlib.exad.AdlibExchangeLoader;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.util.AdlibLogger;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class InterstitialActivityRequest extends InterstitialAdBase {
	private Context context;
	private AdlibManagerCore adlibManager;

	private String adlibKey;
	private ArrayList<String> adList;
	private AdlibExchangeLoader exAdRequest;
	/**
	 * Set by the load methods and cleared only in launchAdActivity and notifyFailure; while it is
	 * true, further load calls return without doing anything.
	 */
	private boolean requesting;
	private Handler handler;
	/**
	 * Index into adList of the mode being requested; queryAds resets it to 0 and tryNextAd
	 * advances it.
	 */
	private int adIndex;
	private String position;
	private int adMode;

	private boolean fullScreen;
	private boolean houseAd;
	private boolean cacheEnabled;
	private boolean noBackDelay;

	private long expireTime;

	public InterstitialActivityRequest(Context context,
			AdlibManagerCore adlibManager, boolean houseAd, boolean cacheEnabled) {
		this.adIndex = 0;
		this.expireTime = 0;
		this.adList = new ArrayList<String>();
		this.requesting = false;
		this.handler = null;
		this.fullScreen = false;
		this.noBackDelay = false;
		this.position = null;
		this.adMode = 0;
		this.context = context;
		this.adlibManager = adlibManager;
		this.houseAd = houseAd;
		this.cacheEnabled = cacheEnabled;
		// Runs last because setupRequest reads context, adlibManager, houseAd and cacheEnabled,
		// and calls isRtbMode on the manager, so all of these must be assigned first.
		this.setupRequest();
	}

	public void setupRequest() {
		this.adIndex = 0;
		this.buildAdList();
		this.exAdRequest = new AdlibExchangeLoader(this.context);
		// Loader ad type is 1 in RTB mode and 0 otherwise.
		this.exAdRequest.setAdType(this.adlibManager.isRtbMode() ? 1 : 0);
		this.exAdRequest.setHouseAd(this.houseAd);
		this.exAdRequest.setPreLoad(this.cacheEnabled);
		this.exAdRequest.setAdListener(new AdlibExchangeListener() {
			@Override
			public void onFailedToReceiveAd(final int errorCode) {
				// Inside the anonymous listener, getClass returns the listener's class, so these
				// log entries are tagged with it rather than with the request class.
				AdlibLogger.getInstance().debug(getClass(),
						"EI-onError:" + errorCode);
				InterstitialActivityRequest.this.tryNextAd();
			}

			@Override
			public void onReceiveAd(final JSONObject jsonObject) {
				try {
					AdlibLogger.getInstance().debug(getClass(),
							"EI-onAdsLoaded:" + jsonObject.toString());
					InterstitialActivityRequest.this.launchAdActivity(jsonObject);
				} catch (Exception ex) {
					AdlibLogger.getInstance().error(getClass(), ex);
					InterstitialActivityRequest.this.tryNextAd();
				}
			}
		});
	}

	private void buildAdList() {
		this.adList.clear();
		if (this.adlibManager.isRtbMode()) {
			// Both branches add the same single exchange entry, so the list holds one item and the
			// shuffle keeps its order; tryNextAd then sees adIndex 0 not below size - 1 = 0 and
			// reports failure after the first error.
			this.adList.add("" + AdlibConstants.REQ_INTERSTITIAL_EXCHANGE_AD);
			Collections.shuffle(this.adList);
		} else {
			this.adList.add("" + AdlibConstants.REQ_INTERSTITIAL_EXCHANGE_AD);
		}
		if (this.adList == null || this.adList.size() == 0) {
			return;
		}
		AdlibLogger.getInstance().info(this.getClass(),
				"InterstitialRequest adlibAdList:" + this.adList.size());
		for (int i = 0; i < this.adList.size(); ++i) {
			AdlibLogger.getInstance().info(this.getClass(), "InterstitialRequest adlibAdList["
					+ i + "]:" + this.adList.get(i));
		}
	}

	public void loadWithHandler(final Handler handler, final boolean fullScreen,
			final boolean noBackDelay) {
		if (this.requesting) {
			return;
		}
		this.requesting = true;
		this.handler = handler;
		this.fullScreen = fullScreen;
		this.noBackDelay = noBackDelay;
		// Clears any position left by an earlier loadAtPosition so it is not passed to the new
		// activity.
		this.position = null;
		this.queryAds();
	}

	/**
	 * Keeps the handler from any earlier loadWithHandler call, and forces full screen with no back
	 * delay.
	 */
	public void loadAtPosition(final String position) {
		if (this.requesting) {
			return;
		}
		this.requesting = true;
		this.fullScreen = true;
		this.noBackDelay = true;
		this.position = position;
		this.queryAds();
	}

	public void queryAds() {
		if (this.adlibManager != null) {
			// The key is read again on each query; with a null manager the previously stored key
			// is kept.
			this.adlibKey = this.adlibManager.getAdlibKey();
		}
		if (this.adlibKey == null) {
			this.notifyFailure();
			return;
		}
		this.exAdRequest.setMediaKey(this.adlibKey);
		if (this.adList == null || this.adList.size() == 0) {
			this.buildAdList();
		}
		if (this.adList == null || this.adList.size() == 0) {
			this.notifyFailure();
			return;
		}
		AdlibLogger.getInstance().info(this.getClass(),
				"------------query (Interstitial Activity) -----------");
		this.adIndex = 0;
		this.requestAdAt(this.adIndex);
	}

	public void requestAdAt(final int index) {
		try {
			// Entries are decimal strings; a parse error or an index past the end is caught below
			// and reported as failure.
			this.adMode = Integer.parseInt(this.adList.get(index));
			switch (this.adMode) {
			case AdlibConstants.REQ_INTERSTITIAL_EXCHANGE_AD: {
				this.exAdRequest.loadInterstitial();
				break;
			}
			default: {
				this.notifyFailure();
				break;
			}
			}
		} catch (Exception ex) {
			AdlibLogger.getInstance().error(this.getClass(), ex);
			this.notifyFailure();
		}
	}

	public void tryNextAd() {
		if (this.adIndex < this.adList.size() - 1) {
			this.requestAdAt(++this.adIndex);
		} else {
			this.notifyFailure();
		}
	}

	public void launchAdActivity(final Object adData) {
		// The flag is cleared before the blocked check, so a blocked interstitial still frees the
		// request, but the handler gets no message in that case.
		this.requesting = false;
		if (this.adlibManager.isInterstitialBlocked()) {
			return;
		}
		try {
			if (this.handler != null) {
				// Success is posted before the activity starts; if building the intent or starting
				// it throws, the handler gets -1 after this 1.
				this.handler.sendMessage(Message.obtain(this.handler, 1, this.houseAd ? "HOUSE" : "ADLIBr"));
			}
			final Bundle bundle = new Bundle();
			bundle.putString("type", "interstitial");
			bundle.putBoolean("isFull", this.fullScreen);
			if (!this.noBackDelay) {
				// The 1500 value is added only when a back delay is wanted, so loadAtPosition
				// requests never carry it.
				bundle.putInt("backSec", 1500);
			}
			bundle.putInt("adMode", this.adMode);
			bundle.putString("amc", this.adlibManager.toString());
			bundle.putString("mediaKey", this.adlibKey);
			bundle.putString("position", this.position);
			bundle.putBoolean("preload", false);
			bundle.putBoolean("isHouse", this.houseAd);
			bundle.putString("data", adData.toString());
			// expTime is added only when positive; the constructor sets it to 0.
			if (this.expireTime > 0L) {
				bundle.putLong("expTime", this.expireTime);
			}
			final Intent intent = new Intent(this.context,
					AdlibDialogActivity.class);
			intent.putExtras(bundle);
			this.context.startActivity(intent);
		} catch (Exception ex) {
			AdlibLogger.getInstance().error(this.getClass(), ex);
			if (this.handler != null) {
				this.handler.sendMessage(Message.obtain(this.handler, -1, this.houseAd ? "HOUSE" : "ADLIBr"));
			}
		}
	}

	public void notifyFailure() {
		this.requesting = false;
		if (this.handler != null) {
			this.handler.sendMessage(Message.obtain(this.handler, -1, this.houseAd ? "HOUSE" : "ADLIBr"));
		}
	}
}
