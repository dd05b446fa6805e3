/*
 * Shows one ad from AdlibAdData inside a FrameLayout. Type 1 is an image fetched by the platform
 * image loader; other types are HTML in a web view sized in pixels from the constructor's dp width
 * and height. Outcomes go to the Handler given to setHandler: what 1 with this view as obj once
 * content is ready, -1 on failure, and 2 on the first click. HTML must finish loading within 500
 * ms or it counts as failed. Clicks on the frame and link or popup navigations in the page all go
 * through openUrl, and detaching from the window clears the child views.
 */
package com.rentanix.adlib.dynamicad.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
import com.rentanix.adlib.util.AdlibHttpTask;
import com.rentanix.adlib.util.AdlibLogger;

public class AdlibDynamicView extends FrameLayout {

	/**
	 * Set by a delivered bitmap or a finished page; the 500 ms HTML check reads it.
	 */
	private boolean loaded = false;

	private ImageView imageView = null;

	private NonLeakingWebView webView = null;

	private Handler timeoutHandler = null;

	private AdlibAdData adData = null;
	private String mediaKey = null;

	private Handler eventHandler = null;
    /**
     * Latched on the first openUrl so message 2 is sent once per view.
     */
    private boolean clicked = false;
	
	/**
	 * Pixel sizes for the web view; the one-argument constructor leaves them 0.
	 */
	private int webWidth;
	private int webHeight;

	public AdlibDynamicView(Context context) {
		super(context);
	}

	public AdlibDynamicView(Context context, String mediaKey, int width, int height){
		super(context);

		this.mediaKey = mediaKey;
		this.webWidth = AdlibPlatformManager.getInstance().dpToPx(context, width);
		this.webHeight = AdlibPlatformManager.getInstance().dpToPx(context, height);

	}

	/**
	 * Must be set before render to hear the outcome; notifyFailure clears it, which silences every
	 * later message.
	 */
	public void setHandler(Handler eventHandler) {
		this.eventHandler = eventHandler;
	}

	@Override
	protected void onAttachedToWindow() {

		try{
			// Each attach after render fires the impression URL again; before render adData is
			// null and nothing is sent.
			if (adData != null && adData.getImpressionUrl() != null) {
				// invoke impression tracking url
				new AdlibHttpTask().request(adData.getImpressionUrl(), null, AdlibHttpTask.AdlibHttpMethod.GET);
			}

		}catch(Exception e){

		}
		super.onAttachedToWindow();
	}

