// Stand-in for the Avocarrot SDK (an ad service, not rebuilt here): the members the app calls.
// A load fills one ad when both keys are non-empty, else it fails through the listener.
package com.avocarrot.androidsdk;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;

public class AvocarrotCustom {
    private final String appKey;
    private final String unitKey;
    private AvocarrotCustomListener listener;

    public AvocarrotCustom(Activity activity, String appKey, String unitKey) {
        this.appKey = appKey;
        this.unitKey = unitKey;
    }

    public void setSandbox(boolean sandbox) {
    }

    public void setLogger(boolean enabled, String level) {
    }

    public void setListener(AvocarrotCustomListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (appKey != null && appKey.length() > 0 && unitKey != null && unitKey.length() > 0) {
            listener.onAdLoaded(Collections.singletonList(new CustomModel()));
        } else {
            listener.onAdError(new AdError());
        }
    }

    public void loadIcon(CustomModel ad, ImageView imageView) {
    }

    public void bindView(CustomModel ad, View view, View adChoices) {
    }

    public void handleClick(CustomModel ad) {
    }
}
