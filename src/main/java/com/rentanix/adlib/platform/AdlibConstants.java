/*
 * Shared constants for modes, inventory kinds, result codes reported to listeners, timeouts, retry
 * intervals and resource paths.
 */
package com.rentanix.adlib.platform;

public class AdlibConstants {
	
	public static final String ADLIB_SDK_VERSION = "5.1.1.0";
	
	
	/**
	 * Sent as the demo request parameter; DEMO_MODE is used when demo mode or the platform test
	 * mode is on.
	 */
	public static final int LIVE_MODE = 0;
	
	public static final int DEMO_MODE = 1;
	
	
	/**
	 * Inventory values are sent as the prod request parameter.
	 */
	public static final int BANNER_INVENTORY = 1;
	
	public static final int INTERSTITIAL_INVENTORY = 2;
	
	public static final int HALF_INVENTORY = 3;
	
	
	public static final int EXCHANGE_AD_TYPE = 1;
	
	/* Exception type */

	public static final int AD_SDK_LOADING = 0;
		
	//SDK ERROR
	public static final int AD_SDK_ERROR = 100;
	
	//ERROR - RESULT
	public static final int NO_AD = 200;
	/**
	 * Reported when a cached failure makes AdRequestManager skip a request.
	 */
	public static final int NO_QUERY = 201;
	public static final int NETWORK_ERROR = 300;
	public static final int NETWORK_TIMEOUT_ERROR = 301;
	public static final int DATA_ERROR = 400;
	public static final int INTERNAL_ERROR = 900;
	
	/* Timeout setting */
	public static final int HTTP_CONNECTION_TIMEOUT = 1000;
	public static final int HTTP_READ_TIMEOUT = 1000;
	
	/**
	 * AdRequestManager multiplies cache times in seconds by this to get milliseconds, for example
	 * 20 * 1000 = 20000.
	 */
	public static final int RESOURCE_CONNECTION_TIMEOUT = 1000;
	public static final int RESOURCE_READ_TIMEOUT = 30000;  
	
	/**
	 * Seconds to wait after consecutive network errors; the array is public and not final, so code
	 * can replace its values at runtime.
	 */
	public static int[] NETWORK_INTERVAL = {20, 40, 90, 150};
	
	/* Exchanger Request */
	public static final int REQ_BANNER_EXCHANGE_AD = 20;
	public static final int REQ_INTERSTITIAL_EXCHANGE_AD = 21;
	
	/* Config Url */
	public static String CONFIG_URL = "https://gateway.ads.example/ad/config/init";
	public static String CONFIG_URL_ALPHA = "https://alpha-gateway.ads.example/ad/config/init";
	
	/* Loading */
	public static final int DIALOG_LOADING_FAILED = -4;
	public static final int DIALOG_LOADING_SUCCESS = 4;

	/*
	 * 광고뷰 타입
	 */
	public static final int FULL_MODE = 0;
	public static final int FULL_PADDING_MODE = 1;
	public static final int NORMAL_MODE = 2;
	public static final int NORMAL_DIALOG_MODE = 3;
	public static final int NORMAL_VIEWGROUP_MODE = 4;
	public static final int RTB_MODE = 5;
	public static final int MATCH_PARENT_MODE = 6;
	
	/*
	 * 하우스 광고 리소스
	 */
	/* Replacement Image */
	public static final String BANNER_BG_IMG = "assets://adlib/adlib_banner_bg.png";
	public static final String INTERS_BTN_CLOSE_IMG = "assets://adlib/adlib_btn_close.png";
	
	/* Preference */
	public static final String PREFERENCE_NAME = "com.adlibr";
}
