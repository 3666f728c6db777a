/*
 * Shows an AdMob banner inside a caller-supplied container as one step in a chain of INativeAd
 * fallbacks. The constructor maps the size constant to a banner format and installs a listener. On
 * success the listener swaps the banner into the container. On failure it retries once for a
 * network error and otherwise hands off to the next ad.
 */
package com.mopub.superad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobNativeView implements INativeAd {
    private Context context;

    private ViewGroup container;
    private AdView adView;

    private INativeAd nextAd;
    /**
     * Never reset, so each instance retries a network error only once over its whole lifetime, not
     * once per load.
     */
    private boolean retried = false;



    public AdmobNativeView(Context context, ViewGroup container, String unitId, int size) {
        this.context = context;
        this.container = container;

        adView = new AdView(context);
        adView.setAdUnitId(unitId);
        AdSize adSize = AdSize.BANNER;
        // SIZE_100 gives LARGE_BANNER and SIZE_300 gives MEDIUM_RECTANGLE. Anything else,
        // including SIZE_120, falls back to BANNER.
        if (size == SIZE_100) {
            adSize = AdSize.LARGE_BANNER;
        } else if (size == SIZE_300) {
            adSize = AdSize.MEDIUM_RECTANGLE;
        }
        adView.setAdSize(adSize);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The first network error triggers one more request. A later network error, or any
                // other error code, passes to nextAd if one is set; otherwise the chain stops
                // here.
                if (i == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    if (!retried) {
                        retryLoad();
                        retried = true;
                    } else {
                        if (nextAd != null) {
                            nextAd.load();
                        }
                    }
                } else {
                    if (nextAd != null) {
                        nextAd.load();
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showAd();
            }

        });
    }

    private void showAd() {
        // Removes whatever the container held, such as an earlier ad, before adding this banner
        // and making the container visible.
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void load() {
        AdRequest.Builder builder = new AdRequest.Builder();
        adView.loadAd(builder.build());
    }

    @Override
    public void setNextAd(INativeAd nextAd) {
        this.nextAd = nextAd;
    }

    private void retryLoad() {
        load();
    }
}
