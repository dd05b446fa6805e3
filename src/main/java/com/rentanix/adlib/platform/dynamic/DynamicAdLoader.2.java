package com.rentanix.adlib.platform.dynamic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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

    private Context context;
    private AdlibManagerCore manager;
    private DynamicAdRequest request;
    private boolean testMode;
    private boolean loading;
    private int adType;
    private int width;
    private int height;
    private AdlibDynamicView dynamicView;
    private AdlibImageAdView imageView;
    private AdlibAdListener adListener;
    private Handler handler;
    private String adlibKey;

    public DynamicAdLoader(Context context, AdlibManagerCore manager, int adType, int width, int height, boolean testMode) {
        this.loading = false;
        this.handler = null;
        this.dynamicView = null;
        this.imageView = null;
        this.adListener = null;
        this.context = context;
        this.manager = manager;
        this.adType = adType;
        this.width = width;
        this.height = height;
        this.testMode = testMode;
        this.initRequest();
    }

    public void initRequest() {
        this.request = new DynamicAdRequest(this.context);
        this.request.setTestMode(this.testMode);
        this.request.setAdListener(new DynamicAdListener() {
            @Override
            public void onError(final int n) {
                AdlibLogger.getInstance().debug(this.getClass(), "DI-onError:" + n);
                onAdFailed();
            }

            @Override
            public void onAdsLoaded(final JSONObject jsonObject) {
                try {
                    AdlibLogger.getInstance().debug(this.getClass(), "DI-onAdsLoaded:" + jsonObject.toString());
                    onAdLoaded(jsonObject);
                } catch (Exception ex) {
                    AdlibLogger.getInstance().error(this.getClass(), ex);
                    onAdFailed();
                }
            }
        });
    }

    public void loadWithHandler(final Handler handler) {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.handler = handler;
        this.imageView = null;
        this.startQuery();
    }

    public void loadWithListener(final AdlibImageAdView imageView, final AdlibAdListener adListener) {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.imageView = imageView;
        this.adListener = adListener;
        this.startQuery();
    }

    public void startQuery() {
        if (this.manager != null) {
            this.adlibKey = this.manager.getAdlibKey();
        }
        if (this.adlibKey == null || this.context == null) {
            this.onAdFailed();
            return;
        }
        this.request.setMediaKey(this.adlibKey);
        AdlibLogger.getInstance().info(this.getClass(), "------------query (Dynamic View) -----------");
        if (AdlibPlatformManager.getInstance().isReady(this.context, this.adlibKey)) {
            this.requestAd();
        } else {
            // Platform not ready yet: request after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestAd();
                }
            }, 500L);
        }
    }

    public void requestAd() {
        try {
            this.request.setTestMode(this.testMode);
            this.request.loadAd(this.adType, this.width, this.height);
        } catch (Exception ex) {
            AdlibLogger.getInstance().error(this.getClass(), ex);
            this.onAdFailed();
        }
    }

    public void onAdLoaded(final JSONObject jsonObject) {
        this.loading = false;
        try {
            final AdlibAdData adlibAdData = new AdlibAdData(jsonObject);
            if (this.imageView == null) {
                this.dynamicView = new AdlibDynamicView(this.context, this.adlibKey, this.width, this.height);
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
                layoutParams.gravity = 17;
                this.dynamicView.setLayoutParams(layoutParams);
                this.dynamicView.setBackgroundColor(0);
                this.dynamicView.setHandler(this.handler);
                this.dynamicView.setAdData(adlibAdData);
            } else {
                this.imageView.setBackgroundColor(0);
                this.imageView.setBgColor(adlibAdData.getBgColor());
                this.imageView.setAdData(jsonObject);
                if (this.imageView.isLoaded()) {
                    if (this.adListener != null) {
                        this.adListener.onReceiveAd();
                    }
                } else {
                    // Give the image view a moment to finish loading before reporting
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!DynamicAdLoader.this.imageView.isLoaded()) {
                                AdlibLogger.getInstance().info(this.getClass(), "Imageview loading time is delayed.");
                                if (DynamicAdLoader.this.adListener != null) {
                                    DynamicAdLoader.this.adListener.onFailedToReceiveAd();
                                }
                                return;
                            }
                            if (DynamicAdLoader.this.adListener != null) {
                                DynamicAdLoader.this.adListener.onReceiveAd();
                            }
                        }
                    }, 500L);
                }
            }
        } catch (Exception ex) {
            AdlibLogger.getInstance().error(this.getClass(), ex);
            if (this.handler != null) {
                this.handler.sendMessage(Message.obtain(this.handler, -1));
            }
            if (this.adListener != null) {
                this.adListener.onFailedToReceiveAd();
            }
        }
    }

    public void onAdFailed() {
        this.loading = false;
        if (this.handler != null) {
            this.handler.sendMessage(Message.obtain(this.handler, -1, "ADLIBr"));
        }
        if (this.adListener != null) {
            this.adListener.onFailedToReceiveAd();
        }
    }
}
