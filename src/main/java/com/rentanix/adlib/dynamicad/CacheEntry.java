/*
 * Mutable record of one cached request outcome: result code, backoff step, expiry windows, storage
 * time and a few flags.
 */
package com.rentanix.adlib.dynamicad;

import android.view.ViewGroup;

import java.util.Date;

public class CacheEntry {

	public boolean persistent = false;
	public int code = 0; // - error code
	public int intervalIndex = 0;
	public int expirySeconds = 60;
	public int errorExpirySeconds = 60;
	public ViewGroup container = null;
	public Date timestamp;
	
}
