/*
 * Turns a request bundle into a POST to the ad server and remembers recent failures per request,
 * so repeats within a window are answered from the cache instead of the network. sendRequest
 * builds the query parameters and derives a cache key from the full URL. It checks the cache and
 * only then starts an AdlibHttpTask, whose result comes back to a Handler on the calling thread.
 * That Handler parses the response, calls onAdReceived or onAdFailed, and records network (300)
 * and parse (400) failures through storeResult. One shared instance holds the cache for every
 * request.
 */
package com.rentanix.adlib.dynamicad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.AdlibHttpTask;
import com.rentanix.adlib.util.AdlibLogger;

public class AdRequestManager {

	private Context context = null;
	
	private static AdRequestManager instance = null;
	
	/**
	 * Keyed by the resolved request URL; only storeResult writes to it, so it holds failures,
	 * never successful responses.
	 */
	private Hashtable<String, CacheEntry> cache = new Hashtable<String, CacheEntry>();
	
	public static AdRequestManager getInstance() {
		if (instance == null) {
			instance = new AdRequestManager();
		} 
		return instance;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	@SuppressWarnings("deprecation")
	public void sendRequest(JSONObject json) {
		
		try{
			final DynamicAdListener listener = (DynamicAdListener)json.get("adListener");
			String url = json.getString("url");
			// getString throws when a key is absent, and JSONObject drops keys put with a null
			// value, so a null mediaKey ends in the outer catch rather than at the null check
			// below.
			String mediaKey = json.getString("mediaKey");
			int type = json.getInt("type");
			int prod = json.getInt("prod");
			int width = json.getInt("width");
			int height = json.getInt("height");
			
			if (url == null) return;
			if (mediaKey == null) return;
			if (listener == null) return;
			
			Uri.Builder builder = AdlibPlatformManager.getInstance().getDefaultParams(context);
			
			builder.appendQueryParameter("key", mediaKey);
			builder.appendQueryParameter("type", type+"");
			builder.appendQueryParameter("prod", prod+"");
			builder.appendQueryParameter("width", width+"");
			builder.appendQueryParameter("height", height+"");
			
			if(!json.isNull("isHouseAd")){
				boolean isHouseAd = json.getBoolean("isHouseAd");
				if(isHouseAd){
					builder.appendQueryParameter("house", "Y");
				}
				
			}
			
			builder.appendQueryParameter("demo", json.getString("demo"));
			builder.appendQueryParameter("e_client", json.getString("eClient"));
			builder.appendQueryParameter("e_load", json.getString("eLoad"));
			builder.appendQueryParameter("e_auto", json.getString("eAuto"));
			
			// This full URL only feeds the cache key; the POST below sends the bare url with the
			// builder's parameters.
			String newUrl = url + "?" + builder.build().getEncodedQuery();

            AdlibLogger.getInstance().debug(this.getClass(), "send() url >> " + url);
			
			final String cacheKey = AdlibPlatformManager.getInstance().makeCacheKey(newUrl); // - save unique cache key
			
			// The no-argument Handler binds to the calling thread's Looper, so sendRequest must
			// run on a thread that has one, and all listener callbacks arrive there.
			Handler handler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					DynamicAdListener listener = null;
					try {
						listener = (DynamicAdListener)json.get("adListener");
					} catch (JSONException e2) {
					}
					switch (msg.what) {
					case 2:{ // -- HTTP success
						AdlibLogger.getInstance().debug(this.getClass(), "HTTP Connection : Success");

						String sBuffer = (String)msg.obj;
						
						boolean isError = false;
						try {

							JSONObject jsonResult = new JSONObject(sBuffer);
							// Success needs result "0", an integer data.interval and data.count
							// exactly 1. Any other case, including an exception from onAdReceived,
							// reports 200, which is not cached. A failing interval read instead
							// falls to the catch and is cached as 400.
							if(jsonResult.getString("result").equals("0")) {
								JSONObject jsonData = jsonResult.getJSONObject("data");
								
								// throws when "interval" is missing
								jsonData.getInt("interval");
								
								if (!jsonData.isNull("count") && jsonData.getInt("count") == 1) {
									try {
										if(listener != null){
											listener.onAdReceived(jsonData);
										}
									} catch (Exception e1) {
										isError = true;
									}
								} else {
									isError = true;
								}
							} else {
								isError = true;
							}
							if (isError && listener != null) {
								listener.onAdFailed(AdlibConstants.NO_AD);
							}
							
						} catch (Exception e) {
							AdlibLogger.getInstance().error(this.getClass(), "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
							storeResult(cacheKey, AdlibConstants.DATA_ERROR);
							
							if (listener != null) {
								listener.onAdFailed(AdlibConstants.DATA_ERROR);
							}
							break; // -- Receive Data Parsing Error
						}
						break;
					}
					case 1:{ // -- HTTP error
						AdlibLogger.getInstance().debug(this.getClass(), "HTTP Connection : Error - "+(msg.obj != null ? msg.obj.toString(): "") );
						storeResult(cacheKey, AdlibConstants.NETWORK_ERROR);

						if (listener != null) {
							listener.onAdFailed(AdlibConstants.NETWORK_ERROR);
						}
						break;
					}
					default:
						break;
					}
				}
			};
			
			// Set when a cached failure is still inside its window; that failure is then replayed
			// to the listener and no HTTP request is made.
			boolean receiveInAdFrequency = false; // control duplicate request
			
			if(cache.containsKey(cacheKey)){
				CacheEntry entry = cache.get(cacheKey);
				
				Date date = new Date();
				// check persistent
				if(entry.persistent){
					// Both outcomes drop a persistent entry, so the request goes out; storeResult
					// never sets persistent.
					final long elapsedTime = date.getTime() - entry.timestamp.getTime();

					if(elapsedTime < (entry.expirySeconds * 1000)){
						cache.remove(cacheKey);
					}else{
						cache.remove(cacheKey);
					}
				}else if(entry.code == AdlibConstants.NETWORK_ERROR){
					// Network failures back off for NETWORK_INTERVAL[intervalIndex] seconds. Once
					// that passes the entry is kept, so the next 300 stored for this key moves to
					// the next step.
					final long elapsedTime = date.getTime() - entry.timestamp.getTime();
					
					if(elapsedTime <= (AdlibConstants.NETWORK_INTERVAL[entry.intervalIndex] * 1000)){ // second
					    receiveInAdFrequency = true;
						if(listener != null){
							listener.onAdFailed(entry.code);							
						}
					}
				}else{
					// Other codes, in practice 400, use errorExpirySeconds, 60 by default. A parse
					// failure stored 30 s ago is replayed without a request; one from 61 s ago is
					// removed and retried.
					final long elapsedTime = date.getTime() - entry.timestamp.getTime();
					
					if(elapsedTime <= (entry.errorExpirySeconds * 1000)){ // second
					    receiveInAdFrequency = true;
					    
					    if(listener != null){
						    listener.onAdFailed(entry.code);							
						}
					}else{
						cache.remove(cacheKey);
					}
				}
			}

			if(!receiveInAdFrequency) {
				new AdlibHttpTask(handler).request(url, builder, AdlibHttpTask.AdlibHttpMethod.POST);
			}
			
			
		}catch(Exception e){
			try{
				// Failures before the HTTP task starts are reported as 100 through whatever
				// listener the bundle holds.
				final DynamicAdListener listener = (DynamicAdListener)json.get("adListener");
				if(listener != null){
					listener.onAdFailed(AdlibConstants.AD_SDK_ERROR);
				}
			}catch(Exception ex){
			}
			AdlibLogger.getInstance().error(this.getClass(), "[send] e:" + e.toString() + ", msg:" + e.getMessage());
		}
		
	}
	
