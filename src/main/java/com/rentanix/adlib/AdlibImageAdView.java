/*
 * Shows one image ad inside a full-size frame and reports its impression and click. The key-taking
 * constructor creates an AdlibCore and runs its onCreate and onResume. loadAd hands the view and
 * listener to a DynamicAdLoader. applyAdData reads the image, impression and click URLs from a
 * JSON response and starts an asynchronous image load into a fresh ImageView. The loader's
 * callbacks either mark the image as loaded or clear the view. Attaching the view sends the
 * impression request, detaching destroys the core, and openBrowser opens the decorated click URL.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.dynamic.DynamicAdLoader;
import com.rentanix.adlib.util.AdlibLogger;
import com.rentanix.adlib.util.AdlibHttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AdlibImageAdView extends FrameLayout  {
	
    /** Context */
    private Context context = null;
    
    /** Adlib Key */
    private String adlibKey = null;
    
    /**
     *  Adlib Core
     */
    private AdlibCore adlibCore;

    /** The AdlibAdBanner events listener */
    private AdlibAdListener adListener = null;
	
    /**
     * Becomes true only when the image loader returns a non-null bitmap; callers read it through
     * isImageLoaded to know the ad is actually visible.
     */
    private boolean imageLoaded = false;
    ImageView imageView = null;

    /** The Image url */
    private String imageUrl = null;
    
    /** The Impression url */
    private String impressionUrl = null;
    
    /** The Click url */
    private String clickUrl = null;
    
    private String bgColor = null;
	
    /** Constructor */
    public AdlibImageAdView(Context context) {
        // This constructor leaves context, key and core null, so loadAd and openBrowser return at
        // once for a view built this way.
        super(context);
    }
	
	public AdlibImageAdView(Context context, String adlibKey) {
		super(context);
		this.context = context;
		this.adlibKey = adlibKey;
		
		// The frame fills its parent, and getImageView gives the ad image the same size, so the
		// image covers the whole view.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		setLayoutParams(params);
		
		// Make instance of Adlib Core
    	this.adlibCore = new AdlibCore(adlibKey);
    	
        // Load the data for ads
    	adlibCore.onCreate(context);
    	
    	
    	// onCreate runs before onResume because onCreate stores the context and loads the
    	// configuration that the core uses afterwards.
    	adlibCore.onResume(context);
    	
    	
	}
	
    /** Sets the listener for the Banner's events.
     *
     * @param adListener    The Banner's events listener
     */
    public void setAdListener(AdlibAdListener adListener) {
        this.adListener = adListener;
    }

    /** If true, the returned ads will be test ads.
     *
     * <p>Should be set to false for production</p>
     *
     * @param testMode    The test mode to set
     */
    public void setTestMode(boolean testMode) {
    	if (adlibCore != null) {
    		adlibCore.setAdlibTestMode(testMode);
    	}
    }

	public String getAdlibKey() {
		return adlibKey;
	}

    // Report the impression when attached to the window
    @Override
    protected void onAttachedToWindow() {
        try {
            // The impression is sent only on attach, so ad data must be applied before the view is
            // attached for the impression to be reported. Any request failure is swallowed so that
            // attaching always completes.
            if (impressionUrl != null) {
            	new AdlibHttpTask().request(impressionUrl, null, AdlibHttpTask.AdlibHttpMethod.GET);
            }
        } catch (Exception ne) {
        }

        super.onAttachedToWindow();
    }
	
	@Override
    protected void onDetachedFromWindow() {

        if (adlibCore != null) {
        	// Detaching destroys the core, and re-attaching does not recreate it, because
        	// onAttachedToWindow never calls onCreate.
        	adlibCore.onDestroy(context);
        }
		super.onDetachedFromWindow();
	}
	
	/** Called to load an ad banner.
     */
    public void loadAd() {
    	
    	if (context == null) {
            return;
    	}
    	
            // Without explicit dimensions the loader is given a fixed 320 by 480 size. The other
            // arguments are passed through unchanged.
            DynamicAdLoader loader = new DynamicAdLoader(context, adlibCore, AdlibConstants.INTERSTITIAL_INVENTORY, 320, 480, false);

            loader.loadWithListener(AdlibImageAdView.this, adListener);
    }
	
	/** Called to load an ad banner.
     */
    public void loadAd(int width, int height) {
    	
    	if (context == null) {
            return;
    	}
    	
            DynamicAdLoader loader = new DynamicAdLoader(context, adlibCore, AdlibConstants.INTERSTITIAL_INVENTORY, width, height, false);

            loader.loadWithListener(AdlibImageAdView.this, adListener);
    }

    public void openBrowser() {
	    	
    	if (context == null) {
    		return;
    	}

    	if (clickUrl == null) {
    		return;
    	}
    			
        // buildClickUrl combines the raw click URL with the context and key before it is opened.
        Uri uri = Uri.parse(AdlibPlatformManager.getInstance().buildClickUrl(context, clickUrl, adlibKey, AdlibConstants.EXCHANGE_AD_TYPE, AdlibConstants.INTERSTITIAL_INVENTORY, 1));
        Intent intent = new Intent();
        // NEW_TASK is needed because the stored context may not be an Activity, and starting an
        // activity from a non-Activity context requires that flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        context.startActivity(intent);
    }
	
    public void applyAdData(JSONObject response) {
    	
    	try {
            // All three keys inside "ad" are required. getString throws JSONException for a
            // missing key, and the catch below ends the method. Example: if "clk" is missing,
            // imageUrl and impressionUrl are already assigned, clickUrl keeps its previous value,
            // and no image view is added.
            imageUrl = response.getJSONObject("ad").getString("img");
            impressionUrl = response.getJSONObject("ad").getString("imp");
            clickUrl = response.getJSONObject("ad").getString("clk");

    		// Each call creates and adds a new ImageView. Views from earlier calls stay as
    		// children until clearImage runs removeAllViews.
    		imageView = getImageView();
    		
    		if (imageView != null) {
    			this.addView(imageView);
                AdlibPlatformManager.getInstance().displayImage(imageUrl, imageView, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        AdlibLogger.getInstance().debug(getClass(), "onLoadingFailed - imagUri : " + imageUri + ", failReason : " + failReason.getType());
                        onImageFailed();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                    	
                        AdlibLogger.getInstance().debug(getClass(), "onLoadingComplete - imagUri : " + imageUri + ", loadedImage : " + loadedImage);
                        // A completed load with a null bitmap is handled the same way as a failed
                        // load.
                        if (loadedImage != null) {
                        	imageLoaded = true;
                        } else {
                        	onImageFailed();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        AdlibLogger.getInstance().debug(getClass(), "onLoadingCancelled - imagUri : " + imageUri);
                    }
                });
    		}

    	} catch (JSONException je) {
    		je.printStackTrace();
    	}
    	
    }

    private ImageView getImageView() {
        ImageView iv = new ImageView(context);
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    	iv.setLayoutParams(params);
    	// FIT_XY stretches the bitmap to the view's exact bounds without keeping its aspect ratio.
    	iv.setScaleType(ImageView.ScaleType.FIT_XY);

    	iv.setVisibility(View.VISIBLE);

        return iv;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }
    
    private void onImageFailed() {
		clearImage();
    }
    
    public void clearImage() {

    	try {
	    	if (imageView != null) {
	    		// Any pending load is cancelled before the view is released. Exceptions are
	    		// ignored so the reference clearing and view removal below always run.
	    		AdlibPlatformManager.getInstance().cancelDisplay(imageView);
	    		AdlibPlatformManager.getInstance().releaseView(imageView);
	    	}
    	} catch(Exception ne) {
    		
    	}
    	

		if (imageView != null) {
			imageView.clearFocus();
    		imageView = null;
    	}
    	imageLoaded = false;
    	
    	// Removes every child of the frame, not only the current image view.
    	removeAllViews();
    }
    
    public void setBgColor(String color) {
        this.bgColor = color;
    }

    public String getBgColor() {
        return bgColor;
    }
    
    /**
     *  Returns the click URL for this ad.
     */
    public String getClickUrl() {
    	// Unlike openBrowser, this method does not check context or clickUrl before building the
    	// URL.
    	return AdlibPlatformManager.getInstance().buildClickUrl(context, clickUrl, adlibKey, AdlibConstants.EXCHANGE_AD_TYPE, AdlibConstants.INTERSTITIAL_INVENTORY, 1);
    }
    
}
