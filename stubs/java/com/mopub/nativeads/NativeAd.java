// Stand-in for the MoPub native ads SDK (an ad service, not rebuilt here): inflates the binder's
// layout and writes a plain ad's texts into its views.
package com.mopub.nativeads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NativeAd {
    private final ViewBinder viewBinder;

    NativeAd(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public View createAdView(Activity activity, ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(viewBinder.layoutId, parent, false);
    }

    public void prepare(View view) {
    }

    public void renderAdView(View view) {
        setText(view, viewBinder.titleId, "Ad");
        setText(view, viewBinder.textId, "Sponsored");
        setText(view, viewBinder.callToActionId, "Open");
    }

    private static void setText(View view, int id, String text) {
        View child = view.findViewById(id);
        if (child instanceof TextView) {
            ((TextView) child).setText(text);
        }
    }
}
