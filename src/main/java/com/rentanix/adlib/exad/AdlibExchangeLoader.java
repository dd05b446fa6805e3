/*
 * Collects ad request settings from the app and turns each load call into a JSONObject that
 * AdRequestManager.sendRequest consumes. The setters only store fields, and requestAd reads them
 * at call time. It picks the exchange or RTB URL from the platform config by ad type and reports
 * AD_SDK_LOADING if that URL or the config is not ready. An ad listener must be set before any
 * load call, and every result, including failures, arrives through it.
 */
package com.rentanix.adlib.exad;

import android.content.Context;

import org.json.JSONObject;

import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.AdlibLogger;

public class AdlibExchangeLoader {
	
	private Context context = null;
	
	private String mediaKey = null;
	
	private AdlibExchangeListener adListener = null;
	
	private int adType = 0;
	
	private boolean houseAd = false;
	
	private boolean dialogMode = false;
	
	private boolean preLoad = false;
	
	private boolean demoMode = false;
	
	
	public AdlibExchangeLoader(Context context) {
		this(context, null);
	}
	
	public AdlibExchangeLoader(Context context, String mediaKey) {
		// With a null context the constructor returns early, leaving mediaKey unset and the shared
		// manager's context unchanged.
		if(context == null) {
			AdlibLogger.getInstance().debug(getClass(), "Context cannot be null.");
			return;
		}
		this.context = context;
		this.mediaKey = mediaKey;
		
		AdRequestManager.getInstance().setContext(context);
	}
	
	public void setAdType(int adType) {
		this.adType = adType;
	}
	
	public void setAdListener(AdlibExchangeListener adListener) {
		this.adListener = adListener;
	}
	
	public void requestAd(int inventory, int width, int height) {
		if(adListener == null) {
			AdlibLogger.getInstance().debug(getClass(), "You must set ad listener before loading an ad.");
			return;
		}
		try {
			String requestUrl = null;
			// adType 0 selects the exchange URL and 1 the RTB URL; any other value leaves the URL
			// null and ends in AD_SDK_LOADING.
			switch(this.adType) {
				case 0:
					requestUrl = AdlibPlatformManager.getInstance().getAdConfig().getExchangeUrl();
					break;
				case 1:
					requestUrl = AdlibPlatformManager.getInstance().getAdConfig().getRtbUrl();
					break;
			}
			if(requestUrl == null || requestUrl.equals("")) {
				adListener.onFailedToReceiveAd(AdlibConstants.AD_SDK_LOADING);
				return;
			}
			final JSONObject json = new JSONObject();
			json.put("adListener", adListener);
			json.put("url", requestUrl);
			json.put("mediaKey", mediaKey);
			// type is always EXCHANGE_AD_TYPE whatever adType is, and the inventory goes in prod.
			json.put("type", AdlibConstants.EXCHANGE_AD_TYPE);
			json.put("prod", inventory);
			// Size is sent only when either side is non-zero; the load methods without a size pass
			// 0, 0, so they send none.
			if(width !=0 || height != 0) {
				json.put("width", width);
				json.put("height", height);
			}
			json.put("isHouseAd", houseAd);
			json.put("demo", demoMode || AdlibPlatformManager.getInstance().isTestMode() ? AdlibConstants.DEMO_MODE : AdlibConstants.LIVE_MODE);
			// Dialog mode always sends eLoad P; otherwise preLoad decides eLoad, and preLoad alone
			// sets eAuto to A.
			if(dialogMode) {
				json.put("eClient", "DIA");
				json.put("eLoad", "P");
			}
			else {
				json.put("eClient", "MED");
				if(preLoad) {
					json.put("eLoad", "P");
				}
				else {
					json.put("eLoad", "");
				}
			}
			if(preLoad) {
				json.put("eAuto", "A");
			}
			else {
				json.put("eAuto", "");
			}
			AdlibLogger.getInstance().debug(getClass(), "isInitializedConfig() : "+AdlibPlatformManager.getInstance().isInitializedConfig(context, mediaKey));
			// The request goes out only when the platform config is initialized for this context
			// and media key and a config object exists.
			if(AdlibPlatformManager.getInstance().isInitializedConfig(context, mediaKey) && 
					AdlibPlatformManager.getInstance().getAdConfig() != null)
				AdRequestManager.getInstance().sendRequest(json);
			else
				adListener.onFailedToReceiveAd(AdlibConstants.AD_SDK_LOADING);
		}
		catch(Exception e) {
			adListener.onFailedToReceiveAd(AdlibConstants.AD_SDK_ERROR);
			AdlibLogger.getInstance().error(getClass(), e);
		}
	}
	
	public void loadBanner() {
		requestAd(AdlibConstants.BANNER_INVENTORY, 0, 0);
	}
	
	public void loadInterstitial() {
		requestAd(AdlibConstants.INTERSTITIAL_INVENTORY, 0, 0);
	}
	
	public void loadHalf() {
		requestAd(AdlibConstants.HALF_INVENTORY, 0, 0);
	}
	
	public void loadBannerSized(int width, int height) {
		requestAd(AdlibConstants.BANNER_INVENTORY, width, height);
	}
	
	public void loadInterstitialSized(int width, int height) {
		requestAd(AdlibConstants.INTERSTITIAL_INVENTORY, width, height);
	}
	
	
	/**
	 * The manager is shared, so reset clears cached failures for every loader, not just this one.
	 */
	public void release() {
		this.adListener = null;
		AdRequestManager.getInstance().reset();
	}
	
	public void setHouseAd(boolean houseAd) {
		this.houseAd = houseAd;
	}
	
	public void setDialogMode(boolean dialogMode) {
		this.dialogMode = dialogMode;
	}
	
	public void setPreLoad(boolean preLoad) {
		this.preLoad = preLoad;
	}
	
	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}
	
	public void setMediaKey(String mediaKey) {
		this.mediaKey = mediaKey;
	}
	
}
