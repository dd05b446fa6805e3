/*
 * A FrameLayout that shows one exchange interstitial ad, either as HTML in a WebView or as an
 * image, with a centred ProgressBar above it. loadAd parses the JSON into AdlibAdData, picks the
 * child view by ad type and adds the progress bar. One of the sizing methods (setFillScreen,
 * setFixedSize, setMarginSize, fitToParent, setDeviceSize, setMatchParent) records layoutMode and
 * fills the shared size fields, ending in widthPx/heightPx. reload replays that mode through
 * reapplyLayout, resizes the child and starts loading. Every click, navigation or new-window
 * request is passed to AdlibPlatformManager.handleAdClick and then to the optional click listener,
 * and release runs when the view is detached.
 */
package com.rentanix.adlib.platform.interstitial.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.rentanix.adlib.ads.AdlibAdData;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.exad.view.AdlibExIntersImageView;
import com.rentanix.adlib.exad.view.NonLeakingWebView;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.AdlibLogger;

import org.json.JSONObject;

public class AdlibAdInterstitialExchange extends FrameLayout {

    private Context context;
    private String placementId;

    private NonLeakingWebView webView;
    private AdlibExIntersImageView imageView;
    private ProgressBar progressBar = null;

    /**
     * Kept from loadAd so reload can load the same HTML again.
     */
    private String htmlData = null;

    /**
     * Reference ad size in dp, 320x480, which gives a 2:3 aspect ratio. computeLayoutSize also
     * uses it as the upper bound.
     */
    private int baseWidth = 320;
    private int baseHeight = 480;

    /**
     * Content size in dp. The sizing methods set it first and computeLayoutSize then adjusts it to
     * the aspect ratio.
     */
    private int contentWidth;
    private int contentHeight;

    /**
     * Final child size in pixels, taken from contentWidth/contentHeight by dipToPx.
     */
    private int widthPx;
    private int heightPx;
    /**
     * Screen size and the usable maximum, both in pixels. maxWidth and maxHeight come from
     * computeMaxSize, or equal the screen size in setDeviceSize.
     */
    private int screenWidth;
    private int screenHeight;
    private int maxWidth;
    private int maxHeight;

    private int orientation;
    private AdlibAdData ad;
    /**
     * Defaults to full mode, so reload with no earlier sizing call behaves like
     * setFillScreen(false).
     */
    private int layoutMode = AdlibConstants.FULL_MODE;
    /**
     * Stored so reapplyLayout can measure the same parent again.
     */
    private ViewGroup parentView = null;
    /**
     * Requested size in dp for fixed mode. setMarginSize also writes fixedWidth, as its capped
     * width.
     */
    private int fixedWidth = 0;
    private int fixedHeight = 0;
    private boolean imageLoaded = false;
    private int marginX = 0;
    private int marginY = 0;
    private boolean keepAspect = false;

    private View.OnClickListener clickListener;

    public AdlibAdInterstitialExchange(Context context, String placementId) {
        super(context);
        this.context = context;
        this.placementId = placementId;
    }

    private AdlibExIntersImageView createImageView() {
        AdlibExIntersImageView view = new AdlibExIntersImageView(getContext(), ad);

        LayoutParams params;
        // The size is fixed when the view is created, so setMatchParent must run before loadAd for
        // the child to fill this layout. In other modes reload later replaces widthPx/heightPx
        // here.
        if (layoutMode == AdlibConstants.MATCH_PARENT_MODE)
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        else
            params = new LayoutParams(widthPx, heightPx);
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);

        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setBackgroundColor(Color.BLACK);
        // Color.parseColor throws IllegalArgumentException on an unrecognised colour string.
        // loadAd catches it, and loadAd then returns false.
        if (ad.getBackgroundColor() != null) {
            view.setBackgroundColor(Color.parseColor(ad.getBackgroundColor()));
        }

