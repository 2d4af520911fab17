// Stand-in for the Appnext callback told when the ad opened (never called by the stand-in SDK).
package com.appnext.core.callbacks;

public interface OnAdOpened {
    void adOpened();
}
