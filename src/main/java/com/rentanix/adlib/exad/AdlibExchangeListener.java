package com.rentanix.adlib.exad;

import org.json.JSONObject;

public interface AdlibExchangeListener {

	/** The {@code data} object of the ad response. */
	void onReceiveAd(JSONObject data);

	/** One of the AdlibConstants result codes. */
	void onFailedToReceiveAd(int errorCode);
}