	private void storeResult(String key, int code) {
		// Passing -1 keeps CacheEntry's default 60-second error expiry.
		storeResult(key, code, -1);
	}

	private void storeResult(String key, int code, int errorExpirySeconds) {
		try {
			if (cache == null) {
				cache = new Hashtable<String, CacheEntry>();				
			}
			
			// Each call replaces the key's entry with a fresh one stamped now; only the interval
			// index below carries over.
			CacheEntry value = new CacheEntry();
			
			value.persistent = false;
			value.code = code;
			value.container = null;
			value.timestamp = new Date();
			
			// -- errorExpirySeconds
			if (errorExpirySeconds > 0) {
				value.errorExpirySeconds = errorExpirySeconds;
			}
			
			// -- intervalIndex
			if (code == AdlibConstants.NETWORK_ERROR) {
				// Example: a first 300 starts at index 0, the next gets 1, and so on, wrapping to
				// 0 after the last NETWORK_INTERVAL index. A previous 400 entry always holds index
				// 0, so a 300 after it gets 1.
				if (cache.get(key) != null) {
					int tempIndex = cache.get(key).intervalIndex;
					if (tempIndex < AdlibConstants.NETWORK_INTERVAL.length - 1) {
						value.intervalIndex = tempIndex + 1;
					} else {
						value.intervalIndex = 0;
					}
				}
			}
			cache.put(key, value);
		} catch (Exception e) {
			
		}
	}
	
}
