package com.rentanix.adlib;

/** Hears whether an AdlibImageAdView got its ad. */
public interface AdlibAdListener {

	void onReceiveAd();

	void onFailedToReceiveAd();
}
