package com.lantelor.supervpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lantelor.supervpn.service.CharonVpnService;
import com.lantelor.supervpn.service.Config;
import com.lantelor.supervpn.service.ServiceConfig;
import com.lantelor.supervpn.view.MainActivity;
import com.vpnmaster.mobinet.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's part, as Android would do it: starts MainActivity, lets time pass, taps, grants the
 * VPN permission and hands each intent the app starts to CharonVpnService.
 */
public class Host {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public ServiceController<CharonVpnService> service;

    public Host() {
        this(config -> { });
    }

    /** Fresh settings, changed as given, then MainActivity started. */
    public Host(Consumer<Config> settings) {
        ReflectionHelpers.setStaticField(Config.class, "config", null);
        ReflectionHelpers.setStaticField(ServiceConfig.class, "config", null);
        ShadowVpnBuilder.tunAvailable = true;
        // A device has an ANDROID_ID, which the app sends as its user id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        settings.accept(Config.get(RuntimeEnvironment.getApplication()));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Past the splash and the loading screen to the main screen. */
    public Host toMain() {
        pass(16000);
        activity.findViewById(R.id.btn_continue).performClick();
        return this;
    }

    /** Taps the big button and grants the VPN permission when it is asked for. */
    public void tap() {
        activity.findViewById(R.id.btn_fancy).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null && asked.requestCode == 1) {
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
    }

    /** Hands the started service intents to CharonVpnService. */
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(CharonVpnService.class.getName())) {
                command(intent);
            }
        }
    }

    public void command(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(CharonVpnService.class).create();
        }
        service.withIntent(intent).startCommand(0, 0);
    }

    /** Delivers intents and broadcasts until the condition holds, for ten seconds at most. */
    public boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Waits for the screen to get the service's state broadcast. */
    public void awaitState(int state) throws InterruptedException {
        if (!await(() -> vpnState() == state)) {
            throw new AssertionError("state " + vpnState() + ", not " + state);
        }
    }

    public int vpnState() {
        return (int) ReflectionHelpers.getField(activity, "vpnState");
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public String notification(int id) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
