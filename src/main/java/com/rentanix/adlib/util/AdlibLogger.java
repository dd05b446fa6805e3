/*
 * Process-wide logger that writes to the Android log under one tag, with each line prefixed by the
 * source class's simple name; debug lines depend on init.
 */
package com.rentanix.adlib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class AdlibLogger {

	private static final String TAG = "adlib";

	private static AdlibLogger instance = null;

	/** Debug lines are written for a debuggable app only. */
	private boolean debugEnabled = true;

	public static synchronized AdlibLogger getInstance() {
		if (instance == null) instance = new AdlibLogger();
		return instance;
	}

	public void init(Context context) {
		// Until init runs, debug lines are written; after it, they are written only for an app
		// built debuggable.
		debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public void debug(Class<?> source, String message) {
		if (debugEnabled) Log.d(TAG, source.getSimpleName() + ": " + message);
	}

	public void info(Class<?> source, String message) {
		Log.i(TAG, source.getSimpleName() + ": " + message);
	}

	public void error(Class<?> source, String message) {
		Log.e(TAG, source.getSimpleName() + ": " + message);
	}

	public void error(Class<?> source, Exception e) {
		// Passes the exception as the throwable, so its stack trace is logged too.
		Log.e(TAG, source.getSimpleName() + ": " + e, e);
	}
}
