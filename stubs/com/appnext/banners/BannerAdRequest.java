// Stand-in for the Appnext banner ad request: carries nothing.
package com.appnext.banners;

public class BannerAdRequest {
}
