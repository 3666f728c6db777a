// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a banner that shows a
// plain "Ad" box. A load fills when the unit id is non-empty, else it fails as an invalid request.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

public class AdView extends TextView {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        setMinimumWidth(adSize.width);
        setMinimumHeight(adSize.height);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        boolean filled = adUnitId != null && adUnitId.length() > 0;
        if (filled) {
            setText("Ad");
        }
        if (adListener != null) {
            if (filled) {
                adListener.onAdLoaded();
            } else {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }
        }
    }
}