        view.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String url = ad.getClickUrl();
                // A tap counts as a click only when the ad has a non-empty click URL. Otherwise it
                // is ignored.
                if (ad != null && url != null && !url.equals("")) {
                    AdlibPlatformManager.getInstance().handleAdClick(context, url, placementId, AdlibConstants.EXCHANGE_AD_TYPE, AdlibConstants.INTERSTITIAL_INVENTORY, 1);
                    if (clickListener != null)
                        clickListener.onClick(AdlibAdInterstitialExchange.this);
                }
            }
        });

        return view;
    }

    private NonLeakingWebView createWebView() {
        NonLeakingWebView view = new NonLeakingWebView(getContext());
        LayoutParams params;
        // Same sizing rule as the image view: match parent fills the container, and other modes
        // use the pixel size computed so far.
        if (layoutMode == AdlibConstants.MATCH_PARENT_MODE)
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        else
            params = new LayoutParams(widthPx, heightPx);
        params.gravity = Gravity.CENTER;

        view.setLayoutParams(params);
        view.setBackgroundColor(Color.BLACK);

        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        view.getSettings().setLoadWithOverviewMode(true);
        view.getSettings().setUseWideViewPort(true);
        // With multiple-window support on, requests to open a new window go to onCreateWindow
        // below instead of loading in this view.
        view.getSettings().setSupportMultipleWindows(true);
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        view.getSettings().setDefaultTextEncodingName("utf-8");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getSettings().setAllowUniversalAccessFromFileURLs(false);
            view.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        view.setWebViewClient(new ExchangeWebClient());
        view.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar is hidden here at 100% and also in onPageFinished, whichever callback
                // comes first.
                if (progress == 100) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }

            // Hands WebView a throwaway WebView through the WebViewTransport in the message. That
            // view is never added to the layout. Its client treats the first URL it is asked to
            // load as an ad click and returns true so nothing is shown. Returning true tells
            // WebView a window was supplied.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUseGesture, Message results) {

                // Links opening a new window are treated as ad clicks instead of being displayed
                WebView newWebView = new WebView(getContext());
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        AdlibLogger.getInstance().debug(getClass(), "shouldOverrideUrlLoading - url:" + url + "");
                        try {
                            if (view != null)
                                view.stopLoading();

                            AdlibPlatformManager.getInstance().handleAdClick(context, url, placementId, AdlibConstants.EXCHANGE_AD_TYPE, AdlibConstants.INTERSTITIAL_INVENTORY, 1);
                            if (clickListener != null) {
                                clickListener.onClick(AdlibAdInterstitialExchange.this);
                            }
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });

                // results.obj carries the WebViewTransport, and sendToTarget must follow
                // setWebView so WebView continues the request with the new view.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) results.obj;
                transport.setWebView(newWebView);
                results.sendToTarget();
                return true;
            }
        });
        return view;
    }

    class ExchangeWebClient extends WebViewClient {

        private ExchangeWebClient() {
        }

        public void onPageFinished(WebView view, String url) {
            AdlibLogger.getInstance().debug(getClass(), "[onPageFinished] url:" + url);
            if (progressBar != null)
                progressBar.setVisibility(GONE);
        }

        /**
         * Every navigation the ad page starts becomes an ad click, and returning true cancels the
         * load in the ad view. The HTML loaded by reload through loadDataWithBaseURL does not pass
         * through here. Exceptions from the click handling are swallowed and true is still
         * returned.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdlibLogger.getInstance().info(getClass(), "[shouldOverrideUrlLoading] url:" + url);
            try {
                if (view != null)
                    view.stopLoading();

                AdlibPlatformManager.getInstance().handleAdClick(context, url, placementId, AdlibConstants.EXCHANGE_AD_TYPE, AdlibConstants.INTERSTITIAL_INVENTORY, 1);
                if (clickListener != null) {
                    clickListener.onClick(AdlibAdInterstitialExchange.this);
                }
            } catch (Exception e) {
            }
            return true;
        }
    }

    /**
     * Releases the child views before the framework finishes detaching this layout.
     */
    @Override
    protected void onDetachedFromWindow() {
        release();

        super.onDetachedFromWindow();
    }

    /**
     * Only delegates. Sizes are recomputed only when reload calls reapplyLayout.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Expects a JSONObject, and any other type fails the cast and returns false. Type 0 means
     * HTML; any other type gets the image view. The progress bar is added last, so FrameLayout
     * draws it on top of the ad. It stays invisible until reload shows it.
     */
    public boolean loadAd(Object data) {
        try {
            ad = new AdlibAdData((JSONObject) data);
            if (ad.getType() == 0) {
                htmlData = ad.getHtml();
                webView = createWebView();
                addView(webView);
            } else {
                imageView = createImageView();
                addView(imageView);
            }

            progressBar = new ProgressBar(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            progressBar.setLayoutParams(params);
            progressBar.setVisibility(View.INVISIBLE);
            addView(progressBar);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Must follow loadAd, because it uses the child views loadAd created. reapplyLayout first
     * recomputes the size for the current screen and orientation, then each child takes the new
     * pixel size unless match-parent mode lets it fill the container.
     */
    public void reload() {
        imageLoaded = false;

        reapplyLayout();

        if (webView != null) {
            if(layoutMode != AdlibConstants.MATCH_PARENT_MODE) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                layoutParams.width = widthPx;
                layoutParams.height = heightPx;
                layoutParams.gravity = Gravity.CENTER;
                webView.setLayoutParams(layoutParams);
            }
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
            // An empty base URL and UTF-8 match the encoding set in createWebView. The bar shown
            // just before is hidden by the progress callbacks.
            webView.loadDataWithBaseURL("", htmlData, "text/html", "utf-8", null);
        }
        if (imageView != null) {
            if(layoutMode != AdlibConstants.MATCH_PARENT_MODE) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.width = widthPx;
                layoutParams.height = heightPx;
                layoutParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(layoutParams);
            }
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);

            // imageLoaded is true only after onLoadingComplete, and false after a start, failure
            // or cancel. The bar is hidden on completion or failure, but not on cancel.
            imageView.loadImage(new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageLoaded = false;
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    imageLoaded = false;
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    AdlibLogger.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageLoaded = true;
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    imageLoaded = false;
                }
            });
        }
    }

    /**
     * Stops the web view and passes each child to the platform manager. A failure there is
     * swallowed so that removing the progress bar still runs afterwards.
     */
    public void release() {
        try {
            if (webView != null) {
                webView.stopLoading();
                AdlibPlatformManager.getInstance().releaseView(webView);
                webView = null;
            }
            if (imageView != null) {
                AdlibPlatformManager.getInstance().releaseView(imageView);
                AdlibPlatformManager.getInstance().removeFromParent(imageView);
                imageView = null;
            }
        } catch (Exception e) {
        }
        AdlibPlatformManager.getInstance().removeFromParent(progressBar);
    }

    /**
     * Multiplies by the display density. For example, 320 dp at density 2.0 gives 640 px, and the
     * float result is truncated.
     */
    protected int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * The parent's size is read in pixels, capped at computeMaxSize's limits and converted to dp.
     * The parent should already be laid out, since before layout getWidth and getHeight return 0.
     * In portrait, computeLayoutSize then derives the height from the width.
     */
    public void fitToParent(ViewGroup parentView) {
        layoutMode = AdlibConstants.NORMAL_VIEWGROUP_MODE;
        this.parentView = parentView;

        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();

        computeMaxSize();

        if (parentWidth > maxWidth) {
            contentWidth = AdlibPlatformManager.getInstance().pxToDp(context, maxWidth);
        } else {
            contentWidth = AdlibPlatformManager.getInstance().pxToDp(context, parentWidth);
        }
        if (parentHeight > maxHeight) {
            contentHeight = AdlibPlatformManager.getInstance().pxToDp(context, maxHeight);
        } else {
            contentHeight = AdlibPlatformManager.getInstance().pxToDp(context, parentHeight);
        }

        computeLayoutSize();
    }

    /**
     * width and height are in dp. They are converted to pixels to compare with the pixel limits,
     * then back to dp. Example: 1080x1920 px at density 3 gives limits of 1000x1820. A request of
     * 400x600 dp is 1200x1800 px, so the width is capped to about 333 dp. In portrait the implied
     * height is 499, which is above 480, so the result becomes 320x480.
     */
    public void setFixedSize(int width, int height) {
        layoutMode = AdlibConstants.NORMAL_MODE;
        fixedWidth = width;
        fixedHeight = height;
        int requestedWidthPx = AdlibPlatformManager.getInstance().dpToPx(context, width);
        int requestedHeightPx = AdlibPlatformManager.getInstance().dpToPx(context, height);
        computeMaxSize();

        if (requestedWidthPx > maxWidth) {
            contentWidth = AdlibPlatformManager.getInstance().pxToDp(context, maxWidth);
        } else {
            contentWidth = AdlibPlatformManager.getInstance().pxToDp(context, requestedWidthPx);
        }
        if (requestedHeightPx > maxHeight) {
            contentHeight = AdlibPlatformManager.getInstance().pxToDp(context, maxHeight);
        } else {
            contentHeight = AdlibPlatformManager.getInstance().pxToDp(context, requestedHeightPx);
        }

        computeLayoutSize();
    }

    /**
     * Dialog-style sizing with marginX and marginY in dp. The width is the usable width in dp,
     * capped at 400, minus marginX. The height is the usable height in dp minus marginY.
     * computeLayoutSize then fits a 2:3 box inside that area.
     */
    public void setMarginSize(int marginX, int marginY) {
        layoutMode = AdlibConstants.NORMAL_DIALOG_MODE;
        this.marginX = marginX;
        this.marginY = marginY;
        computeMaxSize();

        int fixedWidthPx;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (AdlibPlatformManager.getInstance().pxToDp(context, maxWidth) > 400) {
                fixedWidth = 400;
            } else {
                fixedWidth = AdlibPlatformManager.getInstance().pxToDp(context, maxWidth);
            }
        } else {
            if (AdlibPlatformManager.getInstance().pxToDp(context, maxWidth) > 400) {
                fixedWidth = 400;
            } else {
                fixedWidth = AdlibPlatformManager.getInstance().pxToDp(context, maxWidth);
            }
        }
        fixedWidthPx = AdlibPlatformManager.getInstance().dpToPx(context, fixedWidth);

        // fixedWidth goes dp→px→dp here, so rounding in the two conversions can shift it slightly
        // before marginX is subtracted.
        contentWidth = AdlibPlatformManager.getInstance().pxToDp(context, fixedWidthPx) - marginX;
        contentHeight = AdlibPlatformManager.getInstance().pxToDp(context, maxHeight) - marginY;

        computeLayoutSize();
    }

    /**
     * Starts from the whole usable area in dp. In portrait, computeLayoutSize derives the height
     * from the width, and in landscape keepAspectRatio chooses which side is derived.
     */
    public void setFillScreen(boolean keepAspectRatio) {
        keepAspect = keepAspectRatio;
        layoutMode = AdlibConstants.FULL_MODE;
        computeMaxSize();

        contentWidth = AdlibPlatformManager.getInstance().pxToDp(context, maxWidth);
        contentHeight = AdlibPlatformManager.getInstance().pxToDp(context, maxHeight);

        computeLayoutSize();
    }

    /**
     * Uses the full screen with no margins and skips computeLayoutSize, so no aspect fitting is
     * done. keepAspect is recorded, and reapplyLayout replays this mode with false.
     */
    public void setDeviceSize(boolean keepAspectRatio) {
        keepAspect = keepAspectRatio;
        layoutMode = AdlibConstants.RTB_MODE;
        screenWidth = AdlibPlatformManager.getInstance().getScreenWidth(context);
        screenHeight = AdlibPlatformManager.getInstance().getScreenHeight(context);
        orientation = context.getResources().getConfiguration().orientation;

        maxWidth = screenWidth;
        maxHeight = screenHeight;

        contentWidth = AdlibPlatformManager.getInstance().pxToDp(context, maxWidth);
        contentHeight = AdlibPlatformManager.getInstance().pxToDp(context, maxHeight);
        widthPx = dipToPx(contentWidth);
        heightPx = dipToPx(contentHeight);
    }

    /**
     * Replaces this layout's own params with MATCH_PARENT. widthPx/heightPx and orientation are
     * left as they were, because children in this mode are sized by the container.
     */
    public void setMatchParent(boolean keepAspectRatio) {
        keepAspect = keepAspectRatio;
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layoutMode = AdlibConstants.MATCH_PARENT_MODE;
    }

    // Screen size minus a margin that grows with the screen size
    private void computeMaxSize() {
        // The margins depend on the pixel size. Example: 1080x1920 gives an 80 px width margin and
        // a 100 px height margin, so the limits are 1000x1820. A 600x900 screen gets 25 and 70.
        screenWidth = AdlibPlatformManager.getInstance().getScreenWidth(context);
        screenHeight = AdlibPlatformManager.getInstance().getScreenHeight(context);
        orientation = context.getResources().getConfiguration().orientation;

        int heightMargin = 0;
        int widthMargin = 0;
        if (screenWidth >= 1000) {
            widthMargin = 80;
        } else if (screenWidth >= 700) {
            widthMargin = 50;
        } else {
            widthMargin = 25;
        }
        maxWidth = screenWidth - widthMargin;


        if (screenHeight >= 1000) {
            heightMargin = 100;
        } else if (screenHeight >= 700) {
            heightMargin = 70;
        } else {
            heightMargin = 40;
        }

        maxHeight = screenHeight - heightMargin;
    }

    /**
     * Works in dp on contentWidth/contentHeight and then converts to pixels. In portrait, outside
     * dialog mode, the height follows the width at 2:3: 300 wide gives 450 high. Anything past 480
     * high snaps to 320x480.
     */
    public void computeLayoutSize() {
        float scale = 0;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (layoutMode != AdlibConstants.NORMAL_DIALOG_MODE) {
                contentHeight = (int) ((float) contentWidth / baseWidth * baseHeight);
                if (contentHeight > baseHeight) {
                    contentHeight = baseHeight;
                    contentWidth = baseWidth;
                }
            } else {
                scale = (float) contentWidth / baseWidth * baseHeight;
                if ((int) scale > contentHeight) {
                    contentWidth = (int) ((float) contentHeight / baseHeight * baseWidth);
                    if (contentWidth > baseWidth) {
                        contentWidth = baseWidth;
                    }
                } else {
                    contentHeight = (int) scale;
                }
            }
        } else {
            // Landscape dialog sizes are left as setMarginSize computed them. With keepAspect the
            // height follows the width, as in portrait. Without it the width follows the height:
            // 300 high gives 200 wide, capped at 320.
            if (layoutMode != AdlibConstants.NORMAL_DIALOG_MODE) {
                if (keepAspect) {
                    contentHeight = (int) ((float) contentWidth / baseWidth * baseHeight);
                    if (contentHeight > baseHeight) {
                        contentHeight = baseHeight;
                        contentWidth = baseWidth;
                    }
                } else {
                    contentWidth = (int) ((float) contentHeight / baseHeight * baseWidth);
                    if (contentWidth > baseWidth) {
                        contentWidth = baseWidth;
                    }
                }
            }

        }
        widthPx = dipToPx(contentWidth);
        heightPx = dipToPx(contentHeight);
    }

    /**
     * Replays the last sizing method with its stored arguments, so sizes track the current screen
     * and orientation. Fixed mode re-runs with fixedWidth/fixedHeight, and dialog mode with the
     * stored margins.
     */
    public void reapplyLayout() {
        if (layoutMode == AdlibConstants.FULL_MODE) {
            setFillScreen(keepAspect);
        } else if (layoutMode == AdlibConstants.NORMAL_MODE) {
            setFixedSize(fixedWidth, fixedHeight);
        } else if (layoutMode == AdlibConstants.NORMAL_DIALOG_MODE) {
            setMarginSize(marginX, marginY);
        } else if (layoutMode == AdlibConstants.NORMAL_VIEWGROUP_MODE) {
            fitToParent(parentView);
        } else if (layoutMode == AdlibConstants.RTB_MODE) {
            setDeviceSize(false);
        } else if (layoutMode == AdlibConstants.MATCH_PARENT_MODE) {
            setMatchParent(keepAspect);
        }
    }

    /**
     * The listener receives this container as the view, after handleAdClick has run, for image
     * taps, page navigations and new-window requests.
     */
    public void setAdClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * The orientation read by the last sizing call. It stays 0 if no sizing method that reads it
     * has run.
     */
    public int getOrientation() {
        return this.orientation;
    }

}
