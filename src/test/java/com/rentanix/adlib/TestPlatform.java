package com.rentanix.adlib;

import android.content.Context;

/** A platform that an app brings, created by the manager from the class that the config names. */
public class TestPlatform extends SubAdlibAdViewCore {

	public static int queries = 0;

	public TestPlatform(Context context) {
		super(context);
	}

	@Override
	public void query() {
		queries++;
		queryAd();
		gotAd();
	}
}
