package com.rentanix.adlib;

import android.content.Context;

/** A platform that an app brings, created by the manager from the class that the config names. */
public class TestPlatform extends SubAdlibAdViewCore {

	public static boolean fail = false;
	public static int queries = 0;
	public static int pauses = 0;
	public static int resumes = 0;

	public TestPlatform(Context context) {
		super(context);
	}

	public static void reset() {
		fail = false;
		queries = pauses = resumes = 0;
	}

	@Override
	public void query() {
		queries++;
		if (fail) {
			failed();
		} else {
			queryAd();
			gotAd();
		}
	}

	@Override
	public void onPause() {
		pauses++;
	}

	@Override
	public void onResume() {
		resumes++;
	}
}
