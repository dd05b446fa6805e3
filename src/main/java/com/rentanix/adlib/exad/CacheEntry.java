/*
 * Mutable record of one request result, kept by AdRequestManager per cache key; the time fields
 * are in seconds and intervalIndex indexes NETWORK_INTERVAL.
 */
package com.rentanix.adlib.exad;

import java.util.Date;

public class CacheEntry {

	public CacheEntry() {
	}
	
	public Date timestamp;
	public boolean stale = false;
	public int resultCode = 0;
	public int intervalIndex = 0;
	public int expireSeconds = 60;
	public int cacheSeconds = 60;
	public String message = null;
	
}
