// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members the app calls.
// A load fills when the placement id is non-empty, else it fails with NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        if (placementId != null && placementId.length() > 0) {
            adListener.onAdLoaded(this);
        } else {
            adListener.onError(this, AdError.NO_FILL);
        }
    }

    public void unregisterView() {
    }

    public void registerViewForInteraction(View view) {
    }

    /** Drops the listener: a destroyed ad reports nothing more. */
    public void destroy() {
        adListener = null;
    }
}
