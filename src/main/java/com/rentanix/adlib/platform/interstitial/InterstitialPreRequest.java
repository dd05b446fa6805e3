/*
 * Preloads an interstitial ad through an exchange loader and hands the result to a handler instead
 * of showing it. loadWithHandler or loadWithSize stores the handler and sets the requesting flag.
 * queryAds then fetches the key and requests the first ad mode. The listener either packages the
 * loaded JSON in handleAdsLoaded or steps to the next mode until notifyFailure. Success posts what
 * 1 with a JSON object holding the mode, the ad data and a millisecond timestamp. Failure posts
 * what -1 with "ADLIBr".
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.exad.AdlibExchangeListener;
import com.rentanix.adlib.exad.AdlibExchangeLoader;
import com.rentanix.adlib.platform.AdlibConstants;
import com.rentanix.adlib.util.AdlibLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public class InterstitialPreRequest
  extends InterstitialAdBase
{
  private Context context;
  private AdlibManagerCore adlibManager;

  private String adlibKey;
  private ArrayList<String> adList;
  private AdlibExchangeLoader exAdRequest;
  private boolean requesting;
  private Handler handler;
  private int adIndex;
  private int adMode;

  private boolean fullScreen;
  private boolean houseAd;
  private boolean preloadEnabled;
  private int width;
  private int height;

  public InterstitialPreRequest(Context context, AdlibManagerCore adlibManager,
      boolean houseAd, boolean fullScreen, boolean preloadEnabled) {
    this.adIndex = 0;
    this.adList = new ArrayList<String>();
    this.requesting = false;
    this.handler = null;
    this.adMode = 0;
    // -1 means no size was given; requestAdAt uses the sized load only when both values are above
    // 0.
    this.width = -1;
    this.height = -1;
    this.context = context;
    this.adlibManager = adlibManager;
    this.fullScreen = fullScreen;
    this.houseAd = houseAd;
    this.preloadEnabled = preloadEnabled;
    // Called last because it reads context, the manager, houseAd, fullScreen and preloadEnabled.
    this.setupRequest();
  }

  public void setupRequest() {
    this.adIndex = 0;
    this.buildAdList();
    this.exAdRequest = new AdlibExchangeLoader(this.context);
    this.exAdRequest.setHouseAd(this.houseAd);
    // The fullScreen flag given to the constructor becomes the loader's dialog mode.
    this.exAdRequest.setDialogMode(this.fullScreen);
    this.exAdRequest.setPreLoad(this.preloadEnabled);
    this.exAdRequest.setAdType(this.adlibManager.isRtbMode() ? 1 : 0);
    this.exAdRequest.setAdListener(new AdlibExchangeListener() {
      @Override
      public void onFailedToReceiveAd(final int errorCode) {
        // this.getClass() here is the anonymous listener's class, which becomes the log tag.
        AdlibLogger.getInstance().debug(this.getClass(), "EI-onError:" + errorCode);
        tryNextAd();
      }

      @Override
      public void onReceiveAd(final JSONObject jsonObject) {
        try {
          AdlibLogger.getInstance().debug(this.getClass(), "EI-onAdsLoaded:" + jsonObject.toString());
          handleAdsLoaded(jsonObject);
        } catch (Exception ex) {
          AdlibLogger.getInstance().error(this.getClass(), ex);
          tryNextAd();
        }
      }
    });
  }

  private void buildAdList() {
    this.adList.clear();
    if (this.adlibManager.isRtbMode()) {
      this.adList.add("" + AdlibConstants.REQ_INTERSTITIAL_EXCHANGE_AD);
      Collections.shuffle(this.adList);
    } else {
      this.adList.add("" + AdlibConstants.REQ_INTERSTITIAL_EXCHANGE_AD);
    }
    if (this.adList == null || this.adList.size() == 0) {
      return;
    }
    AdlibLogger.getInstance().info(this.getClass(), "InterstitialPreRequest adlibAdList:" + this.adList.size());
    for (int i = 0; i < this.adList.size(); ++i) {
      AdlibLogger.getInstance().info(this.getClass(), "InterstitialPreRequest adlibAdList[" + i + "]:" + this.adList.get(i));
    }
  }

  /**
   * Width and height are not reset, so a size from an earlier loadWithSize still applies to this
   * load.
   */
  public void loadWithHandler(final Handler handler) {
    if (this.requesting) {
      return;
    }
    this.requesting = true;
    this.handler = handler;
    this.queryAds();
  }

  public void loadWithSize(final Handler handler, final int width, final int height) {
    if (this.requesting) {
      return;
    }
    this.requesting = true;
    this.handler = handler;
    this.width = width;
    this.height = height;
    this.queryAds();
  }

  public void queryAds() {
    AdlibLogger.getInstance().info(this.getClass(), "------------query (Interstitial View) -----------");
    if (this.adlibManager != null) {
      this.adlibKey = this.adlibManager.getAdlibKey();
    }
    if (this.adlibKey == null) {
      this.notifyFailure();
      return;
    }
    // The media key is set before every request because it may have changed since the last query.
    this.exAdRequest.setMediaKey(this.adlibKey);
    if (this.adList == null || this.adList.size() == 0) {
      this.buildAdList();
    }
    if (this.adList == null || this.adList.size() == 0) {
      this.notifyFailure();
      return;
    }
    this.adIndex = 0;
    this.requestAdAt(this.adIndex);
  }

  public void requestAdAt(final int index) {
    try {
      // A non-numeric entry or an index past the end is caught below and reported as failure.
      this.adMode = Integer.parseInt(this.adList.get(index));
      switch (this.adMode) {
        case AdlibConstants.REQ_INTERSTITIAL_EXCHANGE_AD: {
          // For example, 320 by 480 takes the sized call, while -1 or 0 in either value falls back
          // to the default load.
          if (this.width > 0 && this.height > 0) {
            this.exAdRequest.loadInterstitialSized(this.width, this.height);
          } else {
            this.exAdRequest.loadInterstitial();
          }
          break;
        }
        default: {
          this.notifyFailure();
          break;
        }
      }
    } catch (Exception ex) {
      AdlibLogger.getInstance().error(this.getClass(), ex);
      this.notifyFailure();
    }
  }

  public void tryNextAd() {
    // With the single-entry list, adIndex 0 is not below 0, so the first error ends in
    // notifyFailure.
    if (this.adIndex < this.adList.size() - 1) {
      this.requestAdAt(++this.adIndex);
    } else {
      this.notifyFailure();
    }
  }

  public void handleAdsLoaded(final Object obj) {
    // Cleared before posting, so a new load can start even when no handler is set.
    this.requesting = false;
    try {
      if (this.handler != null) {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("adMode", this.adMode);
        jsonObject.put("adData", obj);
        // adDate is the epoch time in milliseconds when the ad was received.
        jsonObject.put("adDate", new Date().getTime());
        this.handler.sendMessage(Message.obtain(this.handler, 1, jsonObject));
      }
    } catch (Exception ex) {}
  }

  public void notifyFailure() {
    this.requesting = false;
    if (this.handler != null) {
      // Failure always carries "ADLIBr", whatever the houseAd setting.
      this.handler.sendMessage(Message.obtain(this.handler, -1, "ADLIBr"));
    }
  }
}
