package com.rentanix.adlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The view group that shows a manager's rotating banner; an app puts it in its layout. */
public class AdlibAdViewContainer extends FrameLayout {

	/** How many entries the rotation has. */
	private int adsCount = 0;

	public AdlibAdViewContainer(Context context) {
		super(context);
	}

	public AdlibAdViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addAdView(SubAdlibAdViewCore core, String platformKey) {
		if (core.getParent() == this) {
			return;
		}
		if (core.getParent() instanceof ViewGroup) {
			((ViewGroup) core.getParent()).removeView(core);
		}
		addView(core, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		core.attached = true;
	}

	/** Shows this core and hides the other platforms' views. */
	public void showAdView(SubAdlibAdViewCore core, String platformKey) {
		addAdView(core, platformKey);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SubAdlibAdViewCore) {
				child.setVisibility(child == core ? VISIBLE : GONE);
			}
		}
	}

	public void removeAdView(SubAdlibAdViewCore core, String platformKey) {
		removeView(core);
		core.attached = false;
	}

	public void setAdsCount(int adsCount) {
		this.adsCount = adsCount;
	}

	public void release() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof SubAdlibAdViewCore) {
				((SubAdlibAdViewCore) getChildAt(i)).attached = false;
			}
		}
		removeAllViews();
	}
}
