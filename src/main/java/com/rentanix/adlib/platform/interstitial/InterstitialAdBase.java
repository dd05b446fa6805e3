package com.rentanix.adlib.platform.interstitial;

/** The supertype of the interstitial requests. */
public abstract class InterstitialAdBase {
}
