// Stand-in for the Facebook Audience Network SDK (an ad service, not rebuilt here): the members the app calls.
// It renders a plain "Ad" box in the given colours and height.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class NativeAdView {
    public enum Type {
        HEIGHT_100(100), HEIGHT_120(120), HEIGHT_300(300);

        final int height;

        Type(int height) {
            this.height = height;
        }
    }

    public static View render(Context context, NativeAd nativeAd, Type type, NativeAdViewAttributes attributes) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setBackgroundColor(attributes.backgroundColor);
        view.setTextColor(attributes.titleTextColor);
        view.setMinimumHeight(type.height);
        return view;
    }
}
