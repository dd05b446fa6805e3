/*
 * Shows one exchange banner ad. loadAd installs a click handler and an optional background color,
 * then renders the ad's HTML in a hidden, centered web view inside this layout. A 4-second timer
 * races the page-finished callback. A finished page is made visible and reported to the owning
 * banner if the platform manager allows it. Any failure releases the web view and asks the banner
 * to try its next ad. Taps on the layout, in-page navigation and pop-up windows all go through the
 * platform manager's click handler, and the banner hears of a click at most once until onResume
 * resets the flag.
 */
package com.rentanix.adlib.platform.banner.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.ads.AdlibAdData;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.banner.AdlibAdBanner;
import com.rentanix.adlib.util.AdlibLogger;

import java.lang.ref.WeakReference;

public class AdlibAdBannerExchange extends FrameLayout {

    private String adlibKey = null;
    /**
     * Set once the ad's own color is applied, so the tiled background image, which loads
     * asynchronously, does not replace it.
     */
    private boolean hasColorBackground = false;
    /**
     * Guards banner.clicked() so it fires once per resume cycle, however many click paths report a
     * handled click.
     */
    private boolean clicked = false;
    /**
     * Custom web view width in dp; together with customHeight it is used only when both are
     * positive.
     */
    private int customWidth = 0;
    private int customHeight = 0;
    /**
     * Passed to click handling and checked against HALF_INVENTORY for sizing; the custom-size
     * constructor leaves it at 1.
     */
    private int adSize = 1;
    private AdlibAdBanner banner = null;
    /**
     * Weak reference to the current ad web view; once the view is added as a child, the layout
     * holds it strongly. Null after release.
     */
    private WeakReference<NonLeakingWebView> webViewRef;
    /**
     * Posts the load timeout; non-null only while a load is pending.
     */
    private Handler timeoutHandler = null;
    private Context context = null;

