/*
 * Owns one FrameLayout that both ad views draw into. The constructor adds it to the content view
 * as GONE and links the Facebook view (SIZE_100) to a MoPub view as its fallback. loadAd starts
 * the chain only while enabled. show, hide and destroyAd change the container's visibility or
 * empty it. attachTo and reset move the container to a new parent, and both first remove it from
 * its current one.
 */
package com.mopub.superad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The ad loader that AdLoader drives by reflection: one container for a native ad, filled from
 * the Facebook placement first, then from the MoPub ad unit. The container sits in the content
 * view, hidden until an ad fills it, and can be moved into another view and back.
 */
public class SmartAdLoader {
    private static final int MARGIN_DP = 8;

    private ViewGroup contentView;
    private FrameLayout container;
    private INativeAd firstAd;
    private boolean enabled = true;

    public SmartAdLoader(ViewGroup contentView, String placementId, String adUnitId) {
        this.contentView = contentView;
        // The cast needs the content view's context to be an Activity; any other context throws
        // ClassCastException here.
        Activity activity = (Activity) contentView.getContext();
        container = new FrameLayout(activity);
        container.setVisibility(View.GONE);
        contentView.addView(container);

        FacebookNativeView facebook = new FacebookNativeView(activity, container, placementId, INativeAd.SIZE_100);
        facebook.setNextAd(new MopubNativeView(activity, container, adUnitId));
        firstAd = facebook;
    }

    public void loadAd() {
        if (enabled) {
            // Only the Facebook view is loaded here; any move to MoPub goes through its setNextAd
            // link.
            firstAd.load();
        }
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void destroyAd() {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public View getAdView() {
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public void attachTo(View view) {
        // A view that still has a parent cannot be added to another; addView would throw
        // IllegalStateException.
        detach();
        ((ViewGroup) view).addView(container);
    }

    public void reset(Boolean withMargin) {
        // A null withMargin throws NullPointerException when it is unboxed.
        detach();
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (withMargin) {
            // This converts 8 dp to pixels; at density 2.0 the margin is 16 px on each side.
            int margin = (int) (MARGIN_DP * contentView.getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
        }
        // The container goes back as the last child of the content view, full width and
        // wrap-content height.
        contentView.addView(container, params);
    }

    public View getContainer() {
        return container;
    }

    public View getCurrentContainer() {
        return (View) container.getParent();
    }

    private void detach() {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
    }
}
