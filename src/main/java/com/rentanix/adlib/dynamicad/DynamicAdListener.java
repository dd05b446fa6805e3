package com.rentanix.adlib.dynamicad;

import org.json.JSONObject;

public interface DynamicAdListener {

	/** The {@code data} object of the ad response. */
	void onAdReceived(JSONObject data);

	/** One of the AdlibConstants result codes. */
	void onAdFailed(int errorCode);
}
