// Stand-in for the Appnext banner sizes: only the one the app uses.
package com.appnext.banners;

public enum BannerSize {
    BANNER
}
