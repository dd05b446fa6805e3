/*
 * Sends ad requests described by a JSONObject to the ad server and throttles repeats with a
 * per-request cache of recent failures. One shared instance holds the Context and a Hashtable of
 * CacheEntry values, keyed by what makeCacheKey builds from the URL and query. sendRequest builds
 * the query and checks the cache, then either reports NO_QUERY to the listener or posts through
 * AdlibHttpTask. The Handler parses the reply, hands an ad to onReceiveAd and calls recordResult
 * for every failure. Only failures are cached, so a successful request leaves no entry behind.
 */
package com.rentanix.adlib.exad;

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
	
	/**
	 * Created lazily by getInstance and cleared by reset, so every loader shares one manager and
	 * one cache until a reset.
	 */
	private static AdRequestManager instance = null;
	
	/**
	 * Maps each cache key to the last failure recorded for it; reset sets it to null and
	 * recordResult creates it again.
	 */
	private Hashtable<String, CacheEntry> entryCache = new Hashtable<String, CacheEntry>();
    
    public static AdRequestManager getInstance() {
        if(instance == null) instance = new AdRequestManager();
        return instance;
    }
    
    public void setContext(Context context) {
    	this.context = context;
    }
    
    /**
     * Drops the cache and the singleton; the next getInstance builds a new manager whose context
     * stays null until setContext runs again, as the AdlibExchangeLoader constructor does.
     */
    public void reset() {
    	if(entryCache != null) {
    		entryCache.clear();
    		entryCache = null;
    	}
    	instance = null;
    }

	/**
	 * If the url, mediaKey, type, prod, demo, eClient, eLoad or eAuto key is missing, the JSON
	 * getters throw, and the outer catch reports AD_SDK_ERROR.
	 */
	public void sendRequest(final JSONObject json) {
		try {			
			AdlibExchangeListener adListener = (AdlibExchangeListener)json.get("adListener");
			String url = json.getString("url");
			final String mediaKey = json.getString("mediaKey");
			
			int type = json.getInt("type");
			int prod = json.getInt("prod");
			
			if(url == null)	return;
			if(mediaKey == null) return;
			if(adListener == null) return;
			
			Uri.Builder params = AdlibPlatformManager.getInstance().getDefaultParams(this.context);
			params.appendQueryParameter("key", mediaKey);
			params.appendQueryParameter("type", type+"");
			params.appendQueryParameter("prod", prod+"");
			if(!json.isNull("width"))
				params.appendQueryParameter("width", json.getString("width"));
			if(!json.isNull("height"))
				params.appendQueryParameter("height", json.getString("height"));
			if(!json.isNull("isHouseAd") && json.getBoolean("isHouseAd"))
				params.appendQueryParameter("house", "Y");
			
			params.appendQueryParameter("demo", json.getString("demo"));
			params.appendQueryParameter("e_client", json.getString("eClient"));
			params.appendQueryParameter("e_load", json.getString("eLoad"));
			params.appendQueryParameter("e_auto", json.getString("eAuto"));

                                                                                
            // The key covers the URL and the whole encoded query, so requests that differ in any
            // parameter, such as size or eLoad, are throttled separately.
            final String cacheKey = AdlibPlatformManager.getInstance().makeCacheKey(url+ "?" +
                    params.build().getEncodedQuery());
            
			// Receives the AdlibHttpTask result: what 1 is a connection error and what 2 a success
			// carrying the response body as a String, while other codes are ignored; the listener
			// is read again from the same json object.
			Handler mHandler = new Handler() {
			    public void handleMessage(Message msg) {
			    	AdlibExchangeListener adListener = null;
			    	try {
				    	adListener = (AdlibExchangeListener)json.get("adListener");
			    	}
			    	catch (JSONException e){}
			    	
			    	switch (msg.what) {
						case 1: // connection error
					    	AdlibLogger.getInstance().debug(getClass(), "HTTP Connection : Error - "+(msg.obj != null ? msg.obj.toString() : ""));
					    	recordResult(cacheKey, AdlibConstants.NETWORK_ERROR);
					    	if(adListener != null) adListener.onFailedToReceiveAd(AdlibConstants.NETWORK_ERROR);
					    	break;
						case 2: // connection success
					    	AdlibLogger.getInstance().debug(getClass(), "HTTP Connection : Success");
	                        String resultMsg = (String)msg.obj;
							boolean noAD = true;
					    	int interval = -1;
					    	
						    try {
						    	JSONObject respJson = new JSONObject(resultMsg);
						    	// Only result "0" is read further; any other result leaves noAD
						    	// true and interval -1, so the default cacheSeconds of 60 applies.
						    	if(respJson.getString("result").equals("0")) {
									JSONObject data = respJson.getJSONObject("data");
									interval = data.getInt("interval");
									if(data.isNull("count"))
										noAD = true;
									else if(data.getInt("count") == 1) {
		                        		// An ad counts as received only when count is 1 and ad.adm
		                        		// is present; any exception here, including one thrown by
		                        		// onReceiveAd, falls back to the no-ad path.
		                        		try {
											if(!data.getJSONObject("ad").isNull("adm")) {
												noAD = false;
												if(adListener != null)
													adListener.onReceiveAd(data);
											}
	                        			} catch (Exception e) {
	                        				noAD = true;
	                        			}
									}
						    	}
						    	if(noAD) {
							    	recordResult(cacheKey, AdlibConstants.NO_AD, interval);
							    	if(adListener != null) adListener.onFailedToReceiveAd(AdlibConstants.NO_AD);
							    }
						    }  catch (Exception e){ //data parsing error
						    	AdlibLogger.getInstance().error(getClass(), "[Receive Data Parsing Error] e:"
						    			+e.toString()+", msg:"+e.getMessage());
						    	recordResult(cacheKey, AdlibConstants.DATA_ERROR);
						    	if(adListener != null) adListener.onFailedToReceiveAd(AdlibConstants.DATA_ERROR);
						    }
					    	break;
					  default:
				    		break;
			    	}
				    
			    }
		  };
		  
		  // a cached result suppresses the request until its interval has passed
		  boolean acceptQuery = false;
		  // When acceptQuery is set to true, the HTTP request is skipped and NO_QUERY is reported
		  // instead.
		  if(entryCache.containsKey(cacheKey)) {
			  final CacheEntry entry = entryCache.get(cacheKey);
			  Date nowtime = new Date();
			  if(entry.stale) {
				  if(entry.timestamp.getTime() <  nowtime.getTime() - (AdlibConstants.RESOURCE_CONNECTION_TIMEOUT * entry.expireSeconds)) {
					  entryCache.remove(cacheKey);
				  } else {
					  entryCache.remove(cacheKey);
				  }
			  } else {
				  if(entry.resultCode == AdlibConstants.NETWORK_ERROR) {
					  // After a network error the wait comes from NETWORK_INTERVAL, so with
					  // intervalIndex 1 the request is skipped while the entry is under 40 * 1000
					  // = 40000 ms old; an expired network-error entry is kept, and the next error
					  // advances its index.
					  if(entry.timestamp.getTime() >=  nowtime.getTime() - (AdlibConstants.RESOURCE_CONNECTION_TIMEOUT * AdlibConstants.NETWORK_INTERVAL[entry.intervalIndex])) {
						  acceptQuery = true;
						  if(adListener != null)
						  adListener.onFailedToReceiveAd(AdlibConstants.NO_QUERY);
					  }
				  } else {
					  // Other failures are held for cacheSeconds: with the default 60, a repeat
					  // within 60000 ms is skipped, and a later one removes the entry and is sent.
					  if(entry.timestamp.getTime() < nowtime.getTime() - (AdlibConstants.RESOURCE_CONNECTION_TIMEOUT * entry.cacheSeconds)) {
						  entryCache.remove(cacheKey); 
					  } else {
						  acceptQuery = true;
						  if(adListener != null)
						  adListener.onFailedToReceiveAd(AdlibConstants.NO_QUERY);
					  }
				  }
			  }
		  }
		  
		  if(!acceptQuery) {
			  new AdlibHttpTask(mHandler).request(url, params, AdlibHttpTask.AdlibHttpMethod.POST);
		  }
		}
		catch(Exception e) {
			// Reports AD_SDK_ERROR if the listener can still be read; a failure to read it is
			// ignored so the error is still logged.
			try {
				AdlibExchangeListener adListener = 
						(AdlibExchangeListener)json.get("adListener");
				if(adListener != null) adListener.onFailedToReceiveAd(AdlibConstants.AD_SDK_ERROR);
			}
			catch (Exception toe){}
			AdlibLogger.getInstance().error(getClass(),
					"[send] e:"+e.toString()+", msg:"+e.getMessage());
		}
		
		
	}
	
	private void recordResult(String cacheKey, int resultCode) {
		recordResult(cacheKey, resultCode, -1);
	}
	
	/**
	 * Builds a new entry stamped with the current time and replaces any earlier entry for the key.
	 */
	private void recordResult(String cacheKey, int resultCode, int interval) { 
	 
	  try {
		  if( entryCache == null)
		   entryCache = new Hashtable<String, CacheEntry>();
		  
		  final CacheEntry entry = new CacheEntry();
		  entry.stale = false;
		  entry.resultCode = resultCode;
		  entry.message = null;
		  entry.timestamp = new Date();
		  
		  // A server interval of zero or less, or the -1 passed for errors, keeps the default
		  // cacheSeconds of 60.
		  if(interval > 0) {
			  entry.cacheSeconds = interval;
		  }
		  
		  // repeated network errors step through NETWORK_INTERVAL, wrapping to the start
		  if(resultCode == AdlibConstants.NETWORK_ERROR) { 
		   // If an entry already exists for the key, the new index is one past its index: a first
		   // error gets 0 (20 s), the next 1 (40 s), and after index 3 (150 s) it returns to 0.
		   if( entryCache.get(cacheKey) != null) {
		    if(entryCache.get(cacheKey).intervalIndex < AdlibConstants.NETWORK_INTERVAL.length - 1)
		     entry.intervalIndex = entryCache.get(cacheKey).intervalIndex + 1;
		    else 
		     entry.intervalIndex = 0;
		   }
		  }
		  
		  entryCache.put(cacheKey, entry);
	  } catch(Exception e) {
	    AdlibLogger.getInstance().error(getClass(), e);
	  }
	 }
	
}
