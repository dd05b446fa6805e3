/*
 * Builds the screen in code: a title, a banner container, an interstitial button and an image ad.
 * It then creates the AdlibCore for the intent's key and forwards the activity's lifecycle to it.
 * Banner events reach bannerEvents because it is set as the core's ads handler. Interstitial
 * events reach interstitialEvents through the request started on each tap, and the image ad
 * reports through its listener. All three only write lines through log.
 */
package com.rentanix.adlib.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibAdListener;
import com.rentanix.adlib.AdlibAdViewContainer;
import com.rentanix.adlib.AdlibCore;
import com.rentanix.adlib.AdlibImageAdView;
import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.platform.interstitial.InterstitialActivityRequest;

/** An app's screen: a rotating banner, an image ad, and a button that asks for an interstitial. */
public class ExampleActivity extends Activity {

	/**
	 * ExampleRun puts the key under this extra; onCreate reads it, and a missing extra leaves the
	 * key null.
	 */
	public static final String EXTRA_KEY = "adlibKey";
	/**
	 * View id given to the banner container and also passed to setAdsContainer, so both refer to
	 * the same view.
	 */
	private static final int ADS_CONTAINER = 0x7f0a0001;

	private AdlibCore adlib;
	private Button interstitialButton;

	private final Handler bannerEvents = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Turns the manager's event codes into names; a code outside the four is logged as its
			// number.
			String event = msg.what == AdlibManagerCore.DID_SUCCEED ? "DID_SUCCEED"
					: msg.what == AdlibManagerCore.DID_ERROR ? "DID_ERROR"
					: msg.what == AdlibManagerCore.DID_CLICK ? "DID_CLICK"
					: msg.what == AdlibManagerCore.BANNER_FAILED ? "BANNER_FAILED" : String.valueOf(msg.what);
			log("banner " + event + (msg.obj != null ? " " + msg.obj : ""));
		}
	};

	private final Handler interstitialEvents = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Only what 1 counts as received; every other code is logged as failed.
			log("interstitial " + (msg.what == 1 ? "received " : "failed ") + msg.obj);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String key = getIntent().getStringExtra(EXTRA_KEY);

		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		screen.setBackgroundColor(Color.WHITE);
		TextView title = new TextView(this);
		title.setText("adlib example: " + key);
		title.setTextColor(Color.BLACK);
		screen.addView(title);

		AdlibAdViewContainer container = new AdlibAdViewContainer(this);
		container.setId(ADS_CONTAINER);
		screen.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));

		interstitialButton = new Button(this);
		interstitialButton.setText("Show interstitial");
		interstitialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// adlib is assigned later in onCreate, but a click can only arrive after onCreate
				// returns, so it is set by then.
				new InterstitialActivityRequest(ExampleActivity.this, adlib, false, false)
						.loadWithHandler(interstitialEvents, false, false);
			}
		});
		screen.addView(interstitialButton);

		AdlibImageAdView imageAd = new AdlibImageAdView(this, key);
		screen.addView(imageAd, new LinearLayout.LayoutParams(dp(200), dp(300)));
		setContentView(screen);

		// The core is made after setContentView, so the container carrying ADS_CONTAINER is
		// already part of the content view when the core is bound to it.
		adlib = new AdlibCore(key);
		adlib.onCreate(this);
		adlib.setAdsHandler(bannerEvents);
		adlib.setAdsContainer(ADS_CONTAINER);

		imageAd.setAdListener(new AdlibAdListener() {
			@Override
			public void onReceiveAd() {
				log("image ad received");
			}

			@Override
			public void onFailedToReceiveAd() {
				log("image ad failed");
			}
		});
		imageAd.loadAd();
	}

	public Button getInterstitialButton() {
		return interstitialButton;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumed after the activity's own onResume, and paused and destroyed below before the
		// activity's own calls.
		adlib.onResume(this);
	}

	@Override
	protected void onPause() {
		adlib.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adlib.onDestroy(this);
		super.onDestroy();
	}

	private int dp(int size) {
		// Density-independent size to pixels, rounded: at density 2.0, dp(50) gives the container
		// a height of 100 px.
		return Math.round(size * getResources().getDisplayMetrics().density);
	}

	static void log(String line) {
		// Plain standard output, so the lines appear in the console of the Robolectric run.
		System.out.println("[example] " + line);
	}
}