	public void render(AdlibAdData adData) {

		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		if(adData != null && adData.getBackgroundColor() != null){
			setBackgroundColor(Color.parseColor(adData.getBackgroundColor()));
		}

		try{
			this.adData = adData;
			// Type 1 is an image ad; every other type is treated as HTML.
			if (this.adData.getType() == 1) {
				imageView = getImageView();

				if (imageView != null) {
					addView(imageView);

					AdlibPlatformManager.getInstance().displayImage(this.adData.getImageUrl(), imageView, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imagUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imagUri, View view, FailReason failReason) {
							AdlibLogger.getInstance().debug(getClass(), "onLoadingFailed - imagUri : "+imagUri+", failReason : "+failReason.getType());
							notifyFailure();
						}

						@Override
						public void onLoadingComplete(String imagUri, View view, Bitmap loadedImage) {

							AdlibLogger.getInstance().debug(getClass(), "onLoadingComplete - imagUri : "+imagUri+", loadedImage : "+loadedImage);

							// A null bitmap is treated like a failed load.
							if(loadedImage != null){
								loaded = true;
								// -- Send notifications
								if (eventHandler != null) {
									eventHandler.sendMessage(Message.obtain(eventHandler, 1, AdlibDynamicView.this));
								}
							}else{
								notifyFailure();
							}

						}

						// onLoadingCancelled logs as a cancelled load and is handled as a failure.
						@Override
						public void onLoadingCancelled(String imagUri, View view) {
							AdlibLogger.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : "+imagUri);
							notifyFailure();
						}
					});
				}
			} else { // - adType is html

				loaded = false;

				webView = getWebView();
				addView(webView);

				webView.loadDataWithBaseURL("", this.adData.getHtml(), "text/html", "utf-8", null);
				// If onPageFinished has not fired within 500 ms the ad fails. Because
				// notifyFailure nulls eventHandler, a page that finishes later sends no success
				// message.
				timeoutHandler = new Handler();
				timeoutHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!loaded) {
							notifyFailure();
						}
					}
				}, 500L);

			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// The click URL is read from the field at click time, and no listener is set when it is
		// empty.
		if(adData != null && adData.getClickUrl() != null && !adData.getClickUrl().equals("")){
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					openUrl(AdlibDynamicView.this.adData.getClickUrl());
				}
			});
		}
	}

	private ImageView getImageView(){
		ImageView imgView = new ImageView(getContext());
		imgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		imgView.setVisibility(View.VISIBLE);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		if(adData != null && adData.getBackgroundColor() != null){
			imgView.setBackgroundColor(Color.parseColor(adData.getBackgroundColor()));
		}

		return imgView;
	}

	private NonLeakingWebView getWebView(){
		NonLeakingWebView wView = new NonLeakingWebView(getContext());
		// The web view keeps its fixed pixel size, centered in the frame, while images fill it.
		FrameLayout.LayoutParams webLp = new FrameLayout.LayoutParams(webWidth, webHeight);
		webLp.gravity = Gravity.CENTER;

		wView.setLayoutParams(webLp);
		wView.setBackgroundColor(0);

		if(adData != null && adData.getBackgroundColor() != null){
			wView.setBackgroundColor(Color.parseColor(adData.getBackgroundColor()));
		}

		wView.setVerticalScrollBarEnabled(false);
		wView.setHorizontalScrollBarEnabled(false);

		WebSettings webSettings = wView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// Multiple windows let popups reach onCreateWindow below, which hands their navigation to
		// openUrl instead of loading it.
		webSettings.setSupportMultipleWindows(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			webSettings.setAllowUniversalAccessFromFileURLs(false);

		wView.setWebViewClient(new PageWebViewClient());

		wView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onCreateWindow(final WebView view, boolean isDialog,
										  boolean isUserGesture, Message resultMsg)
			{
				WebView newWebView = new WebView(getContext());
				newWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView v, String url) {
						AdlibLogger.getInstance().debug(this.getClass(), "shouldOverrideUrlLoading - url:"+url+"");

						try {
							if(v != null) {
								v.stopLoading();
							}

							openUrl(url);

						} catch(Exception e) {

						}

						return true;
					}
				});

				// Handing the new WebView back through the transport message completes the popup
				// request. The popup never shows its URL, since its client stops loading and
				// returns true.
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(newWebView);
				resultMsg.sendToTarget();

				return true;
			}
		});


		return wView;
	}

	class PageWebViewClient extends WebViewClient {
		private PageWebViewClient() {}

		@Override
		public void onPageFinished(WebView view, String url) {
			AdlibLogger.getInstance().debug(this.getClass(), "[onPageFinished] url:" + url);

			// Each finished page sets loaded and sends message 1 with this view as obj.
			loaded = true;

			// -- send notifications
			if (eventHandler != null) {
				eventHandler.sendMessage(Message.obtain(eventHandler, 1, AdlibDynamicView.this));
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			AdlibLogger.getInstance().debug(this.getClass(), "[shouldOverrideUrlLoading] url:" + url);

			// Any navigation out of the ad page is stopped and sent to openUrl; returning true
			// keeps the web view on the ad.
			try {
				if(view != null) {
					view.stopLoading();
				}

				openUrl(url);
			} catch(Exception e) {

			}

			return true;

		}
	}

	private void notifyFailure() {
		// Sends -1, then drops the handler so no success, click or second failure message follows,
		// and tears down the children.
		if (eventHandler != null) {
			eventHandler.sendMessage(Message.obtain(eventHandler, -1));
		}

		eventHandler = null;
		clear();

	}

	public void clear() {

		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacksAndMessages(null);
			timeoutHandler = null;
		}

		// The image load is cancelled and the web view stopped before each is released; an
		// exception there still lets the references be dropped and the views removed.
		try {

			if (imageView != null) {
				AdlibPlatformManager.getInstance().cancelDisplay(imageView);
				AdlibPlatformManager.getInstance().releaseView(imageView);
			}


			if (webView != null) {
				webView.stopLoading();
				AdlibPlatformManager.getInstance().releaseView(webView);
			}

		} catch (Exception e) {

		}

		if (imageView != null) {
			imageView.clearFocus();
			imageView = null;
		}

		if (webView != null) {
			webView.clearFocus();
			webView = null;
		}

		removeAllViews();
	}

	
	public String getBgColor(){
		if(adData != null){
			return adData.getBackgroundColor();
		}
		return null;
	}
	
	private void openUrl(String url){
		// The three integer arguments go to handleAdClick unchanged on every click; only the first
		// click notifies the handler.
		AdlibPlatformManager.getInstance().handleAdClick(getContext(), url, mediaKey, AdlibConstants.EXCHANGE_AD_TYPE, AdlibConstants.INTERSTITIAL_INVENTORY, 1);
		if (eventHandler != null && !clicked){
			clicked = true;
			eventHandler.sendMessage(Message.obtain(eventHandler, 2));
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detaching releases the children, so a view attached again shows nothing until render
		// runs again.
		clear();
		super.onDetachedFromWindow();
	}

}
