/*
 * Loads a Facebook Audience Network native ad and renders it with the SDK's template view in a
 * given height and colour scheme. Each load clears the container, destroys the previous NativeAd
 * and creates a new one whose listener adds the rendered view. An error passes control to the next
 * INativeAd in the chain. Colours default to app resources and can be overridden through the
 * setters.
 */
package com.mopub.superad;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.vpnmaster.mobinet.R;

public class FacebookNativeView implements INativeAd {
    private Context context;

    private ViewGroup container;
    private String placementId;
    private NativeAd nativeAd;

    /**
     * Holds one of the INativeAd size constants and picks the template height when the ad loads.
     */
    private int adSize;
    private int colorBg;
    private int colorTitle;
    private int colorDesc;
    private int colorBtn;
    private int colorBtnText;

    private INativeAd nextNativeAd;

    private boolean loaded = false;

    public FacebookNativeView(Context context, ViewGroup container, String placementId, int size) {
        this.context = context;
        this.container = container;
        this.placementId = placementId;
        this.adSize = size;

        Resources res = context.getResources();
        colorBg = res.getColor(R.color.native_bg_color);
        colorTitle = res.getColor(R.color.native_title_color);
        colorDesc = res.getColor(R.color.native_desc_color);
        colorBtn = res.getColor(R.color.native_btn_color);
        colorBtnText = res.getColor(R.color.native_btn_text_color);
    }

    @Override
    public void setNextAd(INativeAd nextAd) {
        this.nextNativeAd = nextAd;
    }

    /**
     * The colour setters take effect for any ad whose onAdLoaded runs after they are called,
     * because the colours are read only at render time.
     */
    public void setColorBg(int colorBg) {
        this.colorBg = colorBg;
    }

    public void setColorTitle(int colorTitle) {
        this.colorTitle = colorTitle;
    }

    public void setColorDesc(int colorDesc) {
        this.colorDesc = colorDesc;
    }

    public void setColorBtnText(int colorBtnText) {
        this.colorBtnText = colorBtnText;
    }

    public void setColorBtn(int colorBtn) {
        this.colorBtn = colorBtn;
    }

    @Override
    public void load() {
        // Hides the container and empties it so an old ad is not shown while the new request is
        // pending.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }

        // Cleared on every load, so isLoaded reflects only the current request.
        loaded = false;

        // The old ad is unregistered and destroyed before the field is replaced, so its view
        // bindings are released.
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                if (nextNativeAd != null) {
                    nextNativeAd.load();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignores callbacks from an ad that a later load has already replaced.
                if (ad == nativeAd) {
                    NativeAdView.Type type;
                    // SIZE_120 gives HEIGHT_120 and SIZE_300 gives HEIGHT_300. Any other value,
                    // including SIZE_100, gives HEIGHT_100.
                    if (adSize == SIZE_120) {
                        type = NativeAdView.Type.HEIGHT_120;
                    } else if (adSize == SIZE_300) {
                        type = NativeAdView.Type.HEIGHT_300;
                    } else {
                        type = NativeAdView.Type.HEIGHT_100;
                    }

                    NativeAdViewAttributes viewAttributes = new NativeAdViewAttributes()
                            .setBackgroundColor(colorBg)
                            .setTitleTextColor(colorTitle)
                            .setDescriptionTextColor(colorDesc)
                            .setButtonColor(colorBtn)
                            .setButtonTextColor(colorBtnText);

                    View adView = NativeAdView.render(context, nativeAd, type, viewAttributes);
                    // Clears any earlier registration before binding clicks to the freshly
                    // rendered view.
                    nativeAd.unregisterView();
                    nativeAd.registerViewForInteraction(adView);

                    container.addView(adView);
                    container.setVisibility(View.VISIBLE);

                    loaded = true;
                }
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });
        nativeAd.loadAd();
    }

    public boolean isLoaded() {
        return loaded;
    }
}
