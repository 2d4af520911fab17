// Stand-in for the Appnext callback told when the ad closed (never called by the stand-in SDK).
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}
