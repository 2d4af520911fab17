// Stand-in for the Appnext interstitial ad: no ad ever loads, no callback is ever called.
package com.appnext.ads.interstitial;

import android.content.Context;
import com.appnext.core.callbacks.OnAdClosed;

public class Interstitial {
    public Interstitial(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
    }
}
