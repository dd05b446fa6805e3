/*
 * Requests one dynamic ad and delivers it in one of two modes. loadWithHandler renders it into a
 * new AdlibDynamicView wired to the caller's Handler. loadWithListener fills a supplied
 * AdlibImageAdView and reports through an AdlibAdListener. Both go through startQuery and
 * requestAd, and the request's listener calls back into onAdLoaded or onAdFailed. The loading flag
 * lets the loader take one request at a time, and only those two callbacks clear it.
 */
package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.ads.AdlibAdData;
import com.rentanix.adlib.dynamicad.DynamicAdListener;
import com.rentanix.adlib.dynamicad.DynamicAdRequest;
import com.rentanix.adlib.dynamicad.layout.AdlibDynamicView;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.AdlibLogger;

import org.json.JSONObject;

public class DynamicAdLoader {

    private Context context = null;
    private AdlibManagerCore manager = null;
    private String adlibKey;
    private DynamicAdRequest request = null;
    /**
     * Product code, passed unchanged to every request along with width and height.
     */
    private int prod;
    private int width;
    private int height;
    private boolean testMode;
    /**
     * Set by both load methods and cleared only in onAdLoaded and onAdFailed; while it is set,
     * further load calls are ignored.
     */
    private boolean loading = false;

    private Handler handler = null;
    private AdlibAdListener adListener = null;

    /**
     * Non-null selects listener mode in onAdLoaded; loadWithHandler sets it to null to select the
     * dynamic-view mode.
     */
    private AdlibImageAdView imageView = null;
    /**
     * Most recent view rendered in handler mode; replaced on each load.
     */
    private AdlibDynamicView dynamicView = null;

    public DynamicAdLoader(Context context, AdlibManagerCore manager, int prod, int width, int height, boolean testMode) {
        this.context = context;
        this.manager = manager;
        this.prod = prod;
        this.width = width;
        this.height = height;
        this.testMode = testMode;
        initRequest();
    }

    /**
     * Creates the request and attaches its callbacks. An exception while handling a received ad is
     * turned into a failure, so the loading flag is still cleared.
     */
    public void initRequest() {
        request = new DynamicAdRequest(context);
        request.setTestMode(testMode);
        request.setAdListener(new DynamicAdListener() {
            @Override
            public void onAdFailed(int err) {
                AdlibLogger.getInstance().info(getClass(), "DI-onError:" + err);
                DynamicAdLoader.this.onAdFailed();
            }

            @Override
            public void onAdReceived(JSONObject adJson) {
                try {
                    AdlibLogger.getInstance().info(getClass(), "DI-onAdsLoaded:"+adJson.toString());
                    onAdLoaded(adJson);
                } catch (Exception e) {
                    AdlibLogger.getInstance().error(getClass(), e);
                    DynamicAdLoader.this.onAdFailed();
                }
            }
        });
    }

    public void loadWithHandler(Handler h) {
        if (loading)
            return;
        loading = true;
        handler = h;
        // A null imageView is what routes onAdLoaded to the dynamic-view branch.
        imageView = null;
        startQuery();
    }

    public void loadWithListener(AdlibImageAdView view, AdlibAdListener listener) {
        if (loading)
            return;
        loading = true;
        imageView = view;
        adListener = listener;
        startQuery();
    }

    public void startQuery() {
        if(manager != null)
            adlibKey = manager.getAdlibKey();
        // Without a key or context the load fails at once; going through onAdFailed clears loading
        // and notifies the caller.
        if (adlibKey == null || context == null) {
            onAdFailed();
            return;
        }
        request.setMediaKey(adlibKey);
        AdlibLogger.getInstance().debug(getClass(), "------------query (Dynamic View) -----------");
        // If the platform config for this key is ready, the request goes out now. Otherwise it
        // goes out after 500 ms, whether or not the config has finished by then.
        if (AdlibPlatformManager.getInstance().isInitializedConfig(context, adlibKey)) {
            requestAd();
            return;
        }
        // asynchronus work
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, 500);
    }

    /**
     * Re-applies testMode before each load; exceptions from the request become a failure.
     */
    public void requestAd() {
        try {
            request.setTestMode(testMode);
            request.loadAd(prod, width, height);
        } catch (Exception e) {
            AdlibLogger.getInstance().error(getClass(), e);
            onAdFailed();
        }
    }

    /**
     * Clears loading before building anything, so even a rendering exception leaves the loader
     * ready for the next call. The catch sends message -1 without the marker object that
     * onAdFailed attaches.
     */
    public void onAdLoaded(JSONObject jsonobject) {
        loading = false;
        try {
            AdlibAdData ad = new AdlibAdData(jsonobject);
            if (imageView == null) {
                dynamicView = new AdlibDynamicView(context, adlibKey, width, height);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                dynamicView.setLayoutParams(params);
                dynamicView.setBackgroundColor(0);
                dynamicView.setHandler(handler);
                dynamicView.render(ad);
            }
            else {
                imageView.setBackgroundColor(0);
                imageView.setBgColor(ad.getBackgroundColor());
                imageView.applyAdData(jsonobject);
                // If the image is not ready yet, it is checked once more after 500 ms. If it is
                // still missing then, the load counts as failed, with no further retries.
                if (imageView.isImageLoaded()) {
                    if (adListener != null)
                        adListener.onReceiveAd();
                }
                else {
                    // asynchronus work
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (imageView.isImageLoaded()) {
                                if (adListener != null)
                                    adListener.onReceiveAd();
                            }
                            else {
                                AdlibLogger.getInstance().debug(getClass(), "Imageview loading time is delayed.");
                                if (adListener != null)
                                    adListener.onFailedToReceiveAd();
                            }
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            AdlibLogger.getInstance().error(getClass(), e);
            if (handler != null)
                handler.sendMessage(Message.obtain(handler, -1));
            if (adListener != null)
                adListener.onFailedToReceiveAd();
        }
    }

    /**
     * Shared failure path: clears loading, then sends message -1 with a marker string to the
     * handler and calls onFailedToReceiveAd on the listener, for whichever of the two are set.
     */
    public void onAdFailed() {
        loading = false;
        if (handler != null)
            handler.sendMessage(Message.obtain(handler, -1, "ADLIBr"));
        if (adListener != null)
            adListener.onFailedToReceiveAd();
    }
}
