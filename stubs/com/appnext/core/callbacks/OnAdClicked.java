// Stand-in for the Appnext callback told when the ad was clicked (never called by the stand-in SDK).
package com.appnext.core.callbacks;

public interface OnAdClicked {
    void adClicked();
}
