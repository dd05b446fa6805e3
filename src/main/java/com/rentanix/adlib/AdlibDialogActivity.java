/*
 * Builds an interstitial screen in code from the intent's extras: an AdlibAdInterstitialExchange
 * filled from the data JSON, over a dimmed background, with a close image in the top right corner.
 * If the data extra fails to load, the error is logged and the activity finishes before any
 * content is set. The show time is recorded last, so the back-key delay counts from the moment the
 * view is shown.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;
import com.rentanix.adlib.util.AdlibLogger;

import org.json.JSONObject;

/**
 * Shows the interstitial of the bundle that InterstitialActivityRequest fills: full screen for
 * isFull, else with a margin, with a close control. Back closes it once backSec ms have passed.
 */
public class AdlibDialogActivity extends Activity {

	private AdlibAdInterstitialExchange adView = null;
	private long backSec = 0;
	private long shownAt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Bundle extras = getIntent().getExtras();
		// A missing backSec gives 0, so back works at once.
		backSec = extras.getInt("backSec", 0);

		FrameLayout root = new FrameLayout(this);
		// Alpha 200 of 255 over black dims the app behind the ad.
		root.setBackgroundColor(Color.argb(200, 0, 0, 0));
		adView = new AdlibAdInterstitialExchange(this, extras.getString("mediaKey"));
		adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		try {
			adView.loadAd(new JSONObject(extras.getString("data")));
		} catch (Exception e) {
			AdlibLogger.getInstance().error(getClass(), e);
			finish();
			return;
		}
		if (extras.getBoolean("isFull")) {
			adView.setFillScreen(false);
		} else {
			adView.setMarginSize(40, 80);
		}
		root.addView(adView);

		// A 40 dp square; at density 2.0 it is 80 px.
		int size = AdlibPlatformManager.getInstance().dpToPx(this, 40);
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size);
		closeParams.gravity = Gravity.TOP | Gravity.RIGHT;
		ImageView close = new ImageView(this);
		close.setLayoutParams(closeParams);
		close.setContentDescription("Close");
		AdlibPlatformManager.getInstance().displayImage(AdlibConstants.INTERS_BTN_CLOSE_IMG, close, null);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		root.addView(close);

		setContentView(root);
		adView.reload();
		shownAt = SystemClock.uptimeMillis();
	}

	@Override
	public void onBackPressed() {
		// Example: with backSec 3000 and shownAt 10000 ms of uptime, back works from 13000 on;
		// earlier presses are swallowed.
		if (SystemClock.uptimeMillis() - shownAt >= backSec) {
			super.onBackPressed();
		}
	}
}
