// Stand-in for the Appnext callback told when the video ended (never called by the stand-in SDK).
package com.appnext.core.callbacks;

public interface OnVideoEnded {
    void videoEnded();
}
