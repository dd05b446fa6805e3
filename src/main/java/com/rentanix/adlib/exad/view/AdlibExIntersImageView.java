/*
 * ImageView that shows the image of one AdlibAdData and reports its impression: loadImage hands
 * the image URL to the platform image loader, and attaching the view to a window fires a GET to
 * the impression URL.
 */
package com.rentanix.adlib.exad.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.rentanix.adlib.ads.AdlibAdData;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.AdlibHttpTask;

@SuppressLint("NewApi")
public class AdlibExIntersImageView extends ImageView {
	
	private AdlibAdData adData;
	

	public AdlibExIntersImageView(Context context, AdlibAdData adData) {
		super(context);
		this.adData = adData;
	}

	public void loadImage(ImageLoadingListener listener) {
		if(adData != null) {
			AdlibPlatformManager.getInstance().displayImage(adData.getImageUrl(), this, listener);
		}
	}

	/**
	 * The impression request is sent on every attach, before super runs, and any exception from it
	 * is ignored so attaching still completes.
	 */
	@Override
	protected void onAttachedToWindow() { 
        try {
        	if(adData != null && adData.getImpressionUrl() != null) {
        		new AdlibHttpTask().request(adData.getImpressionUrl(), null, AdlibHttpTask.AdlibHttpMethod.GET);
        	}
        }
        catch(Exception e) {
        	
        }
        super.onAttachedToWindow();
    }

}
