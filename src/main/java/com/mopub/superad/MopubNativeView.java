package com.mopub.superad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;
import com.vpnmaster.mobinet.R;

/**
 * Shows a MoPub static native ad in a parent view group as one step of an INativeAd fallback
 * chain. This class is the network listener passed to MoPubNative. load sets up a renderer bound
 * to the app's native layout ids and sends the request. onNativeLoad builds and fills the view,
 * and onNativeFail hands off to the next ad.
 */
public class MopubNativeView implements MoPubNative.MoPubNativeNetworkListener, INativeAd {
    private boolean showMainImage = false;
    private Activity activity;
    private ViewGroup parent;
    private MoPubNative moPubNative;
    private INativeAd nextNativeAd;

    private boolean loaded = false;

    public MopubNativeView(Activity activity, ViewGroup parent, String adUnitId) {
        this.activity = activity;
        this.parent = parent;
        moPubNative = new MoPubNative(activity, adUnitId, this);
    }

    @Override
    public void setNextAd(INativeAd nextAd) {
        this.nextNativeAd = nextAd;
    }

    @Override
    public void load() {
        // A new renderer is built and registered on every call, so setShowMainImage must be called
        // before load for the main image id to be bound.
        ViewBinder.Builder builder = new ViewBinder.Builder(R.layout.mopub_native_layout);
        if (showMainImage) {
            builder.mainImageId(R.id.native_ad_main_image);
        }
        builder.iconImageId(R.id.native_ad_icon_image);
        builder.titleId(R.id.native_ad_title);
        builder.textId(R.id.native_ad_text);
        builder.callToActionId(R.id.native_ad_cta);
        builder.privacyInformationIconImageId(R.id.native_ad_dda);
        ViewBinder viewBinder = builder.build();
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

        moPubNative.makeRequest();
    }

    public void setShowMainImage(boolean showMainImage) {
        this.showMainImage = showMainImage;
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        Log.d("supernative", "mopub native loaded");
        loaded = true;
        parent.removeAllViews();
        parent.setVisibility(View.VISIBLE);
        View adView = nativeAd.createAdView(activity, parent);
        parent.addView(adView);

        View mainImageView = adView.findViewById(R.id.native_ad_main_image);
        // The main image view is made visible only when it was requested and the layout contains
        // it.
        if (showMainImage && mainImageView != null) {
            mainImageView.setVisibility(View.VISIBLE);
        }

        // prepare wires impression and click tracking to the view before renderAdView fills in the
        // ad's content.
        nativeAd.prepare(adView);
        nativeAd.renderAdView(adView);
    }

    @Override
    public void onNativeFail(NativeErrorCode nativeErrorCode) {
        // Does nothing when no fallback is set, which ends the chain.
        if (nextNativeAd != null) {
            nextNativeAd.load();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
