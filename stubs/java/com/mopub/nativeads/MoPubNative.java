// Stand-in for the MoPub native ads SDK (an ad service, not rebuilt here): a request fills when the
// ad unit id is non-empty, else it fails through the listener.
package com.mopub.nativeads;

import android.app.Activity;

public class MoPubNative {
    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private MoPubStaticNativeAdRenderer renderer;

    public MoPubNative(Activity activity, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
        this.renderer = renderer;
    }

    public void makeRequest() {
        if (adUnitId == null || adUnitId.length() == 0) {
            listener.onNativeFail(NativeErrorCode.INVALID_REQUEST_URL);
        } else {
            listener.onNativeLoad(new NativeAd(renderer.viewBinder));
        }
    }

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