    /**
     * Standard-size variant: besides storing its arguments, it starts loading the shared banner
     * background image into an ImageView that is never added to the layout and only serves as the
     * bitmap source.
     */
    public AdlibAdBannerExchange(AdlibAdBanner banner, Context context, String adlibKey, int adSize) {
        super(context);
        this.context = context;
        this.banner = banner;
        this.adlibKey = adlibKey;
        customWidth = 0;
        customHeight = 0;
        this.adSize = adSize;

        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ImageView bgView = new ImageView(this.context);
        bgView.setLayoutParams(lps);
        AdlibPlatformManager.getInstance().displayImage(AdlibConstants.BANNER_BG_IMG, bgView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String key, View view) {

            }

            @Override
            public void onLoadingFailed(String key, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String key, View view, Bitmap bitmap) {
                // The image can finish loading before or after loadAd runs, so the tile is skipped
                // if an ad color was already set.
                if(hasColorBackground == false) {
                    BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
                    // Repeat in both directions so a small image fills the whole banner.
                    background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    // setBackground exists only from API 16; older devices need the deprecated
                    // setter.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        setBackgroundDrawable(background);
                    else
                        setBackground(background);
                }
            }

            @Override
            public void onLoadingCancelled(String key, View view) {

            }
        });
    }

    /**
     * Custom-size variant: getWebView uses the size only when both values are positive, adSize
     * stays 1, and no background image is loaded.
     */
    public AdlibAdBannerExchange(AdlibAdBanner banner, Context context, String adlibKey, int customWidth, int customHeight) {
        super(context);
        this.context = context;
        this.banner = banner;
        this.adlibKey = adlibKey;
        this.customWidth = customWidth;
        this.customHeight = customHeight;
    }

    /**
     * Builds a fresh web view for one ad. The size in dp is 320x50 by default, the custom size
     * when both parts are positive, and 300x250 whenever adSize is HALF_INVENTORY, which wins over
     * a custom size. For example, a custom 0x100 still gives 320x50. dpToPx converts the values
     * before layout.
     */
    private NonLeakingWebView getWebView() {
        NonLeakingWebView view = new NonLeakingWebView(context);
        int realWidth = 320;
        int realHeight = 50;
        if(customWidth > 0 && customHeight > 0) {
            realWidth = customWidth;
            realHeight = customHeight;
        }
        if(adSize == AdlibConstants.HALF_INVENTORY) {
            realWidth = 300;
            realHeight = 250;
        }
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(AdlibPlatformManager.getInstance().dpToPx(context, realWidth), AdlibPlatformManager.getInstance().dpToPx(context, realHeight));
        lps.gravity = Gravity.CENTER;
        view.setLayoutParams(lps);
        // Transparent, so the layout's color or tiled image shows behind the ad.
        view.setBackgroundColor(0);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        // Overview mode with a wide viewport scales the HTML to fit the fixed ad box.
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        // Multiple-window support makes the web view call onCreateWindow for pop-ups, which is
        // handled below.
        view.getSettings().setSupportMultipleWindows(true);
        view.getSettings().setDefaultTextEncodingName("utf-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // Finished pages report to onPageLoaded; link navigation becomes an ad click.
        view.setWebViewClient(new ExchangeWebViewClient());
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // A pop-up gets its own web view that is never added to the layout; its only job
                // is to catch the URL and route it into click handling, exactly like an in-page
                // link.
                WebView newWebView = new WebView(getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                        AdlibLogger.getInstance().debug(getClass(), "shouldOverrideUrlLoading - url:" + targetUrl + "");
                        try {
                            if (view != null)
                                view.stopLoading();
                            if (AdlibPlatformManager.getInstance().handleAdClick(context, targetUrl, adlibKey, AdlibConstants.EXCHANGE_AD_TYPE, adSize, 1)) {
                                if (clicked == false) {
                                    clicked = true;
                                    banner.clicked();
                                }
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
                // The transport in resultMsg hands the new web view back to the requesting page,
                // and sending the message completes the pop-up creation.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        return view;
    }

    /**
     * Client for the main ad web view: a finished page triggers the show-or-fail decision, and
     * every navigation is treated as a click.
     */
    class ExchangeWebViewClient extends WebViewClient {
        private ExchangeWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            AdlibLogger.getInstance().debug(getClass(), "[onPageFinished] url:" + url + "");
            onPageLoaded();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
            AdlibLogger.getInstance().debug(getClass(), "[shouldOverrideUrlLoading] url:" + targetUrl + "");
            try {
                // Stops the page from navigating inside the banner; the URL goes to the platform
                // manager instead.
                if (view != null)
                    view.stopLoading();
                // Only a click the manager reports as handled reaches the banner, and only the
                // first one since the last onResume.
                if (AdlibPlatformManager.getInstance().handleAdClick(context, targetUrl, adlibKey, AdlibConstants.EXCHANGE_AD_TYPE, adSize, 1)) {
                    if (clicked == false) {
                        clicked = true;
                        banner.clicked();
                    }
                }
            } catch (Exception e) {
            }
            // Returning true keeps the web view from loading the URL itself; exceptions are
            // swallowed so a bad URL does not propagate out of the callback.
            return true;
        }
    }

    /**
     * Starts one ad load. Each early exit goes through onLoadFailed, so the banner moves on to its
     * next ad. The rest happens asynchronously in onPageLoaded or the timeout.
     */
    public void loadAd(AdlibAdData adData) {
        if(AdlibPlatformManager.getInstance().isNetworkAvailable(context) == false) {
            onLoadFailed();
            return;
        }
        if(adData == null) {
            onLoadFailed();
            return;
        }
        String url = adData.getClickUrl();
        // With a click URL the whole layout becomes tappable, so taps outside the HTML still count
        // as a click.
        if(url != null && !url.equals("")) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (AdlibPlatformManager.getInstance().handleAdClick(context, url, adlibKey, AdlibConstants.EXCHANGE_AD_TYPE, adSize, 1)) {
                            if (clicked == false) {
                                clicked = true;
                                banner.clicked();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
        String bgcolor = adData.getBackgroundColor();
        if(bgcolor != null && !bgcolor.equals("")) {
            // An unparsable color string is ignored, and the tiled image background stays
            // eligible.
            try {
                this.setBackgroundColor(Color.parseColor(bgcolor));
                hasColorBackground = true;
            } catch (Exception e) {
            }
        }
        String data = adData.getHtml();
        // A new web view is created per load; web views from earlier loads are removed only by
        // release.
        webViewRef = new WeakReference<NonLeakingWebView>(getWebView());
        if(webViewRef.get() != null && data != null) {
            addView(webViewRef.get());
            // Kept invisible until onPageLoaded approves it; the timeout treats VISIBLE as the
            // sign that the ad was shown.
            webViewRef.get().setVisibility(INVISIBLE);
            timeoutHandler = new Handler();
            // After 4000 ms, a web view that is gone or still not VISIBLE counts as a failed load.
            // onPageLoaded cancels this on normal completion.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webViewRef == null || webViewRef.get() == null || webViewRef.get().getVisibility() != VISIBLE) {
                        AdlibLogger.getInstance().debug(getClass(), "Webview loading time is delayed.");
                        onLoadFailed();
                    }
                }
            }, 4000);
            try {
                // Renders the ad HTML inline as UTF-8 text/html rather than fetching a URL.
                webViewRef.get().loadDataWithBaseURL("", data, "text/html", "utf-8", null);
            } catch (Exception e) {
                onLoadFailed();
            }
        }
        else {
            onLoadFailed();
        }
    }

    /**
     * Tears down this ad's web view and timeout before asking the banner for its next ad, so
     * nothing from this ad keeps running.
     */
    private void onLoadFailed() {
        release();
        banner.tryNextAd();
    }

    /**
     * Runs on each page finish. Cancelling the timer first stops the timeout from firing after a
     * decision is made. canShowBanner then chooses between showing the ad and failing over.
     * Showing means a visible web view, a visible layout, a success report and then the animation.
     */
    private void onPageLoaded() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if(webViewRef == null || webViewRef.get() == null) {
            onLoadFailed();
            return;
        }
        if(AdlibPlatformManager.getInstance().canShowBanner(this, banner)) {
            webViewRef.get().setVisibility(VISIBLE);
            setVisibility(VISIBLE);
            banner.onAdLoadResult(AdlibConstants.EXCHANGE_AD_TYPE);
            banner.playAnimation(this);
        }
        else {
            onLoadFailed();
        }
    }

    public void onPause() {

    }

    /**
     * Re-arms click reporting, so the next handled click reaches banner.clicked again.
     */
    public void onResume() {
        clicked = false;
    }

    /**
     * Repeatable teardown: cancels the pending timeout, stops the web view, passes it to
     * releaseView, drops the reference and removes all child views. Errors are swallowed, so the
     * method still reaches removeAllViews after a failure in an earlier step.
     */
    public void release() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        try {
            if(webViewRef != null && webViewRef.get() != null) {
                webViewRef.get().stopLoading();
                AdlibPlatformManager.getInstance().releaseView(webViewRef.get());
            }
        } catch (Exception e) {
        }
        try {
            if(webViewRef != null) {
                webViewRef.clear();
                webViewRef = null;
            }
        } catch (Exception e) {
        }
        this.removeAllViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Leaving the window ends the ad; the same teardown runs before the superclass handles the
        // detach.
        release();
        super.onDetachedFromWindow();
    }

}
