package com.rentanix.adlib.dlg;

/** The interstitial dialog a manager may hold; only a field type of AdlibManagerCore. */
public class AdlibDialogAd {
}
