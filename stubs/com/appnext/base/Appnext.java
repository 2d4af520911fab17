// Stand-in for the Appnext ad SDK entry point: an ad service that never fills.
package com.appnext.base;

import android.content.Context;

public class Appnext {
    public static void init(Context context) {
    }
}
