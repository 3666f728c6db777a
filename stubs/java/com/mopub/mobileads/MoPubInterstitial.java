// Stand-in for the MoPub SDK (an ad service, not rebuilt here): a full-screen ad shown as a plain
// dialog. A load is ready when the ad unit id is non-empty.
package com.mopub.mobileads;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class MoPubInterstitial {
    private final Activity activity;
    private final String adUnitId;
    private boolean ready;
    private Dialog dialog;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void load() {
        ready = adUnitId != null && adUnitId.length() > 0;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        dialog = new Dialog(activity);
        TextView ad = new TextView(activity);
        ad.setText("Ad " + adUnitId);
        dialog.setContentView(ad);
        dialog.show();
        return true;
    }

    public void destroy() {
        ready = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
