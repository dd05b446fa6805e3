/*
 * Packs one dynamic ad request into a JSONObject and passes it to the shared AdRequestManager. The
 * bundle holds the listener object itself, the configured URL, size, product, the house-ad flag
 * and fixed client tags. The constructor also pushes its Context into that manager. loadAd needs a
 * listener set first because every failure is reported through it as a numeric code.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;

import org.json.JSONObject;

import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.AdlibLogger;

public class DynamicAdRequest {

	private Context context = null;
	private String mediaKey = null;
	private DynamicAdListener adListener = null;
	private boolean houseAd = false;
	private boolean testMode = false;
	
	public DynamicAdRequest(Context context) {
		this(context, null);
	}
	
	public DynamicAdRequest(Context context, String mediaKey) {
		// With a null context nothing is stored, so context and mediaKey stay null and the
		// manager's context is left as it was.
		if(context == null){
			AdlibLogger.getInstance().debug(this.getClass(),
					"Context cannot be null.");
			return;
		}
		this.context = context;
		this.mediaKey = mediaKey;
		AdRequestManager.getInstance().setContext(context);
	}

	/**
	 * DynamicAdListener 를 설정한다.
	 */
	public void setAdListener(DynamicAdListener adListener){
		this.adListener = adListener;
	}
	
	public void loadAd(int prod, int width, int height){
		if(this.adListener == null){
			AdlibLogger.getInstance().debug(this.getClass(),
					"You must set ad listener before loading an ad.");
			return;
		}
		try{
			String url = AdlibPlatformManager.getInstance().getAdConfig().getDynamicUrl();
			if(url == null || url.equals("")){
				adListener.onAdFailed(AdlibConstants.AD_SDK_LOADING);
				return;
			}

			JSONObject json = new JSONObject();
			// The listener rides inside the JSON so the manager and its response handler can cast
			// it back out of the same bundle.
			json.put("adListener", adListener);
			json.put("url", url);
			json.put("mediaKey", mediaKey);
			json.put("type", AdlibConstants.EXCHANGE_AD_TYPE);
			json.put("prod", prod); // prod
			json.put("width", width); // width 
			json.put("height", height); // height
			json.put("isHouseAd", houseAd); // isHouseAd
			json.put("demo", testMode || AdlibPlatformManager.getInstance().isTestMode() ? AdlibConstants.DEMO_MODE : AdlibConstants.LIVE_MODE);
			json.put("eClient", "DYN"); // eClient
			json.put("eLoad", "P"); // eLoad
			json.put("eAuto", ""); // eAuto

			AdlibLogger.getInstance().debug(getClass(), "isInitializedConfig() : "+AdlibPlatformManager.getInstance().isInitializedConfig(context, mediaKey));
			if(AdlibPlatformManager.getInstance().isInitializedConfig(context, mediaKey) &&
					AdlibPlatformManager.getInstance().getAdConfig() != null){
				AdRequestManager.getInstance().sendRequest(json);
			}else{
				adListener.onAdFailed(AdlibConstants.AD_SDK_LOADING);
			}
		}catch(Exception e){
			// Any exception while building or sending reports 100, while a missing URL or an
			// uninitialized config reports 0 above.
			adListener.onAdFailed(AdlibConstants.AD_SDK_ERROR);
			AdlibLogger.getInstance().error(this.getClass(), e);
		}
	}

	public void setHouseAd(boolean isHouseAd){
		this.houseAd = isHouseAd;
	}
	
	public void setTestMode(boolean testMode){
		this.testMode = testMode;
	}
	
	public void setMediaKey(String mediaKey){
		this.mediaKey = mediaKey;
	}
}
