// Stand-in for the Appnext callback told when the ad failed (never called by the stand-in SDK).
package com.appnext.core.callbacks;

public interface OnAdError {
    void adError(String error);
}
