/*
 * Renders a custom native ad from the Avocarrot SDK into a parent view group as one step of an
 * INativeAd fallback chain. This class is itself the SDK listener. load only starts the request,
 * and the callbacks either inflate and bind the ad layout or pass control to the next ad in the
 * chain. isLoaded reports whether any ad has been shown by this instance.
 */
package com.mopub.superad;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.avocarrot.androidsdk.AdError;
import com.avocarrot.androidsdk.AvocarrotCustom;
import com.avocarrot.androidsdk.AvocarrotCustomListener;
import com.avocarrot.androidsdk.CustomModel;
import com.vpnmaster.mobinet.R;

import java.util.List;

public class AvocarrotNativeView extends AvocarrotCustomListener implements INativeAd {
    private ViewGroup parent;
    private LayoutInflater inflater;
    private INativeAd nextNativeAd;
    private AvocarrotCustom avocarrotCustom;

    private boolean loaded = false;

    public AvocarrotNativeView(Activity activity, ViewGroup parent, String appKey, String unitKey) {
        this.parent = parent;
        this.inflater = LayoutInflater.from(activity);
        avocarrotCustom = new AvocarrotCustom(activity, appKey, unitKey);
        // Requests live ads rather than sandbox ones and turns on full SDK logging.
        avocarrotCustom.setSandbox(false);
        avocarrotCustom.setLogger(true, "ALL");
        avocarrotCustom.setListener(this);
    }

    @Override
    public void setNextAd(INativeAd nextAd) {
        this.nextNativeAd = nextAd;
    }

    @Override
    public void load() {
        avocarrotCustom.loadAd();
    }

    @Override
    public void onAdLoaded(List list) {
        super.onAdLoaded(list);
        // Only the first ad in the list is used. A null or empty list counts as a failure and
        // moves to the next ad.
        if (list != null && list.size() >= 1) {
            Log.d("supernative", "avocarrot native loaded");
            // Set on the first successful load and never cleared afterwards.
            loaded = true;
            parent.removeAllViews();
            parent.setVisibility(View.VISIBLE);

            final CustomModel ad = (CustomModel)list.get(0);
            // The layout is inflated with no parent and then added, after any earlier content was
            // removed.
            View rootView = inflater.inflate(R.layout.avocarrot_native_layout, null);
            parent.addView(rootView);
            TextView titleTextView = (TextView)rootView.findViewById(R.id.native_ad_title);
            TextView textTextView = (TextView)rootView.findViewById(R.id.native_ad_text);
            Button ctaButton = (Button)rootView.findViewById(R.id.native_ad_cta);
            ImageView iconImageView = (ImageView)rootView.findViewById(R.id.native_ad_icon_image);

            titleTextView.setText(ad.getTitle());
            textTextView.setText(ad.getDescription());
            ctaButton.setText(ad.getCTAText());
            avocarrotCustom.loadIcon(ad, iconImageView);

            // Registers the whole root view with the SDK. The CTA button still gets its own click
            // handler that forwards to handleClick.
            avocarrotCustom.bindView(ad, rootView, null);

            ctaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    avocarrotCustom.handleClick(ad);
                }
            });
        } else {
            loadNext();
        }

    }

    @Override
    public void onAdError(AdError e) {
        Log.d("supernative", "avocarrot native fail: " + (e == null ? "" : e.toString()));
        super.onAdError(e);
        loadNext();
    }

    /**
     * Does nothing when no fallback is set, leaving the parent unchanged.
     */
    private void loadNext() {
        if (nextNativeAd != null) {
            nextNativeAd.load();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }
}
