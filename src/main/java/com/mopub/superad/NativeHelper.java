/*
 * Keeps one slot per ad network, each built on the same activity and container. load() links the
 * slots that are set into a chain and starts only the first; moving on to the next ad is left to
 * each INativeAd. Calling a setter again replaces that slot.
 */
package com.mopub.superad;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills one container with a native ad, trying the networks that were set in a fixed order:
 * AdMob, MoPub, Facebook, the second AdMob unit, Avocarrot. Each one loads the next on failure.
 */
public class NativeHelper {
    private Activity activity;
    private ViewGroup container;

    private INativeAd admob1;
    private INativeAd mopub;
    private INativeAd facebook;
    private INativeAd admob2;
    private INativeAd avocarrot;

    public NativeHelper(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    public void setAdmob1(String unitId, int size) {
        admob1 = new AdmobNativeView(activity, container, unitId, size);
    }

    public void setMopub(String unitId, int size) {
        MopubNativeView view = new MopubNativeView(activity, container, unitId);
        // The MoPub view takes no size; only SIZE_300 turns on its main image.
        view.setShowMainImage(size == INativeAd.SIZE_300);
        mopub = view;
    }

    public void setFacebook(String placementId, int size) {
        facebook = new FacebookNativeView(activity, container, placementId, size);
    }

    public void setAdmob2(String unitId, int size) {
        admob2 = new AdmobNativeView(activity, container, unitId, size);
    }

    public void setAvocarrot(String appKey, String unitKey, int size) {
        avocarrot = new AvocarrotNativeView(activity, container, appKey, unitKey);
    }

    public void load() {
        List<INativeAd> chain = new ArrayList<>();
        // Unset slots are skipped, so the chain closes up: with only mopub and admob2 set, mopub's
        // next ad is admob2.
        for (INativeAd ad : new INativeAd[]{admob1, mopub, facebook, admob2, avocarrot}) {
            if (ad != null) {
                chain.add(ad);
            }
        }
        // With no slot set, nothing loads.
        if (chain.isEmpty()) {
            return;
        }
        for (int i = 0; i < chain.size(); i++) {
            // The last ad gets null as its next, which ends the chain.
            chain.get(i).setNextAd(i + 1 < chain.size() ? chain.get(i + 1) : null);
        }
        chain.get(0).load();
    }
}
