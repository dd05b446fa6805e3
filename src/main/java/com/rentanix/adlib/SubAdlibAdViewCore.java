package com.rentanix.adlib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The view of one ad platform in the rotation. query asks the platform for an ad; the platform
 * reports to the manager's handler: failed -1, gotAd 0, queryAd 1 (the manager adds this view to
 * the container), clicked 2.
 */
public abstract class SubAdlibAdViewCore extends LinearLayout {

	/** True while the container holds this view. */
	public boolean attached = false;

	protected Handler handler = null;
	protected String adlibKey = null;
	protected String platformName = null;

	public SubAdlibAdViewCore(Context context) {
		super(context);
	}

	public SubAdlibAdViewCore(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void query();

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setAdlibKey(String adlibKey) {
		this.adlibKey = adlibKey;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public void clearAdView() {
	}

	public void failed() {
		report(-1);
	}

	public void gotAd() {
		report(0);
	}

	public void queryAd() {
		report(1);
	}

	public void clicked() {
		report(2);
	}

	private void report(int what) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, this));
		}
	}
}
