/*
 * Plain WebView subclass that adds only a context constructor.
 */
package com.rentanix.adlib.exad.view;

import android.content.Context;
import android.webkit.WebView;

public class NonLeakingWebView extends WebView {

	public NonLeakingWebView(Context context) {
		super(context);
	}
}
