// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): a full-screen ad shown as
// a plain dialog. A load is ready when the unit id is non-empty.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        loaded = adUnitId != null && adUnitId.length() > 0;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Dialog dialog = new Dialog(context);
            TextView ad = new TextView(context);
            ad.setText("Ad " + adUnitId);
            dialog.setContentView(ad);
            dialog.show();
        }
    }
}
