// Stand-in for the Appnext rewarded video ad: no ad ever loads, no callback is ever called.
package com.appnext.ads.fullscreen;

import android.content.Context;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.appnext.core.callbacks.OnVideoEnded;

public class RewardedVideo {
    public RewardedVideo(Context context, String placementId) {
    }

    public void loadAd() {
    }

    /**
     * Fixed at false here, where the real SDK returns true once loadAd has fetched an ad.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
    }

    public void setOnAdOpenedCallback(OnAdOpened callback) {
    }

    public void setOnAdClickedCallback(OnAdClicked callback) {
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
    }

    public void setOnAdErrorCallback(OnAdError callback) {
    }

    public void setOnVideoEndedCallback(OnVideoEnded callback) {
    }
}
