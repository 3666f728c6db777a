/*
 * Defines the ad fallback chain: load requests an ad; setNextAd names the failure fallback.
 */
package com.mopub.superad;

public interface INativeAd {
    public static final int SIZE_100 = 1;
    public static final int SIZE_120 = 2;
    public static final int SIZE_300 = 3;

    public void setNextAd(INativeAd nextAd);

    public void load();
}
