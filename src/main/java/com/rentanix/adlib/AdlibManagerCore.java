/*
 * Drives a rotating banner that cycles through a list of ad platforms and shows whichever one
 * delivers an ad. A RefreshThread wakes every second; it asks the subclass to refresh ad data and
 * then calls requestNextAd. requestNextAd picks the next AdEntry once nextRequestTime has passed
 * and posts its platform code to a main-thread Handler. loadPlatform then builds or reuses a
 * SubAdlibAdViewCore, gives it a per-platform Handler and queries it. That Handler turns the
 * core's results into container changes and adsHandler events. Consecutive failures are counted
 * against the entry count to trigger a delay and a backfill view.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.platform.AdlibAdConfig;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.PlatformManager;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.AdlibLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public abstract class AdlibManagerCore {
	
    /**
     * These codes are sent as Message.what to adsHandler. DID_ERROR and DID_CLICK carry the
     * platform name as obj.
     */
    public final static int DID_ERROR = -1;
    
    public final static int DID_SUCCEED = 1;

    public final static int DID_CLICK = 2;

    /**
     * This field is static, so every manager instance shares it. It counts consecutive platform
     * failures and is reset to 0 on a received ad or once it equals adEntries.size().
     */
    public static int failCount = 0;

    public final static int BANNER_FAILED = -2;

    /** Interstitial did fail to receive ad. */
    public final static int INTERSTITIAL_FAILED = 8526;

    /** Interstitial did close. */
    public final static int INTERSTITIAL_CLOSED = 8527;

    /** Interstitial ad was shown. */
    public final static int INTERSTITIAL_SHOWED = 8528;

    /** The Context to use */
    protected Context context = null;

    /** The Adlib key */
    protected String adlibKey;
    
    /** The animation type */
    private AdlibAnimationType animationType = AdlibAnimationType.NONE;
	
    /** The test mode  */
    private boolean testMode = false;
	
    /** The alpha mode  */
    private boolean alphaMode = false;
	
    /** The Banner size type */
    private int bannerSize = 1;
    
    protected Handler loadHandler = null;

    protected Handler retryHandler = null;

    /**
     * initialized, ready, loaded and other flags are only declared here; subclasses maintain them.
     */
    protected boolean initialized = false;

    /**
     * current platform code.
     */
    protected String currentPlatform = "-100";

    /**
     * loading platform code.
     */
    protected String loadingPlatform = "-100";

    /**
     * Banner Container.
     */
    protected AdlibAdViewContainer adsContainer = null;
    
    /**
     * Banner refresh interval in seconds.
     */
    protected int refreshInterval = 0;

    /**
     * Index for current AdEntries.
     */
    protected int currentIndex = 0;
    
    /**
     * Wall-clock time in milliseconds before which requestNextAd does nothing. A value of 0 lets
     * the next tick request at once.
     */
    protected long nextRequestTime = 0;
    /**
     * Display duration of the last dispatched entry, in milliseconds. scheduleNextRequest uses it
     * when refreshInterval is 0.
     */
    protected long refreshDelay = 0;
    
    /**
     * In seconds. After every entry has failed, the next request waits this long; the default is
     * 10 s, which gives 10000 ms.
     */
    protected long bannerFailDelay = 10;

    /**
     * Banner Back FIll View
     */
    protected View backfillView = null;

    /**
     * When true, a newly set container is told how many entries the rotation has.
     */
    protected boolean adsCountEnabled = false;

    /**
     * Platform list for rotating.
     */
    protected ArrayList<AdEntry> adEntries = new ArrayList<AdEntry>();
    protected ArrayList<String> adKeys = new ArrayList<String>();

    protected int lastIndex = -1;

    protected ArrayList<String> platformList = new ArrayList<String>();
    protected ArrayList<String> backupList = new ArrayList<String>();

    protected int currentTaskId = -1;
    
	protected Timer refreshTimer = null;
	protected TimerTask refreshTask = null;
    
    protected int loadMode = 1;

    protected int retryCount = 0;

    protected int errorCount = 0;

    protected int lastStatus = 0;

    protected Handler mainHandler = null;

    protected boolean bannerRunning = false;
	
    /**
     * Banner Core Classes.
     */
    protected ArrayList<SubAdlibAdViewCore> subViews = new ArrayList<SubAdlibAdViewCore>();
    /**
     * Keyed by platform code and used only for the built-in banners. subViews also holds the cores
     * created by reflection.
     */
    protected Hashtable<String, SubAdlibAdViewCore> subViewCache = new Hashtable<String, SubAdlibAdViewCore>();

    /**
     * Platform Status Handler
     */
    protected Handler platformStatusHandler = null;

    /**
     * Banner Ads Handler
     */
    protected Handler adsHandler = null;

    protected boolean bannerEnabled = true;
    
    protected boolean loaded = false;

    protected boolean destroyed = false;

    protected int maxRefreshSec = 10 * 60;

    protected JSONObject config = null;

	protected Timer backupTimer = null;
	protected TimerTask backupTask = null;


	protected long lastLoadTime = 0;
	protected JSONObject response = null;
	/**
	 * A width or height of 0 means unsized. In that case the thread calls requestAds and the
	 * built-in banners use their default constructor.
	 */
	protected int adWidth = 0;
	protected int adHeight = 0;

    /**
     * If true, when reached end of platforms. reload auto.
     */
    protected boolean refreshEnabled = true;
	
    /**
     * Interstitial Dialog.
     */
	protected AdlibDialogAd dialogAd = null;
	
	/**
	 * Counts ticks in a row where the network was unavailable; a tick with network resets it. The
	 * third one makes RefreshThread stop itself and resets this count.
	 */
	private int failedLoops = 0;
    
    /** The animations for ads */
    public enum AdlibAnimationType {
    	NONE,
        SLIDE_LEFT_TO_RIGHT,
        SLIDE_RIGHT_TO_LEFT,
        ROTATE
    }
    
    protected RefreshThread refreshThread;

    protected boolean started = false;

    /**
     * dispatchPlatform parses platformCode as an int.
     * durationSec is how long that platform stays before the rotation advances.
     */
    public class AdEntry {
    	public String platformCode;
    	public int durationSec;

    	public AdEntry(String platformCode, int durationSec) {
    		this.platformCode = platformCode;
    		this.durationSec = durationSec;
    	}
    }
    
    protected boolean ready = false;
	
	private PlatformManager platformManager = new PlatformManager();

    public String getAdlibKey() {
        return adlibKey;
    }

    public abstract void setAdlibKey(String adlibKey);
    
    /**
     * Called When an activity is created.
     *
     * @param context The current context to use
     */
    public void onCreate(Context context) {
    	
		// Locks on the same monitor as the container setters, so setup and container binding do
		// not interleave.
		synchronized (this) {
		
			try {
				
		    	this.context = context;
		    	
		        // Load the data for ads
		        AdlibConfig.getInstance().load(this.context);

		        AdlibLogger.getInstance().init(context);
		        
		        // Registration happens before the key check, so the platform knows this manager
		        // even when no key is set.
		        AdlibPlatformManager.getInstance().register(this, this.context);
		        
		    	// Without a key, initPlatform is skipped, and the rest of the setup depends on
		    	// what the subclass does later.
		    	if (adlibKey == null) {
		    		return;
		    	}
		    	
		    	initPlatform(context);


			} catch (Exception e) {
				AdlibLogger.getInstance().error(getClass(), e);
			}
			
		}
    }
    
    protected abstract void initPlatform(Context context);
    
    /**
     * Called when an activity resumes.
     * 
     * @param context The current context to use
     */
    public abstract void onResume(Context context);

    /**
     * Called when an activity resumes.
     * 
     * @param context The current context to use
     */
    public abstract void onResume(Context context, Handler mainHandler);
    
    /**
     * Called when an activity pauses.
     * 
     * @param context The current context to use
     */
    public abstract void onPause(Context context);

    /** Called when an activity destroys (e.g. onDestroy of an Activity). */
    public abstract void onDestroy(Context context);
    
    
    /** Sets the animation type for ads */
    public void setAnimationType(AdlibAnimationType animationType) {
        this.animationType = animationType;
    }

    /** Returns the animation type for ads */
    public AdlibAnimationType getAnimationType() {
        return animationType;
    }

    /** If true, the returned ads will be test ads.
     *
     * <p>Should be set to false for production</p>
     *
     * @param testMode    The test mode to set
     */
    public void setAdlibTestMode(boolean testMode) {
    	this.testMode = testMode;
    }

    /** Returns the test mode for ad request */
    public boolean isTestMode() {
        return testMode;
    }

    /** Switches between the alpha and the normal config URL */
	public void setAdlibAlphaMode(boolean blnAlpha) {
		alphaMode = blnAlpha;
		if (alphaMode) {
			AdlibPlatformManager.getInstance().setConfigUrl(AdlibConstants.CONFIG_URL_ALPHA);
		} else {
			AdlibPlatformManager.getInstance().setConfigUrl(null);
		}
	}

	public void setBannerSize(int bannerSize) {
		this.bannerSize = bannerSize;
	}

	public int getBannerSize() {
		return bannerSize;
	}

    public void onPlatformMessage(String strStatus) {

    }

    protected abstract void requestAds();

    protected abstract void requestSizedAds();

    /**
     * Called about once a second from RefreshThread. It dispatches one platform and advances
     * currentIndex circularly.
     */
    private synchronized void requestNextAd() {

    	long now = new Date().getTime();
    	if (now < nextRequestTime) {
    		return;
    	}
    	
    	int advIndex = currentIndex;

		// With no network, the attempt is retried in 5 s, an error goes to adsHandler and the
		// backfill is shown on the main thread. Three such ticks in a row end the refresh thread.
		if (!AdlibPlatformManager.getInstance().isNetworkAvailable(context)) {
			failedLoops += 1;
			nextRequestTime = now + 5 * 1000;
            if (adsHandler != null) {
                adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "Network Error"));
            }
        	platformHandler.post(new Runnable() {
        		public void run() {
        			showBackfill();
        		}
        	});
    		return;
    	}
    	failedLoops = 0;

    	// An empty list, or an index past its end, only pushes the next attempt 5 s away.
    	if (adEntries.size() <= advIndex) {
    		nextRequestTime = now + 5 * 1000;
    		
    		return;
    	}
    	
    	if (adEntries.size() > advIndex) {
    		AdEntry entry = adEntries.get(currentIndex);

    		// Example: durationSec 30 gives a delay of 30000 ms, so this platform stays current
    		// for 30 s unless a failure forces requestNextPlatform earlier.
    		long delay = entry.durationSec * 1000;

    		refreshDelay = delay;

    		
    		// Wraps around. With 3 entries and currentIndex 2, the entry at index 2 is used and
    		// currentIndex becomes 0.
    		int nextIndex = currentIndex + 1;
        	
        	if (adEntries.size() > nextIndex) {
            	currentIndex += 1;
        	} else {
        		currentIndex = 0;
        	}
	    	
	    	nextRequestTime = now + delay;

	    	dispatchPlatform(entry.platformCode);
	    	
	    	// With refresh disabled, the rotation stops after the pass that just wrapped back to
	    	// index 0.
	    	if (refreshEnabled == false) {
	    		if (currentIndex == 0) {
	    			stopRefresh();
	    		}
	    	}
    	} else {
    		currentIndex = 0;
    	}
    }
    
	public void stopRefresh() {
		try {
			// While platform 7 or 711 is current, the pending schedule is kept; for any other
			// platform, nextRequestTime is cleared.
			if (currentPlatform.equals("7")) {
				
			} else if (currentPlatform.equals("711")) {
				
			} else {
				nextRequestTime = 0;
			}
		} catch (Exception e) {
			nextRequestTime = 0;
		}
		
		if (refreshThread != null) {
			// Interrupting makes the loop's sleep throw, which ends run. The reference is dropped,
			// so a new thread must be created to restart.
			refreshThread.interrupt();
			refreshThread = null;
		}
    }

    public class RefreshThread extends Thread {
    	RefreshThread() {

    	}

	    @Override
	    public void run() {

	    	try {
	    		// The initial 500 ms pause delays the first tick after the thread starts.
	    		sleep(500);
	    		while (!isInterrupted()) {
	    			try {
	    				if (failedLoops >= 3) {
	    					failedLoops = 0;
	    					interrupt();
	    					return;
	    				}
	    				
	    				// Every tick asks the subclass for fresh ad data, even when requestNextAd
	    				// will return early because of the timer.
	    				if (adWidth == 0 || adHeight == 0) {
	    					requestAds();
	    				} else {
	    					requestSizedAds();
	    				}

	        			// Rotation only happens once a container is bound, because results are
	        			// shown in adsContainer.
	        			if (adsContainer != null) {
	        				requestNextAd();
	        			}

		    			sleep(1000);
	    			} catch (InterruptedException e) {
	    				interrupt();
	    				return;
	    			}
	    		}
	    	} catch (InterruptedException ie) {
	    		interrupt();
	    		return;
	    	} catch (Exception e) {
	    		interrupt();
	    		return;
	    	}

	    }
    }

    private Handler platformHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	
        	try {
        		// The platform code travelled as Message.what and is turned back into the string
        		// form used as a key everywhere else.
        		String strPlatform = Integer.toString(msg.what);
            	loadPlatform(strPlatform);
        	} catch (Exception e) {
        		
        	}

        }
      };
    
	private void dispatchPlatform(String strPlatform) {

    	if (context == null) {
    		return;
    	}
    	
		// Running on the handler defers loading to its thread's queue. The code must be an integer
		// string, or parseInt throws here.
		platformHandler.sendEmptyMessage(Integer.parseInt(strPlatform));
	}

    
	private void loadPlatform(final String strPlatform) {
		
		AdlibLogger.getInstance().debug(this.getClass(), "loadPlatformCore : " + strPlatform + " / " + currentIndex);
        final String platformKey = strPlatform;
        // An empty class name means the configuration has no mapping for this code. That is
        // counted as a platform failure like any other.
        final String className = AdlibConfig.getInstance().getPlatformClassName(strPlatform);

        if (className.equals("")) {
    		if (adsHandler != null) {
                adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "[SubAdlibAdView BindPlatform Error] " + AdlibConfig.getInstance().getPlatformName(platformKey)));
    		}
    		
    		failCount++;
    		
    		// The failure counter only triggers when it equals the entry count exactly. Example:
    		// with 4 entries, the 4th consecutive failure sends BANNER_FAILED, resets the counter,
    		// waits bannerFailDelay seconds and shows the backfill; earlier failures skip straight
    		// to the next platform.
    		if (failCount == adEntries.size()) {
        		if (adsHandler != null) {
        			adsHandler.sendEmptyMessage(BANNER_FAILED);
        		}
    			
        		failCount = 0;

            	long now = new Date().getTime();
            	nextRequestTime = now + bannerFailDelay * 1000;
            	
            	showBackfill();
    		} else {
    			requestNextPlatform();
    		}
    			
    		return;
        }

        final SubAdlibAdViewCore core;
       
        // These four codes are built in rather than loaded by reflection. Codes 7 and 711 get a
        // sized banner when a size was given.
        if (strPlatform.equals("7") || strPlatform.equals("77") || strPlatform.equals("-1") || strPlatform.equals("711")) {
            if (adWidth == 0 || adHeight == 0) {
            	core = createBuiltinPlatform(strPlatform);
            } else {
            	core = createSizedBanner(strPlatform, adWidth, adHeight);
            }
        } else {
            core = createPlatformByClass(className);
        }
        
        if (core == null ) {
    		if (adsHandler != null) {
                adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, "[SubAdlibAdView Empty] " + AdlibConfig.getInstance().getPlatformName(platformKey)));
    		}

    		failCount++;
    		
    		if (failCount == adEntries.size()) {
        		if (adsHandler != null) {
        			adsHandler.sendEmptyMessage(BANNER_FAILED);
        		}
        		
        		failCount = 0;

        		long now = new Date().getTime();
        		nextRequestTime = now + bannerFailDelay * 1000;

            	showBackfill();
    		} else {
    			requestNextPlatform();
    		}

    		return;
        }
        
        // Every core is tagged with this manager's key and the configured display name before it
        // is queried.
        core.setAdlibKey(getAdlibKey());
		core.setPlatformName(AdlibConfig.getInstance().getPlatformName(strPlatform));
		

        try {
            Handler handler = new Handler() {
            	public void handleMessage(Message msg) {
                	
            		AdlibLogger.getInstance().debug(this.getClass(), "handleMessage : " + currentIndex + " / " + msg.what);

            		switch(msg.what) {
            		case -1: // failed
            	    	
        	    	try {
        	    		// Failure: the view is taken out of the container, and code 7 also reports
        	    		// -1 to platformStatusHandler. It is then counted like the other failure
        	    		// paths, and any exception still moves on to the next platform.
        	    		adsContainer.removeAdView(core, platformKey);
        	    		
        	    		if (platformKey.equals("7")) {
        	        		if (platformStatusHandler != null) {
        	        			platformStatusHandler.sendEmptyMessage(-1);
        	        		}
        	    		}
        	        	
            			if (adsHandler != null) {
            	            adsHandler.sendMessage(Message.obtain(adsHandler, DID_ERROR, AdlibConfig.getInstance().getPlatformName(platformKey)));
            			}

                		failCount++;
                		
                		if (failCount == adEntries.size()) {
                    		if (adsHandler != null) {
                    			adsHandler.sendEmptyMessage(BANNER_FAILED);
                    		}
	                		
	                		failCount = 0;

                    		long now = new Date().getTime();
                    		nextRequestTime = now + bannerFailDelay * 1000;
                    		
                        	showBackfill();
                		} else {
	                		requestNextPlatform();
                		}

        	    	} catch (Exception e) {
                		requestNextPlatform();
        	    	}
        	    	
            		break;
            	      
            		case 2: // clicked
                	    try {
                	    	if (adsHandler != null) {
                    	        adsHandler.sendMessage(Message.obtain(adsHandler, DID_CLICK, AdlibConfig.getInstance().getPlatformName(platformKey)));
                	    	}
                	    } catch (Exception e) {
                	    }
            	      break;

            		case 1:
                	    try {
            			    // Results from a platform other than the one being loaded are ignored,
            			    // because a slower, superseded query can still answer.
            			    if (!platformKey.equals(loadingPlatform)) {
            			    	return;
            			    }
            		    	
            			    if (!currentPlatform.equals(platformKey)) {
                		    	adsContainer.addAdView(core, platformKey);
            		    	} else {
            		    		return;
            		    	}
                	    } catch (Exception e) {
                	    }

            	      break;

            		case 0: // received

                	    try {
        			    	if (!platformKey.equals(loadingPlatform)) {
        			    		return;
        			    	}
        		    	
        			    	// A received ad restarts the rotation from the first entry on the next
        			    	// request.
        			    	currentIndex = 0;
        			    	
        			    	// Only platform 7 reschedules here, which overrides the delay
        			    	// requestNextAd set when it was dispatched.
        			    	if (platformKey.equals("7")) {
        			    		if (platformStatusHandler != null) {
        			    			platformStatusHandler.sendEmptyMessage(1);
        			    		}
        			    		
        			    		scheduleNextRequest();
        	            	}
                	    	
        			    	if (adsHandler != null) {
        			            adsHandler.sendMessage(Message.obtain(adsHandler, DID_SUCCEED, AdlibConfig.getInstance().getPlatformName(platformKey)));
        			    	}

                		    failCount = 0;

        			    	// The view is swapped and the backfill hidden only when the platform
        			    	// changes. A repeat success from the current platform just reports
        			    	// DID_SUCCEED again.
        			    	if (!currentPlatform.equals(platformKey)) {
            			        currentPlatform = platformKey;

                		    	adsContainer.showAdView(core, platformKey);

                		    	hideBackfill();
        		    		}

        			    	// With refresh disabled, the first successful ad ends the rotation.
        			    	if (refreshEnabled == false) {
        			    		stopRefresh();
        			    	}

                	    } catch (Exception e) {
                	    }

            	      break;

            		default:
            	      break;
            		}
        	} };
			if (core != null) {
				core.setHandler(handler);
				// loadingPlatform is set before query so the handler can match replies against it.
				// A later dispatch replaces it and makes earlier replies stale.
				loadingPlatform = strPlatform;
	    		core.query();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pauseAds() {
		int viewCnt = subViews.size();
    	for (int i = 0; i < viewCnt; i++) {
    		SubAdlibAdViewCore subView = subViews.get(i);
    		subView.onPause();
    	}
	}


	public void resumeAds() {
		int viewCnt = subViews.size();
    	for (int i = 0; i < viewCnt; i++) {
    		SubAdlibAdViewCore subView = subViews.get(i);
    		subView.onResume();
    	}
	}
	
    public void destroyAdsContainer() {
	
		if (adsContainer != null) {
			
			stopRefresh();

	    	ViewGroup parentView = (ViewGroup) adsContainer.getParent();
	    	if (parentView != null) {
	    		parentView.removeView(adsContainer);
	    	}
	    	
			adsContainer.release();
			adsContainer = null;
		}
		
    	int viewCnt = subViews.size();
    	for (int i = 0; i < viewCnt; i++) {
    		SubAdlibAdViewCore subView = subViews.get(i);
    		if (subView.attached == true) {
    	    	ViewGroup parentView = (ViewGroup) subView.getParent();
    	    	if (parentView != null) {
    	    		parentView.removeView(subView);
    	    	}
    	    	
    	    	subView.attached = false;
    		}
    		
    		subView.onDestroy();
    	}
		
    	subViews.clear();
    	subViewCache.clear();

    	resetState();

	}

    protected void resetState() {
    	currentPlatform = "-100";
    	loadingPlatform = "-100";
    	currentIndex = 0;
    	nextRequestTime = 0;
    	refreshDelay = 0;
    }

    
    private SubAdlibAdViewCore createPlatformByClass(final String className) {

		// Cores are reused per class name, so each reflective platform is instantiated at most
		// once per container lifetime.
		int count = subViews.size();
		
		for (int i = 0; i < count; i++) {
			SubAdlibAdViewCore subView = subViews.get(i);
			if (subView.getClass().getName().equals(className)) {
				return subView;
			}
		}

        SubAdlibAdViewCore core = null;
        
		try {
			// Banner size 2 selects a constructor that takes an extra int; every other size uses
			// the Context-only constructor. Any reflection failure is printed and returns null,
			// which loadPlatform counts as a failure.
			if (bannerSize == 2) {
				core = (SubAdlibAdViewCore) Class.forName(className).getConstructor(Context.class, int.class).newInstance(context, 2);
			} else {
				core = (SubAdlibAdViewCore) Class.forName(className).getConstructor(Context.class).newInstance(context);
			}
			
			subViews.add(core);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return core;
    }

    private SubAdlibAdViewCore createBuiltinPlatform(String strPlatform) {

		// Built-in cores are cached by code and reused on later dispatches until
		// destroyAdsContainer clears the cache.
		if (subViewCache.containsKey(strPlatform)) {
			return subViewCache.get(strPlatform);
		}
		
		SubAdlibAdViewCore core = null;
		try {
	        if (strPlatform.equals("7")) {
		        core = new AdlibAdBanner(context, this, false);
	        }
	        
	        if (strPlatform.equals("711")) {
	        	core = new AdlibAdBanner(context, this, true);
	        } else if (strPlatform.equals("-1")) {
	        	// Code -1 gets a core whose query does nothing, so it never reports back through
	        	// its handler.
	        	core = new SubAdlibAdViewCore(context) {
	        		@Override
	        		public void query() {
	        		}
	        	};
	        }
	        
	        subViewCache.put(strPlatform, core);
	        subViews.add(core);
		} catch (Exception e) {
			e.printStackTrace();
		}

        return core;
    }
    
    private SubAdlibAdViewCore createSizedBanner(String strPlatform, int width, int height) {

		// The sized cache shares keys with the unsized one, so a code keeps the first core created
		// for it even if the size changes.
		if (subViewCache.containsKey(strPlatform)) {
			return subViewCache.get(strPlatform);
		}
		
		AdlibAdBanner adBanner = null;

		try {
	        if (strPlatform.equals("7")) {
	        	adBanner = new AdlibAdBanner(context, this, width, height, false);
	        } else if (strPlatform.equals("711")) {
	        	adBanner = new AdlibAdBanner(context, this, width, height, true);
	        } else {
	        	// Other built-in codes have no sized form and get what the unsized path builds.
	        	return createBuiltinPlatform(strPlatform);
	        }
	
	        subViewCache.put(strPlatform, adBanner);
	        subViews.add(adBanner);
		} catch (Exception e) {
			e.printStackTrace();
		}

        return adBanner;
    }

    private void showBackfill() {
    	if (adsContainer == null) {
    		return;
    	}
    	
    	// The backfill is added only if it is not already present and no ad view in the container
    	// is visible.
    	int viewCount = adsContainer.getChildCount();
    	
    	for (int i = 0; i < viewCount; i++) {
    		View view = adsContainer.getChildAt(i);
    		
    		String viewTag = (String) view.getTag();
    		if (viewTag != null) {
	    		if (viewTag.equals("adlibBackfill")) {
	    			return;
	    		}
    		}
    		
    		if (view instanceof SubAdlibAdViewCore) {
        		if (view != null && view.getVisibility() == View.VISIBLE) {
        			return;
        		}
    		}
    	}
    	
    	if (backfillView != null) {
    		// With no backfill view set, nothing is shown on failure.
    		adsContainer.addView(backfillView);
    	}
    }

    private void hideBackfill() {
    	if (backfillView != null) {
    		// The view is found by reference; setBannerBackfillView also tags it so showBackfill
    		// can detect it.
    		adsContainer.removeView(backfillView);
    	}
    }


	public void requestNextPlatform() {
    	// Clearing the timer makes requestNextAd dispatch the entry at currentIndex immediately
    	// instead of waiting.
    	nextRequestTime = 0;

    	requestNextAd();
    }
	
	public void scheduleNextRequest() {
        long now = new Date().getTime();

        // A non-zero refreshInterval overrides the entry duration. Example: an interval of 30 sets
        // nextRequestTime to now + 30000 ms; with 0, the last entry's refreshDelay is used.
        if (refreshInterval != 0) {
        	nextRequestTime = now + 1000 * refreshInterval;
        } else {
        	nextRequestTime = now + refreshDelay;
        }
	}
	
	protected abstract void refreshContainer();

    /**
     * Set the ads container id.
     * @param containerId resource id.
     */
    public void setAdsContainer(int containerId) {
	
		synchronized (this) {
	        if (context == null) {
	            return;
	        }
	        
	        adWidth = 0;
	        adHeight = 0;
	        
	        // If a container is already set, it is kept; the new id is ignored, refresh restarts
	        // from a cleared timer and refreshContainer runs.
	        if (adsContainer != null) {
				stopRefresh();
            	nextRequestTime = 0;
            	
	        	refreshContainer();
				return;
	        }
	        
	
	        if (context instanceof Activity) {
	        	// The id must name an AdlibAdViewContainer in the activity's layout; nothing is
	        	// done for a non-Activity context.
	        	adsContainer = (AdlibAdViewContainer) ((Activity) context).findViewById(containerId);

	        	if (adsCountEnabled) {
		        	adsContainer.setAdsCount(adEntries.size());
	        	}

	        	refreshContainer();
	        }
		}
		
    }
    
    public void attachAdsContainer(AdlibAdViewContainer adView) {
        if (adView == null) {
            return;
        }

    	// Unlike bindAdsContainer, this only stores the view, without resetting the size or
    	// calling refreshContainer.
    	adsContainer = adView;
    }

    /**
     * Binds the ads container.
     * @param adView the container view.
     */
    public void bindAdsContainer(AdlibAdViewContainer adView) {
    	if (adView == null) {
            return;
    	}

        adWidth = 0;
        adHeight = 0; 
    	
		// Same rule as setAdsContainer: an existing container wins, and only the refresh cycle is
		// restarted.
		if (adsContainer != null) {
			stopRefresh();
        	nextRequestTime = 0;
        	
        	refreshContainer();
			return;
		}

		adsContainer = adView;
		
    	if (adsCountEnabled) {
        	adsContainer.setAdsCount(adEntries.size());
    	}

    	refreshContainer();
    }

    /**
     * Set the ads container id.
     * @param containerId resource id.
     */
    public void setAdsContainer(int containerId, int adWidth, int adHeight) {
	
		synchronized (this) {
	        if (context == null) {
	            return;
	        }
	        
	        // A non-zero size here makes the thread call requestSizedAds and makes codes 7 and 711
	        // build sized banners.
	        this.adWidth = adWidth;
	        this.adHeight = adHeight;

	        if (adsContainer != null) {
				stopRefresh();
            	nextRequestTime = 0;
            	
	        	refreshContainer();
				return;
	        }
	        
	
	        if (context instanceof Activity) {
	        	adsContainer = (AdlibAdViewContainer) ((Activity) context).findViewById(containerId);

	        	if (adsCountEnabled) {
		        	adsContainer.setAdsCount(adEntries.size());
	        	}
	        	
	        	refreshContainer();
	        }
		}
		
    }

    /**
     * Binds the ads container.
     * @param adView the container view.
     */
    public void bindAdsContainer(AdlibAdViewContainer adView, int adWidth, int adHeight) {
    	if (adView == null) {
            return;
    	}
    	
    	this.adWidth = adWidth;
    	this.adHeight = adHeight;

    	if (adsContainer != null) {
			stopRefresh();
        	nextRequestTime = 0;
        	
        	refreshContainer();
			return;
		}

		adsContainer = adView;
		
    	if (adsCountEnabled) {
        	adsContainer.setAdsCount(adEntries.size());
    	}

    	refreshContainer();
    }
    
    /**
     * Enable banner refresh.
     * @param val enable/disable refresh.
     */
    public void enableBannerRefresh(boolean val) {
    	refreshEnabled = val;
    }
    
    /**
     * Set refresh interval.
     * @param val seconds
     */
    public void setRefreshInterval(int val) {
    	refreshInterval = val;
    }

    /**
     * Set the ads handler.
     * @param handler handler for handling banner events.
     */
    public void setAdsHandler(Handler handler) {
    	this.adsHandler = handler;
    }
    
    /** Set Platform manager instance. */
	public void setPlatformManager(PlatformManager platformManager) {
		this.platformManager = platformManager;
	}
	
	/** Returns Platform manager instance. */
	public PlatformManager getPlatformManager() {
		return this.platformManager;
	}
	
	public boolean isReady() {
	    return ready;
	}

	/** Returns the loaded ad config of the key. */
	public AdlibAdConfig getConfig() {
		return AdlibPlatformManager.getInstance().getAdConfig();
	}

	/** True when the config chooses the RTB request (ad type 1) over the exchange one. */
	public boolean isRtbMode() {
		return "1".equals(getConfig().getAdType());
	}

	/** Applies the exchange ad's configured size: the height of a half banner, else the width. */
	public void applyExchangeSetting(int size) {
		if (adsContainer == null || adsContainer.getLayoutParams() == null || size <= 0) {
			return;
		}
		ViewGroup.LayoutParams params = adsContainer.getLayoutParams();
		if (bannerSize == 2) {
			params.height = AdlibPlatformManager.getInstance().dpToPx(context, size);
		} else {
			params.width = AdlibPlatformManager.getInstance().dpToPx(context, size);
		}
		adsContainer.setLayoutParams(params);
	}

	public boolean isInterstitialBlocked() {
		return destroyed;
	}
	
	/**
	 * Set banner fail delay
	 * @param val delay in seconds
	 */
	public void setBannerFailDelayTime(long val) {
		// Values below one second are raised to 1, so 0 or a negative value gives a 1 s wait after
		// every entry has failed.
		if (val < 1) {
			val = 1;
		}
		
		this.bannerFailDelay = val;
	}

	public void setBannerBackfillView(View view) {
		backfillView = view;
		if (backfillView != null) {
			// showBackfill looks for this tag to avoid adding the backfill view twice.
			backfillView.setTag("adlibBackfill");
		}
	}
}
