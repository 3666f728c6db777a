/*
 * Checks AdLoader against a bare FrameLayout: its container starts hidden, loads only while
 * enabled, moves between parents and back, and can be hidden and emptied.
 */
package com.mopub.superad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vpnmaster.mobinet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    @Test
    public void filledAdShowsMovesAndHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        // The container begins inside the given parent but stays GONE until an ad fills it.
        AdLoader loader = new AdLoader(content, "placement", "unit");
        View container = loader.getContainer();
        assertSame(content, loader.getCurrentContainer());
        assertEquals(View.GONE, container.getVisibility());

        // A load while disabled leaves getAdView null; after enable the same call fills a view
        // whose text is "Ad" and shows the container.
        loader.disable();
        loader.loadAd();
        assertNull(loader.getAdView());
        loader.enable();
        loader.loadAd();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals("Ad", ((TextView) loader.getAdView()).getText().toString());

        FrameLayout other = new FrameLayout(activity);
        loader.attachTo(other);
        assertSame(other, loader.getCurrentContainer());
        // reset(true) returns the container from the other parent to the first one and leaves a
        // positive top margin on it.
        loader.reset(true);
        assertSame(content, loader.getCurrentContainer());
        assertTrue(((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin > 0);
        loader.hide();
        assertEquals(View.GONE, container.getVisibility());
        loader.destroyAd();
        assertNull(loader.getAdView());

        // With an empty placement the loader still yields an ad, here a view holding a
        // native_ad_title TextView reading "Ad".
        AdLoader unitOnly = new AdLoader(content, "", "unit");
        unitOnly.loadAd();
        assertEquals("Ad", ((TextView) unitOnly.getAdView().findViewById(R.id.native_ad_title)).getText().toString());
    }
}
