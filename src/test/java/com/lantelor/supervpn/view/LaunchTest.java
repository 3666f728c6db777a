/*
 * Boots MainActivity under Robolectric and walks the launch sequence on the paused main looper:
 * the splash, then a loading panel, then a continue panel whose button opens the main screen. A
 * second case marks the user VIP before launch and expects the main screen without the loading
 * step.
 */
package com.lantelor.supervpn.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.lantelor.supervpn.service.Config;
import com.vpnmaster.mobinet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Reads a view's visibility; the id must exist in the activity's layout, or findViewById
     * returns null and the call fails.
     */
    private static int shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void splashThenLoadingThenContinueThenMain() {
        // Nulls Config's static config field so this launch does not see a Config left by another
        // test.
        ReflectionHelpers.setStaticField(Config.class, "config", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, shown(activity, R.id.splash));
        assertEquals(View.GONE, shown(activity, R.id.big_wrapper));

        // Time moves in two steps, 7000 ms and then 9000 ms more, so the continue panel must
        // appear after 7 s and by 16 s from setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(View.GONE, shown(activity, R.id.splash));
        assertEquals(View.VISIBLE, shown(activity, R.id.init_loading));
        assertEquals(View.GONE, shown(activity, R.id.init_continue));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertEquals(View.VISIBLE, shown(activity, R.id.init_continue));
        activity.findViewById(R.id.btn_continue).performClick();
        assertEquals(View.VISIBLE, shown(activity, R.id.main_wrapper));
        assertEquals(View.GONE, shown(activity, R.id.init_continue));
    }

    @Test
    public void vipSkipsLoading() {
        // The VIP flag is set after the reset and before the activity is built, so the launch
        // reads it; 2500 ms is enough to reach the main screen.
        ReflectionHelpers.setStaticField(Config.class, "config", null);
        Config.get(RuntimeEnvironment.getApplication()).setVip(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, shown(activity, R.id.main_wrapper));
        assertEquals(View.GONE, shown(activity, R.id.vip_wrapper));
    }
}
