/*
 * Read-only view of the ad configuration: the fields are protected and unset strings stay null, so
 * they are filled by code in this package or by a subclass, and the getters return them as stored.
 */
package com.rentanix.adlib.platform;

import org.json.JSONObject;

public class AdlibAdConfig {
	
	protected JSONObject rawJson;
    protected JSONObject adJson;
    protected JSONObject extraJson;
    
    protected long loadTime = -1;
    
    protected String adType, exchangeUrl, rtbUrl, adTitle, adDescription;
    protected String dynamicUrl;
    
    protected int adWidth, adHeight;
    
    protected boolean enabled;
    
    protected int maxRetry = 100;
    protected int refreshInterval = 100;
    protected int displayDuration = 100;
    protected int cacheDuration = 600;
    protected int sessionTimeout = 7200;
    protected int weeklyLimit = 604800;
    

	public String getAdType() {
		return adType;
	}

	public int getMaxRetry() {
		return maxRetry;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	public int getDisplayDuration() {
		return displayDuration;
	}
	
	public boolean getEnabled() {
		return enabled;
	}
	
	public int getCacheDuration() {
		return cacheDuration;
	}
	
	public int getSessionTimeout() {
		return sessionTimeout;
	}
	
	public int getWeeklyLimit() {
		return weeklyLimit;
	}
	
	/**
	 * AdlibExchangeLoader uses this URL for ad type 0 and getRtbUrl for type 1; a null or empty
	 * value makes it report AD_SDK_LOADING.
	 */
	public String getExchangeUrl() {
		return exchangeUrl;
	}

	public String getRtbUrl() {
		return rtbUrl;
	}
	
	public String getDynamicUrl() {
		return dynamicUrl;
	}

	public int getAdWidth() {
		return adWidth;
	}
	
	public int getAdHeight() {
		return adHeight;
	}
	
}
