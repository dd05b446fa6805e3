package com.rentanix.adlib.ads;

import org.json.JSONException;
import org.json.JSONObject;

/** The {@code data} object of an ad response: {interval, count, ad: {...}}. */
public class AdlibAdData {

	private JSONObject ad;

	public AdlibAdData(JSONObject data) throws JSONException {
		this.ad = data.getJSONObject("ad");
	}

	/** 0 for an HTML ad, 1 for an image ad; an ad that names no type is HTML when it has markup. */
	public int getType() {
		return ad.optInt("type", ad.isNull("adm") ? 1 : 0);
	}

	public String getHtml() {
		return get("adm");
	}

	public String getImageUrl() {
		return get("img");
	}

	public String getClickUrl() {
		return get("clk");
	}

	public String getImpressionUrl() {
		return get("imp");
	}

	public String getBackgroundColor() {
		return get("bgcolor");
	}

	private String get(String name) {
		return ad.isNull(name) ? null : ad.optString(name);
	}
}
