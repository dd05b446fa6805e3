/*
 * A banner view that fills itself with exchange ads fetched by an AdlibExchangeLoader. query()
 * reads the key, builds the list of request types, calls queryAd() and then loadAdAt(), which
 * attaches a hidden AdlibAdBannerExchange child and asks the loader for a banner of the matching
 * size. The loader's callbacks either promote that pending child to previousView and hand it the
 * ad data, or drop it and let tryNextAd() move on or fail. The querying flag blocks overlapping
 * queries until failed() or onAdLoadResult() clears it.
 */
package com.rentanix.adlib.platform.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.SubAdlibAdViewCore;
import com.rentanix.adlib.ads.AdlibAdData;
import com.rentanix.adlib.exad.AdlibExchangeListener;
import com.rentanix.adlib.exad.AdlibExchangeLoader;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.banner.ads.AdlibAdBannerExchange;
import com.rentanix.adlib.util.AdlibLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class AdlibAdBanner extends SubAdlibAdViewCore {

    private Context context;
    private AdlibManagerCore manager;
    private int customWidth;
    private int customHeight;
    private boolean demoMode;
    private String adlibKey;
    private AdlibExchangeLoader exchangeLoader;

    /**
     * Position in adTypes of the entry now being tried; setupBanner and query reset it to 0, and
     * only tryNextAd advances it.
     */
    private int adIndex = 0;

    /**
     * Request types stored as decimal strings; loadAdAt parses them back with Integer.parseInt.
     */
    private ArrayList<String> adTypes = new ArrayList<String>();
    /**
     * currentView is the child waiting for a loader response, and previousView is the child that
     * last received ad data and gets the lifecycle calls.
     */
    private WeakReference<AdlibAdBannerExchange> currentView;
    private WeakReference<AdlibAdBannerExchange> previousView;
    /**
     * Set by query and cleared by failed and onAdLoadResult; while it is set, further query calls
     * return at once.
     */
    private boolean querying = false;

	/**
	 * With this constructor manager and the loader stay null, so query finds no key and calls
	 * failed before it touches the loader.
	 */
	public AdlibAdBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdlibAdBanner(Context context) {
		super(context);
	}

    public AdlibAdBanner(Context context, AdlibManagerCore manager, boolean demoMode){
        super(context);

        this.context = context;
        this.manager = manager;
        this.demoMode = demoMode;

        // Zero width and height mean no custom size; getAdlist needs both to be positive, while
        // loadAdAt only checks that they are non-zero.
        this.customWidth = 0;
        this.customHeight = 0;

        setupBanner();
	}
	
	public AdlibAdBanner(Context context, AdlibManagerCore manager, int width, int height, boolean demoMode) {
		super(context);
		
		this.context = context;
		this.manager = manager;
		this.demoMode = demoMode;

		this.customWidth = width;
		this.customHeight = height;

        setupBanner();
	}

    /**
     * Needs a non-null manager, because it reads isRtbMode before the first query.
     */
    private void setupBanner(){
        adIndex = 0;
        getAdlist();

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        exchangeLoader = new AdlibExchangeLoader(context);
        // RTB mode sends ad type 1 to the loader, and any other mode sends 0.
        exchangeLoader.setAdType(manager.isRtbMode() ? 1 : 0);
        exchangeLoader.setDemoMode(demoMode);
        exchangeLoader.setAdListener(new AdlibExchangeListener() {

            @Override
            public void onFailedToReceiveAd(int errorCode) {
                AdlibLogger.getInstance().info(getClass(), "EB-onError:" + errorCode);
                // currentView may already be null here; the exception is swallowed so tryNextAd
                // still runs.
                try{
                    removeView(currentView.get());
                }catch(Exception e){}
                tryNextAd();
            }

            @Override
            public void onReceiveAd(JSONObject data) {
                AdlibLogger.getInstance().info(getClass(), "EB-onAdsLoaded:" + data);
                try{
                    // Removes the child shown before, promotes the pending child, and nulls
                    // currentView so a later failure callback cannot remove the promoted view; if
                    // currentView was already null, previousView.get() throws and the catch moves
                    // on to the next type.
                    if(previousView != null) removeView(previousView.get());
                    previousView = currentView;
                    currentView = null;
                    AdlibAdData adData = new AdlibAdData(data);
                    previousView.get().loadAd(adData);
                }catch(Exception e){
                    AdlibLogger.getInstance().error(getClass(), e);
                    tryNextAd();
                }
            }
        });
    }

	
	private void getAdlist(){
		
		adTypes.clear();

        // Every branch adds the same single exchange entry, so the list always holds exactly one
        // type.
        if(customWidth > 0 && customHeight > 0){
            adTypes.add("" + AdlibConstants.REQ_BANNER_EXCHANGE_AD);
        }else if(manager.isRtbMode()){
            adTypes.add("" + AdlibConstants.REQ_BANNER_EXCHANGE_AD);
		}else{
            adTypes.add("" + AdlibConstants.REQ_BANNER_EXCHANGE_AD);
		}
		
		if(adTypes == null || adTypes.size() == 0){
			return;
		}
		AdlibLogger.getInstance().debug(this.getClass(), "adlibAdList:" + adTypes.size());
		for(int i=0; i<adTypes.size(); i++){
			AdlibLogger.getInstance().debug(this.getClass(), "adlibAdList["+i+"]:" + adTypes.get(i));
		}
		
	}

	@Override
	public void query() {
		
		AdlibLogger.getInstance().debug(this.getClass(), "------------query banner-----------");
		
		if(querying) return;
		querying = true;

		adIndex = 0;

		// When manager is null, the key from an earlier query is kept.
		if(manager != null) adlibKey = manager.getAdlibKey();

		if(adlibKey == null){
			this.failed();
			return;
		}

		exchangeLoader.setMediaKey(adlibKey);

		// Only the weak reference is dropped here; the child stays attached until a callback or
		// clearAdView removes it.
		if(currentView != null){
			currentView.clear();
			currentView = null;
		}
		
		if(adTypes == null || adTypes.size() == 0)
			getAdlist();
		
		if(adTypes == null || adTypes.size() == 0){
			this.failed();
		}else{
			queryAd();
			loadAdAt(adIndex);
		}

	}
	
	private void loadAdAt(int index) {
        try{
            // Height in dp is 50 by default, customHeight when a custom size is set, and 250 for
            // banner size 2, which wins over a custom size: a 320x100 custom banner with banner
            // size 2 is laid out 250 dp tall.
            int height = 50;
            if(customWidth > 0 && customHeight > 0) height = customHeight;
            if(manager.getBannerSize() == 2) height = 250;

            // A non-exchange type fails at once, and a non-numeric entry throws and is caught
            // below.
            if(Integer.parseInt(adTypes.get(index)) == AdlibConstants.REQ_BANNER_EXCHANGE_AD){
                if(customWidth != 0 && customHeight != 0){
                    currentView = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, adlibKey, customWidth, customHeight));
                }else{
                    if(manager.getBannerSize() == 2){
                        currentView = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, adlibKey, AdlibConstants.HALF_INVENTORY));
                    }else{
                        currentView = new WeakReference<AdlibAdBannerExchange>(new AdlibAdBannerExchange(this, context, adlibKey, AdlibConstants.BANNER_INVENTORY));
                    }
                }
                if(currentView.get() != null){
                    currentView.get().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AdlibPlatformManager.getInstance().dpToPx(context, height)));
                    // The child is attached hidden before the request goes out; the receive
                    // callback later hands it the ad data.
                    currentView.get().setVisibility(INVISIBLE);
                    this.addView(currentView.get());

                    // The request kind follows the same order as the view constructor above:
                    // custom size first, then half size for banner size 2, then the standard
                    // banner.
                    if(customWidth != 0 && customHeight != 0){
                        exchangeLoader.loadBannerSized(customWidth, customHeight);
                    }else{
                        if(manager.getBannerSize() == 2){
                            exchangeLoader.loadHalf();
                        }else{
                            exchangeLoader.loadBanner();
                        }
                    }
                }else{
                    this.failed();
                }
            }else{
                this.failed();
            }
        }catch(Exception e){
            AdlibLogger.getInstance().error(this.getClass(), e);
            this.failed();
        }
	}
	
	@Override
	public void clearAdView(){
		this.removeAllViews();
		super.clearAdView();
	}
	
	@Override
	public void failed(){
		// Clearing the flag lets the next query run.
		querying = false;
		super.failed();
	}
	
	public void tryNextAd(){
		// Posting to the main looper keeps the index change and the view creation on the UI
		// thread, whatever thread the loader callback used.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// With the one-entry list, 0 < 0 is false, so the first failure goes straight to
				// failed().
				if(adIndex < adTypes.size() - 1){
					adIndex++;
					loadAdAt(adIndex);
				}else{
					failed();
				}
			}
		});
	}

    public void playAnimation(View av){
        if(manager == null) return;
        AdlibManagerCore.AdlibAnimationType aat = manager.getAnimationType();
        // Animation types without a branch leave the view unanimated.
        if(aat == AdlibManagerCore.AdlibAnimationType.SLIDE_LEFT_TO_RIGHT){
            // Slides in from one parent width to the left over 300 ms, and fillAfter keeps the
            // final position.
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1f
                    , Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
                    , Animation.RELATIVE_TO_PARENT, 0f);
            ta.setDuration(300);
            ta.setFillAfter(true);

            av.startAnimation(ta);
        }else if(aat == AdlibManagerCore.AdlibAnimationType.SLIDE_RIGHT_TO_LEFT){
            TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f
                    , Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
                    , Animation.RELATIVE_TO_PARENT, 0f);
            ta.setDuration(300);
            ta.setFillAfter(true);

            av.startAnimation(ta);
        }else if(aat == AdlibManagerCore.AdlibAnimationType.ROTATE){
            // Squeezes the width to zero around the centre and back; a repeat count of 2 with
            // REVERSE gives three 200 ms passes, and fillAfter false restores full size afterward.
            ScaleAnimation sa = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f
                    , Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f
            );
            sa.setRepeatCount(2);
            sa.setRepeatMode(Animation.REVERSE);
            sa.setDuration(200);
            sa.setFillAfter(false);

            av.startAnimation(sa);
        }
    }

    public void onAdLoadResult(int type) {
        querying = false;

        if(manager != null){
            // For exchange ads the manager is given the configured height in half size, or the
            // configured width otherwise.
            if(type == AdlibConstants.EXCHANGE_AD_TYPE){
                if(manager.getBannerSize() == 2){
                    manager.applyExchangeSetting(manager.getConfig().getAdHeight());
                }else{
                    manager.applyExchangeSetting(manager.getConfig().getAdWidth());
                }
            }
        }

        gotAd();
    }

    @Override
    public void onPause() {
        try{
            // Only previousView, the child that holds ad data, is paused or resumed; exceptions
            // are ignored.
            if(previousView != null && previousView.get() != null) previousView.get().onPause();
        }catch(Exception e){}
    }

    @Override
    public void onResume() {
        try{
            if(previousView != null && previousView.get() != null) previousView.get().onResume();
        }catch(Exception e){}
    }

    @Override
    public void onDestroy() {
        try{
            // The references are cleared and the loader released, but attached children are not
            // removed here.
            if(previousView != null){
                previousView.clear();
                previousView = null;
            }
            if(currentView != null){
                currentView.clear();
                currentView = null;
            }
        }catch(Exception e){}
        try{
            if(exchangeLoader != null) exchangeLoader.release();
        }catch(Exception e){}
    }


}
