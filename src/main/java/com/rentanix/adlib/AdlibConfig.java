package com.rentanix.adlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentanix.adlib.platform.AdlibConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform table (code, name, class) of the loaded config. Each table that a config brings is
 * saved, and load restores the last one saved.
 */
public class AdlibConfig {

	private static final String PLATFORMS = "platforms";

	private static AdlibConfig instance = null;

	private JSONArray platforms = new JSONArray();

	public static synchronized AdlibConfig getInstance() {
		if (instance == null) instance = new AdlibConfig();
		return instance;
	}

	public void load(Context context) {
		String saved = preferences(context).getString(PLATFORMS, null);
		if (saved != null) {
			try {
				platforms = new JSONArray(saved);
			} catch (JSONException e) {
			}
		}
	}

	public void setPlatforms(Context context, JSONArray platforms) {
		this.platforms = platforms;
		preferences(context).edit().putString(PLATFORMS, platforms.toString()).apply();
	}

	/** The class of a platform code, or "" for a code the table lacks. */
	public String getPlatformClassName(String code) {
		JSONObject platform = find(code);
		return platform != null ? platform.optString("class") : "";
	}

	/** The display name of a platform code, or the code itself for a code the table lacks. */
	public String getPlatformName(String code) {
		JSONObject platform = find(code);
		return platform != null ? platform.optString("name", code) : code;
	}

	private JSONObject find(String code) {
		for (int i = 0; i < platforms.length(); i++) {
			JSONObject platform = platforms.optJSONObject(i);
			if (platform != null && code.equals(platform.optString("code"))) {
				return platform;
			}
		}
		return null;
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(AdlibConstants.PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
