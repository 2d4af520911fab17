// Stand-in for the Appnext callback told when the ad loaded (never called by the stand-in SDK).
package com.appnext.core.callbacks;

public interface OnAdLoaded {
    void adLoaded(String placementId);
}
