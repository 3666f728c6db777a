/*
 * Runs the VPN client's main screen. It shows a splash, then either the main screen (VIP) or a
 * loading and continue screen. A large touch button sends connect, disconnect and query commands
 * to CharonVpnService through startService, and StateReceiver turns the service's broadcasts into
 * button, status and countdown changes. The vpnState field is written by StateReceiver and read by
 * the touch listener, so the button's action always follows the last broadcast state. For non-VIP
 * users it also loads interstitial and native ads; the interstitials are only shown between
 * onStart and onStop. It also drives share, feedback, upgrade, location and payment-helper
 * dialogs, persisting choices through Config.
 */
package com.lantelor.supervpn.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.lantelor.supervpn.model.VpnProfile;
import com.lantelor.supervpn.service.CharonVpnService;
import com.lantelor.supervpn.service.Config;
import com.lantelor.supervpn.service.ServiceConfig;
import com.lantelor.supervpn.util.AppUtils;
import com.lantelor.supervpn.util.HttpClientWrapper;
import com.lantelor.supervpn.util.TimeFormatter;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.superad.INativeAd;
import com.mopub.superad.NativeHelper;
import com.vpnmaster.mobinet.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends Activity {

    private StateReceiver stateReceiver;
    /**
     * Starts as idle, so a tap before any broadcast arrives goes down the startVpn path; every
     * state broadcast overwrites it in StateReceiver.
     */
    private int vpnState = CharonVpnService.STATE_IDLE;
    private View vipWrapper;
    private View splash;
    private View bigWrapper;
    private View initLoading;
    private View initContinue;
    private View mainWrapper;
    private TextView promoteText;
    private View promoteWrapper;
    private View upgradeTipWrapper;

    /**
     * Used only by CountdownRunnable; it is cleared when the state turns idle, before each new
     * countdown, and in onDestroy, so at most one countdown runs.
     */
    private Handler timerHandler = new Handler();
    /**
     * Carries the delayed UI steps (splash timing, loading-to-continue, ad loading, promo
     * notification, payment polling); onDestroy clears it so none of them touch the views after
     * destruction.
     */
    private Handler mainHandler = new Handler();
    private Handler extraHandler = new Handler();

    private PaymentToolInstaller paymentInstaller;
    private TextView statusText;
    private TextView actionText;
    private TextView timeText;
    private FrameLayout fancyButton;

    private int retries;
    private boolean amazon;
    /**
     * Persisted launch counter, incremented once per onCreate; it gates the automatic share prompt
     * and, for the amazon build, hiding the buy menu item.
     */
    private int runCount;
    private Config config;
    private boolean debug;

    private ViewGroup nativeInitWrapper;
    private ViewGroup nativeInitWrapper2;
    private ViewGroup nativeInit;
    private ViewGroup nativeInit2;
    private ViewGroup nativeWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // These flags live on the activity instance, so a recreated activity resets them and may
        // show the connect ad again.
        adDone = false;
        retries = 0;
        connectAdShown = false;
        // Both flags come from string resources and are true only for the exact text "true"; any
        // other value, including different casing, counts as false.
        amazon = "true".equals(getResources().getString(R.string.is_amazon));
        debug = "true".equals(getResources().getString(R.string.is_debug));
        vipWrapper = findViewById(R.id.vip_wrapper);
        config = Config.get(this);
        splash = findViewById(R.id.splash);
        bigWrapper = findViewById(R.id.big_wrapper);

        upgradeTipWrapper = findViewById(R.id.upgrade_tip_wrapper);
        promoteWrapper = findViewById(R.id.promote_wrapper);
        promoteText = (TextView) findViewById(R.id.promote_txt);
        Button upgradeTip = (Button) findViewById(R.id.upgrade_tip_btn);
        upgradeTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMarket(null);
            }
        });

        nativeInitWrapper = (ViewGroup) findViewById(R.id.native_init_wrapper);
        nativeInitWrapper2 = (ViewGroup) findViewById(R.id.native_init_wrapper2);
        nativeInit = (ViewGroup) findViewById(R.id.native_init);
        nativeInit2 = (ViewGroup) findViewById(R.id.native_init2);
        nativeWrapper = (ViewGroup) findViewById(R.id.native_wrapper);
        // Decides which ad network serves interstitials: AdMob when the SIM or network country is
        // "ae", MoPub otherwise. A null country code compares unequal, so it falls back to MoPub.
        regionAe = "ae".equals(getCountryCode(this));

        paymentInstaller = new PaymentToolInstaller(this, config, new PaymentToolInstaller.ContinueListener() {
            @Override
            public void onContinue() {

            }
        });

        // Uses the target version stored by an earlier notify broadcast, so the upgrade tip can
        // appear before the service reports anything in this run.
        checkVersion();
        tryStartPaymentService();
        // Ad loading is deferred 300 ms so it starts after the layout set up here is in place.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAds();
            }
        }, 300);

        // Read once at creation; later VIP changes from showConnected adjust vipWrapper but do not
        // bring back nativeWrapper.
        if (config.isVip()) {
            vipWrapper.setVisibility(View.GONE);
            nativeWrapper.setVisibility(View.GONE);
        }
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        buyButton = (Button) findViewById(R.id.btn_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentApp();
            }
        });

        dayLeftText = getResources().getString(R.string.time_left_day);
        actionText = (TextView) findViewById(R.id.text_action);
        statusText = (TextView) findViewById(R.id.text_vpn_status);
        timeText = (TextView) findViewById(R.id.text_vpn_time);
        fancyButton = (FrameLayout) findViewById(R.id.btn_fancy);
        // ACTION_DOWN only swaps in the pressed background, except while acquiring. ACTION_UP
        // picks the action from the current state: idle or error starts a connection, connected
        // disconnects, and connecting cancels through stopVpn. Acquiring and both disconnecting
        // states ignore the release. Returning false leaves the event unconsumed.
        fancyButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (vpnState != CharonVpnService.STATE_ACQUIRING) {
                            fancyButton.setBackgroundResource(R.drawable.btn_fancy_pressed);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (vpnState == CharonVpnService.STATE_IDLE || vpnState == CharonVpnService.STATE_ERROR) {
                            startVpn();
                        } else if (vpnState == CharonVpnService.STATE_CONNECTED) {
                            sendStopCommand();
                        } else if (vpnState == CharonVpnService.STATE_CONNECTING) {
                            stopVpn();
                        }
                        break;
                }
                return false;
            }
        });
        stateReceiver = new StateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(getString(R.string.action_name));
        // Registering with the package's VPN_STATE permission means only senders holding that
        // permission can deliver state broadcasts; the matching unregister is in onDestroy.
        registerReceiver(stateReceiver, filter, getPackageName() + ".permission.VPN_STATE", null);

        runCount = config.getRunCount();
        runCount++;
        config.setRunCount(runCount);
        // The prompt appears on every fourth launch below 25 while not rated. For example, run 12
        // gives 12 % 4 == 0 and 12 < 25, so it shows; runs 24 and 28 differ because 28 fails the <
        // 25 test, so launches 4, 8, 12, 16, 20 and 24 are the only candidates.
        if (!config.isRated() && (runCount % 4) == 0 && runCount < 25) {
            showShareDialog();
        }
        if (amazon) {
            vipWrapper.setVisibility(View.GONE);
        }
        initLoading = findViewById(R.id.init_loading);
        initContinue = findViewById(R.id.init_continue);
        mainWrapper = findViewById(R.id.main_wrapper);

        // The splash lasts 7000 ms for non-VIP users and 2500 ms for VIP users. Back presses are
        // ignored until the delayed runnable clears splashActive.
        showSplash();
        int delay = 7000;
        if (config.isVip()) {
            delay = 2500;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashActive = false;
                showActionBar();
                // VIP status is read again when the delay ends, so a connection that changed it
                // during the splash picks the matching screen.
                if (config.isVip()) {
                    showMain();
                } else {
                    // Non-VIP users then see the loading view for another 9000 ms before the
                    // continue button appears, so the main screen needs at least 16 seconds plus a
                    // tap.
                    showLoading();
                }
            }
        }, delay);

        if (!config.isVip()) {
            // The open ad starts polling 500 ms before the splash ends (6500 ms), so a ready
            // interstitial can cover the switch from splash to loading.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleOpenAd();
                }
            }, delay - 500);
        }

        final Button continueBtn = (Button) findViewById(R.id.btn_continue);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMain();
            }
        });
    }

    /**
     * Runs from showMain on API 23 and later, and only when the lower-cased manufacturer string
     * contains the literal checked here. The dialog appears only when the app is not yet exempt
     * from battery optimization. The dialog is kept in batteryDialog so onDestroy can dismiss it.
     */
    private void checkBatteryOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null && manufacturer.toLowerCase().contains("samsung")) {
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                final String packageName = getPackageName();
                boolean isIgnoringOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);

                if (!isIgnoringOptimizations) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.battery_optimization_title)
                            .setMessage(R.string.battery_optimization_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.init_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openBatterySettings(packageName);
                            dialog.dismiss();
                        }
                    });
                    batteryDialog = builder.show();
                }
            }
        }
    }

    /**
     * Opens the system-wide battery optimization list rather than a per-app screen, so the user
     * must find the app there. Any failure to start it, such as no matching settings activity,
     * shows a toast instead.
     */
    private void openBatterySettings(final String packageName) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.battery_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Setting splashActive here is what makes onBackPressed ignore the back key until the splash
     * timer clears it.
     */
    private void showSplash() {
        splashActive = true;
        hideActionBar();
        splash.setVisibility(View.VISIBLE);
        bigWrapper.setVisibility(View.GONE);
    }

    private void hideActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    private void showActionBar() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.show();
        }
    }

    /**
     * Shows the loading spinner and, 9000 ms later, swaps it for the continue button, whose click
     * leads to showMain.
     */
    private void showLoading() {
        splash.setVisibility(View.GONE);
        bigWrapper.setVisibility(View.VISIBLE);
        initLoading.setVisibility(View.VISIBLE);
        initContinue.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.GONE);

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContinue();
            }
        }, 9000);
    }

    private void showContinue() {
        splash.setVisibility(View.GONE);
        bigWrapper.setVisibility(View.VISIBLE);
        initLoading.setVisibility(View.GONE);
        initContinue.setVisibility(View.VISIBLE);
        mainWrapper.setVisibility(View.GONE);
    }

    /**
     * This is the only way into the main screen. It hides both init native-ad containers and
     * triggers the battery check each time it runs.
     */
    private void showMain() {
        checkBatteryOptimization();
        splash.setVisibility(View.GONE);
        bigWrapper.setVisibility(View.VISIBLE);
        nativeInitWrapper.setVisibility(View.GONE);
        nativeInitWrapper2.setVisibility(View.GONE);
        initLoading.setVisibility(View.GONE);
        initContinue.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.VISIBLE);
    }


    private View adContainer;
    private MoPubInterstitial mopubOpenAd;
    private com.google.android.gms.ads.InterstitialAd admobOpenAd;
    private MoPubInterstitial mopubConnectAd;
    private com.google.android.gms.ads.InterstitialAd admobConnectAd;
    private boolean regionAe = false;
    private String dayLeftText;
    private Button buyButton;
    private TelephonyManager telephonyManager;

    /**
     * Both interstitial objects for each slot are created whatever the region, so later null
     * checks pass, but only the one for the region is loaded, and only for non-VIP users. Both
     * AdMob units read the same string resource. Three NativeHelper instances fill the two init
     * containers and the main-screen container.
     */
    private void loadAds() {
        adContainer = findViewById(R.id.ac_ad_container);
        mopubOpenAd = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_open));
        admobOpenAd = new com.google.android.gms.ads.InterstitialAd(this);
        admobOpenAd.setAdUnitId(getString(R.string.full_open_ae));

        mopubConnectAd = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_connect));
        admobConnectAd = new com.google.android.gms.ads.InterstitialAd(this);
        admobConnectAd.setAdUnitId(getString(R.string.full_open_ae));

        if (!config.isVip()) {
            if (regionAe) {
                AdRequest adRequest = new AdRequest.Builder().build();
                admobOpenAd.loadAd(adRequest);
            }
            else {
                mopubOpenAd.load();
            }

            NativeHelper initNativeHelper = new NativeHelper(this, nativeInit);
            initNativeHelper.setMopub("", INativeAd.SIZE_100);
            initNativeHelper.setFacebook("", INativeAd.SIZE_100);
            initNativeHelper.setAvocarrot("", "", INativeAd.SIZE_100);
            initNativeHelper.load();

            NativeHelper init2NativeHelper = new NativeHelper(this, nativeInit2);
            init2NativeHelper.setAdmob1("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", INativeAd.SIZE_300);
            init2NativeHelper.setMopub("", INativeAd.SIZE_300);
            init2NativeHelper.setFacebook("", INativeAd.SIZE_300);
            init2NativeHelper.setAdmob2("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", INativeAd.SIZE_300);
            init2NativeHelper.setAvocarrot("", "", INativeAd.SIZE_300);
            init2NativeHelper.load();

            final NativeHelper wrapperNativeHelper = new NativeHelper(this, nativeWrapper);
            wrapperNativeHelper.setAdmob1("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", INativeAd.SIZE_300);
            wrapperNativeHelper.setMopub("", INativeAd.SIZE_300);
            wrapperNativeHelper.setFacebook("", INativeAd.SIZE_300);
            wrapperNativeHelper.setAdmob2("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", INativeAd.SIZE_300);
            wrapperNativeHelper.setAvocarrot("", "", INativeAd.SIZE_300);
            wrapperNativeHelper.load();

            // After 4500 ms the main-screen native ad is requested again and the connect
            // interstitial is loaded, so it is likely ready before the first connect tap.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wrapperNativeHelper.load();
                    if (regionAe) {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        admobConnectAd.loadAd(adRequest);
                    }
                    else {
                        mopubConnectAd.load();
                    }
                }
            }, 4500);
        }
    }

    private boolean adDone = false;
    /**
     * True between onStart and onStop; both ad runnables refuse to show while it is false, so
     * interstitials never appear over a hidden activity.
     */
    private boolean started = false;
    /**
     * Shared by both ad runnables; each schedule method clears it first, so a connect ad cancels
     * any open ad that is still retrying, and the other way round.
     */
    private Handler adHandler = new Handler();

    /**
     * Polls every 100 ms until the open interstitial is shown. The counter rises after each failed
     * try and reposting stops when it reaches 80, so it gives up after 80 attempts, about 8
     * seconds.
     */
    private class OpenAdRunnable implements Runnable {
        private int retries;

        @Override
        public void run() {
            if (adDone) return;
            if (!tryShowAd()) {
                retries++;
                if (retries < 80) {
                    adHandler.postDelayed(OpenAdRunnable.this, 100);
                }
            }
        }

        /**
         * An AdMob show call returns nothing, so a loaded AdMob ad counts as shown. MoPub's show
         * result is used directly. While the activity is stopped the attempt always fails and uses
         * up a retry.
         */
        private boolean tryShowAd() {
            boolean success = false;
            if (started) {
                if (regionAe) {
                    if (admobOpenAd != null && admobOpenAd.isLoaded()) {
                        admobOpenAd.show();
                        success = true;
                    }
                } else {
                    if (mopubOpenAd != null && mopubOpenAd.isReady()) {
                        success = mopubOpenAd.show();
                    }
                }
            }
            return success;
        }
    }

    private void scheduleOpenAd() {
        adHandler.removeCallbacksAndMessages(null);
        adHandler.post(new OpenAdRunnable());
    }

    /**
     * Same polling as the open ad but capped at 60 failed attempts, about 6 seconds, and using the
     * connect interstitials.
     */
    private class ConnectAdRunnable implements Runnable {
        private int retries;

        @Override
        public void run() {
            if (adDone) return;
            if (!tryShowAd()) {
                retries++;
                if (retries < 60) {
                    adHandler.postDelayed(ConnectAdRunnable.this, 100);
                }
            }
        }

        private boolean tryShowAd() {
            boolean success = false;
            if (started) {
                if (regionAe) {
                    if (admobConnectAd != null && admobConnectAd.isLoaded()) {
                        admobConnectAd.show();
                        success = true;
                    }
                } else {
                    if (mopubConnectAd != null && mopubConnectAd.isReady()) {
                        success = mopubConnectAd.show();
                    }
                }
            }
            return success;
        }
    }

    private void scheduleConnectAd() {
        adHandler.removeCallbacksAndMessages(null);
        adHandler.post(new ConnectAdRunnable());
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sends a query command on every resume so the service rebroadcasts its current state and
        // the button and status resync after the user returns.
        requestStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Open dialogs are dismissed before the window goes away, which avoids leaked-window errors.
     * The mopub interstitials are destroyed, pending handler work is dropped, and the receiver
     * from onCreate is unregistered.
     */
    @Override
    public void onDestroy() {
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }

        if (vipUpgradeDialog != null) {
            vipUpgradeDialog.dismiss();
            vipUpgradeDialog = null;
        }
        if (feedbackDialog != null) {
            feedbackDialog.dismiss();
            feedbackDialog = null;
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if (locationDialog != null) {
            locationDialog.dismiss();
            locationDialog = null;
        }

        if (batteryDialog != null) {
            batteryDialog.dismiss();
        }
        if (paymentDialog != null) {
            paymentDialog.dismiss();
        }

        if (mopubOpenAd != null) {
            mopubOpenAd.destroy();
        }
        if (mopubConnectAd != null) {
            mopubConnectAd.destroy();
        }

        super.onDestroy();
        timerHandler.removeCallbacksAndMessages(null);
        mainHandler.removeCallbacksAndMessages(null);
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
        }
    }

    //prevent back press while splash active
    private boolean splashActive = false;

    @Override
    public void onBackPressed() {
        // While splashActive is true the back key is swallowed, so the splash cannot be dismissed
        // early.
        if (!splashActive) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem buyItem = menu.findItem(R.id.action_buy);
        // For the amazon build the buy entry is hidden during the first 14 launches; from run 15
        // on, and for other builds, it keeps its menu setting.
        if (amazon && buyItem != null && runCount < 15) {
            buyItem.setVisible(false);
        }
        MenuItem debugItem = menu.findItem(R.id.action_send_debug);
        if (debug && debugItem != null) {
            debugItem.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean consumed = true;
        switch (id) {
            case R.id.action_location:
                showLocationDialog();
                break;
            case R.id.action_buy:
                openPaymentApp();
                break;
            case R.id.action_share:
                showShareDialog();
                break;
            case R.id.action_feedback:
                showFeedbackDialog();
                break;
            case R.id.action_send_debug:
                sendDebugReport();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Code 1 is the VPN consent screen from startVpn; the service is only told to connect when the
     * user accepted. Code 201 is the payment app from openPaymentApp and always shows the hint
     * toast, whatever the result. Code 202 starts polling for the payment service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    sendConnectCommand();
                }
                break;
            case 201:
                Toast.makeText(this, R.string.buy_hint, Toast.LENGTH_LONG).show();
                break;
            case 202:
                pollPaymentService();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private int pollCount;

    /**
     * Tries to start the payment service every 10 seconds and stops on the first success. The
     * counter rises before the check, so the 121st run returns at once: at most 120 tries, about
     * 20 minutes.
     */
    private void pollPaymentService() {
        pollCount = 0;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pollCount++;
                if (pollCount > 120) {
                    return;
                }

                if (!tryStartPaymentService()) {
                    mainHandler.postDelayed(this, 10000);
                }
            }
        }, 10000);
    }


    /**
     * The query command is answered through the same state broadcast that StateReceiver handles,
     * usually with isQuery set.
     */
    private void requestStatus() {
        Intent service = new Intent(this, CharonVpnService.class);
        service.putExtra("command", CharonVpnService.COMMAND_QUERY);
        startService(service);
    }

    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.action_location);

        // The stored location is passed as the checked position, while a pick stores the value at
        // that position of getLocationList. Names and list are therefore indexed in parallel.
        builder.setSingleChoiceItems(config.getLocationNames(), config.getLocation(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int location = config.getLocationList()[which];
                config.setLocation(location);
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        locationDialog = builder.show();
    }

    /**
     * The dialog cannot be cancelled by tapping outside. Only choosing share marks the app as
     * rated, which stops the automatic every-fourth-launch prompt in onCreate. Cancel leaves it
     * active.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_to_friend).setMessage(R.string.share_msg);
        builder.setCancelable(false);

        final String shareText;
        if (amazon) {
            shareText = getString(R.string.share_content_amazon);
        } else {
            shareText = getString(R.string.share_content);
        }
        builder.setPositiveButton(R.string.menu_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
                config.setRated();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        shareDialog = builder.show();
    }

    private AlertDialog upgradeDialog = null;
    private AlertDialog feedbackDialog = null;
    private AlertDialog vipUpgradeDialog = null;
    private AlertDialog paymentDialog = null;
    private AlertDialog shareDialog = null;
    private AlertDialog locationDialog = null;
    private AlertDialog batteryDialog = null;

    /**
     * A small sum acts as a gate before the email screen. Each addend is 1 to 10, so the sum is 2
     * to 20, and the buttons carry the sum and its two neighbours in shuffled order. For example,
     * 3 + 7 gives 9, 10 and 11; only the button showing 10 opens the email, and the others just
     * close the dialog.
     */
    private void showFeedbackDialog() {
        Random generator = new Random();
        int nb1 = generator.nextInt(10) + 1;
        int nb2 = generator.nextInt(10) + 1;
        final int result = nb1 + nb2;
        final List<Integer> options = new ArrayList<>();
        options.add(result);
        options.add(result - 1);
        options.add(result + 1);
        Collections.shuffle(options);
        String formula = nb1 + " + " + nb2 + " = ?";
        String msg = getString(R.string.feedback_msg) + "\n" + formula;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.feedback_title).setMessage(msg);
        builder.setCancelable(true);

        builder.setPositiveButton(options.get(0).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Comparing the Integer to the int unboxes it, so this is a value comparison
                // rather than a reference comparison.
                if (options.get(0) == result) {
                    sendFeedbackEmail();
                } else {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(options.get(1).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (options.get(1) == result) {
                    sendFeedbackEmail();
                } else {
                    dialog.dismiss();
                }
            }
        });
        builder.setNeutralButton(options.get(2).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (options.get(2) == result) {
                    sendFeedbackEmail();
                } else {
                    dialog.dismiss();
                }
            }
        });
        feedbackDialog = builder.show();
    }

    /**
     * The body gathers diagnostic fields: device token, lower-cased model, Android release, app
     * version name, country and carrier. A failed version lookup leaves the version empty. The
     * message/rfc822 type limits the chooser to email-capable apps; with none installed, a toast
     * is shown.
     */
    private void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@vpn.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title));
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        model = model.toLowerCase();
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, "User:" + AppUtils.getDeviceToken(this, telephonyManager) + 
                " From:" + model + " Android:" + Build.VERSION.RELEASE + " Version:" + version +
                " Country:" + getCountryCode(this) +
                " Carrier:" + getCarrierName(this) + "\n");
        emailIntent.setType("message/rfc822");
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.not_email_client, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The SIM country is preferred when it is a two-letter code. Otherwise the network country is
     * used, except on CDMA phones. Lower-casing with Locale.US keeps the result independent of the
     * device locale. It returns null when neither source gives two letters or when any call
     * throws.
     */
    private static String getCountryCode(Context context) {
        try {
            TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Try to get country code from SimCard
            String simCountry = telephonyManager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null only when the telephony lookup throws; otherwise it returns whatever operator
     * name the system gives.
     */
    public static String getCarrierName(Context context) {
        String carrierName = null;
        try {
            TelephonyManager manager =
                (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return carrierName;
    }

    /**
     * Reads the service's log file from the app files directory, dropping every line containing
     * "keep alive" so reports carry only the useful entries. A missing file yields the text "no
     * error log"; a read failure yields the exception message, which can be null.
     */
    private String readErrorLog() {
        String error = "";
        try {
            String path = getFilesDir().getAbsolutePath() + File.separator + CharonVpnService.LOG_FILE;
            File logFile = new File(path);
            if (logFile.exists()) {
                StringBuilder text = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(logFile));
                String line;
                while ((line = br.readLine()) != null) {
                    if (!line.contains("keep alive")) {
                        text.append(line).append('\n');
                    }
                }
                br.close();
                error = text.toString();
            } else {
                error = "no error log";
            }
        } catch (Exception e) {
            error = e.getMessage();
        }
        return error;
    }

    /**
     * Broadcasts typed as misc carry service notices rather than state. Any other type, including
     * a missing one (-1), is treated as a state update, with a missing state read as idle. Every
     * state update first resets the action colour, shows the status line and hides the timer
     * before the per-state branch runs.
     */
    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", -1);
            if (type == CharonVpnService.BROADCAST_TYPE_MISC) {
                handleMiscIntent(intent);
            } else {
                vpnState = intent.getIntExtra("state", CharonVpnService.STATE_IDLE);
                actionText.setTextColor(getResources().getColor(R.color.action_color));
                statusText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                if (vpnState == CharonVpnService.STATE_IDLE) {
                    actionText.setText(R.string.connect);
                    statusText.setText("");
                    fancyButton.setBackgroundResource(R.drawable.btn_fancy_normal);
                    // Leaving the connected state through idle stops the countdown so it cannot
                    // later fire a stop command.
                    timerHandler.removeCallbacksAndMessages(null);
                } else if (vpnState == CharonVpnService.STATE_ACQUIRING) {
                    actionText.setText(R.string.preparing);
                    actionText.setTextColor(getResources().getColor(R.color.action_preparing_color));
                    fancyButton.setBackgroundResource(R.drawable.cirle_animate);
                    // The cast assumes the cirle_animate drawable is an animation list. The
                    // animation has to be started explicitly after it becomes the background.
                    AnimationDrawable frameAnimation = (AnimationDrawable) fancyButton.getBackground();
                    frameAnimation.start();
                    showPreparing(intent);
                } else if (vpnState == CharonVpnService.STATE_CONNECTING) {
                    actionText.setText(R.string.cancel);
                    fancyButton.setBackgroundResource(R.drawable.cirle_animate);
                    AnimationDrawable frameAnimation = (AnimationDrawable) fancyButton.getBackground();
                    frameAnimation.start();
                    showConnecting(intent);
                } else if (vpnState == CharonVpnService.STATE_CONNECTED) {
                    // Only this branch leaves the action text as it was; handleConnectedIntent may
                    // change it now or after a delay.
                    handleConnectedIntent(intent);
                } else if (vpnState == CharonVpnService.STATE_DISCONNECT_WAITING) {
                    actionText.setText(R.string.disconnecting);
                    fancyButton.setBackgroundResource(R.drawable.cirle_animate);
                    AnimationDrawable frameAnimation = (AnimationDrawable) fancyButton.getBackground();
                    frameAnimation.start();
                } else if (vpnState == CharonVpnService.STATE_DISCONNECTING) {
                    actionText.setText(R.string.disconnecting);
                } else if (vpnState == CharonVpnService.STATE_ERROR) {
                    actionText.setText(R.string.connect);
                    fancyButton.setBackgroundResource(R.drawable.btn_fancy_normal);
                    handleError(intent);
                }
            }
        }
    }

    /**
     * The upgrade check is a separate if, while the payment and notify checks form one chain. The
     * payment-service notice stores the path and then checks that the service can start. The
     * notify notice stores version, amazon flag and promote data, and may schedule a promo
     * notification.
     */
    private void handleMiscIntent(Intent intent) {
        int miscAction = intent.getIntExtra("misc_action", -1);
        if (miscAction == CharonVpnService.MISC_ACTION_UPGRADE_REQUIRE) {
            showUpgradeDialog(intent.getStringExtra("msg"), intent.getStringExtra("upgradeUrl"));
        }
        if (miscAction == CharonVpnService.MISC_ACTION_PAYMENT_SERVICE_REQUIRE) {
            VpnProfile profile = intent.getParcelableExtra("profile");
            if (profile != null && profile.getPaymentService().length() > 0) {
                config.setPaymentServicePath(profile.getPaymentService());
                checkPaymentUpgrade();
            }
        } else if (miscAction == CharonVpnService.MISC_ACTION_NOTIFY) {
            VpnProfile profile = intent.getParcelableExtra("profile");
            // Only a positive version is stored, so a profile without one cannot clear a known
            // target version; checkVersion then runs against the new value.
            if (profile != null && profile.getVersion() > 0) {
                config.setVersion(profile.getVersion());
                config.setAmazonEnable(profile.isAmazonEnable());
                checkVersion();
            }
            if (profile != null) {
                final String promoteUrl = profile.getPromoteUrl();
                final String promoteTitle = profile.getPromoteTitle();
                if (promoteUrl != null && promoteUrl.length() > 0) {
                    config.setPromoteUrl(promoteUrl);
                    config.setPromoteTitle(promoteTitle);
                }

                final String prUrl = profile.getPrUrl();
                final String prTitle = profile.getPrTitle();
                final String prBody = profile.getPrMsg();
                // A promo fires only when its URL differs from the stored one. Storing it before
                // the three-minute (180000 ms) delay means repeated notify broadcasts with the
                // same URL schedule nothing more.
                if (prUrl != null && prUrl.length() > 0 && !config.getPrUrl().equals(prUrl)) {
                    config.setPrUrl(prUrl);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPromoNotification(prUrl, prTitle, prBody);
                        }
                    }, 180000);
                }
            }
        }
    }

    /**
     * The fixed id 2001 makes a newer promo replace an earlier one. FLAG_UPDATE_CURRENT with
     * request code 0 makes the pending intent carry the latest prUrl. Assigning flags to
     * auto-cancel removes the notification when it is tapped.
     */
    private void showPromoNotification(String prUrl, String prTitle, String prBody) {
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_pr)
                .setContentTitle(prTitle)
                .setContentText(prBody);
        Intent resultIntent = new Intent(this, NotifyActivity.class);
        resultIntent.putExtra("prUrl", prUrl);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;

        mNotificationManager.notify(2001, notification);
    }

    /**
     * Shows the promote banner only when both a URL and a title have been stored from a notify
     * broadcast. A link that no app can open shows a toast. It is called after each error.
     */
    private void showPromote() {
        final String promoteUrl = config.getPromoteUrl();
        String promoteTitle = config.getPromoteTitle();
        if (promoteUrl.length() == 0 || promoteTitle.length() == 0) {
            return;
        }
        promoteWrapper.setVisibility(View.VISIBLE);
        promoteText.setText(promoteTitle);
                promoteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Uri uri = Uri.parse(promoteUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch(ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * An empty or missing server message falls back to the built-in upgrade text; the given URL,
     * possibly null, is passed on to openMarket.
     */
    private void showUpgradeDialog(String msg, final String upgradeUrl) {
        if (msg == null || msg.length() == 0) {
            msg = getResources().getString(R.string.upgrade_required_msg);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upgrade_required_title).setMessage(msg);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openMarket(upgradeUrl);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        upgradeDialog = builder.show();
    }

    /**
     * A null or empty URL opens the store listing for the build flavour (amazon or the default);
     * any other URL is opened as given. Either way, a missing handler shows a toast.
     */
    private void openMarket(String upgradeUrl) {
        Uri uri;
        if (upgradeUrl == null || upgradeUrl.length() == 0) {
            if (amazon) {
                uri = Uri.parse(getResources().getString(R.string.market_url_amazon));
            } else {
                uri = Uri.parse(getResources().getString(R.string.market_url));
            }
        } else {
            uri = Uri.parse(upgradeUrl);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopVpn() {
        sendStopCommand();
    }

    /**
     * VpnService.prepare returns an intent when the user has not yet consented; the connect then
     * waits for onActivityResult with code 1. A null return means consent already exists, so it
     * connects at once. An exception is reported as missing VPN support and nothing is sent.
     */
    private void startVpn() {
        try {
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 1);
                return;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
            return;
        }
        sendConnectCommand();
    }

    private void sendStopCommand() {
        Intent service = new Intent(this, CharonVpnService.class);
        service.putExtra("command", CharonVpnService.COMMAND_DISCONNECT);
        startService(service);
    }

    private boolean connectAdShown = false;

    /**
     * The connect interstitial is scheduled 800 ms after the first connect by a non-VIP user in
     * this activity instance. The flag is set when the ad is scheduled, not when it is shown, so a
     * failed show is not retried on later connects. The service receives a prepare command with
     * the stored location.
     */
    private void sendConnectCommand() {
        if (!connectAdShown && !config.isVip()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleConnectAd();
                    connectAdShown = true;
                }
            }, 800);
        }
        Intent service = new Intent(this, CharonVpnService.class);
        service.putExtra("command", CharonVpnService.COMMAND_PREPARE);
        service.putExtra("location", config.getLocation());
        startService(service);
    }

    /**
     * Error codes map to status messages, and unknown codes leave the status text unchanged. The
     * log is checked for a TUN build failure to show a reset hint. It is sent to the server only
     * when the broadcast profile is marked debug. The promote banner is offered afterwards.
     */
    private void handleError(Intent intent) {
        int errorCode = intent.getIntExtra("error", CharonVpnService.ERROR_NO_ERROR);
        if (errorCode == CharonVpnService.ERROR_AUTH_FAILED || errorCode == CharonVpnService.ERROR_PEER_AUTH_FAILED) {
            statusText.setText(R.string.vpn_auth_fail);
        } else if (errorCode == CharonVpnService.ERROR_LOOKUP_FAILED || errorCode == CharonVpnService.ERROR_UNREACHABLE
                || errorCode == CharonVpnService.ERROR_NETWORK_FAILED) {
            statusText.setText(R.string.vpn_network_fail);
        } else if (errorCode == CharonVpnService.ERROR_ACQUIRE_FAILED) {
            statusText.setText(R.string.vpn_acquire_fail);
        } else if (errorCode == CharonVpnService.ERROR_UPGRADE_REQUIRED) {
            statusText.setText(R.string.upgrade_required_msg);
        } else if (errorCode == CharonVpnService.ERROR_GENERIC_ERROR) {
            statusText.setText(R.string.vpn_unknown_error);
        } else if (errorCode == CharonVpnService.ERROR_CERT) {
            statusText.setText(R.string.vpn_cert);
        }

        statusText.setTextColor(getResources().getColor(R.color.action_color));
        String log = readErrorLog();
        if (log != null && log.contains("failed to build TUN device")) {
            Toast.makeText(this, R.string.error_reset, Toast.LENGTH_LONG).show();
        }
        VpnProfile profile = intent.getParcelableExtra("profile");
        if (profile != null && profile.isDebug()) {
            reportError(errorCode, log, profile);
        }

        showPromote();
    }

    /**
     * Runs on its own thread because it makes a network request. It waits 3 seconds, then sends a
     * JSON request to the first gateway from ServiceConfig with username, error code, log text and
     * version code. Any failure, including an empty gateway list, is printed and dropped.
     */
    private void reportError(final int errorCode, final String info, final VpnProfile profile) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    HttpClientWrapper wrapper = HttpClientWrapper.create("https://" + ServiceConfig.get(MainActivity.this).getVpnGateways().get(0) + "/m/error.json");
                    wrapper.addParam("username", profile.getUsername());
                    wrapper.addParam("error", String.valueOf(errorCode));
                    wrapper.addParam("info", info);
                    wrapper.addParam("version", "" + AppUtils.getVersionCode(MainActivity.this));
                    wrapper.setJsonBody(true);
                    wrapper.request();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Builds a placeholder profile with the "debug" username so reportError can run without a
     * service profile. The toast appears right away, before the background request has run.
     */
    private void sendDebugReport() {
        String log = readErrorLog();
        VpnProfile profile = new VpnProfile();
        profile.setUsername("debug");
        reportError(CharonVpnService.ERROR_GENERIC_ERROR, log, profile);
        Toast.makeText(getApplicationContext(), "send debug success", Toast.LENGTH_SHORT).show();
    }

    /**
     * Replies to a query (isQuery defaults to true), and VIP accounts (type 2), are shown as
     * connected at once. A fresh connect for other accounts is shown only after 1200 + 18000 =
     * 19200 ms, and only if the state is still connected then. Until that point the action text
     * keeps its previous value and the timer stays hidden.
     */
    private void handleConnectedIntent(Intent intent) {
        final VpnProfile profile = intent.getParcelableExtra("profile");
        if (profile != null) {
            boolean queryOnly = intent.getBooleanExtra("isQuery", true);
            if (queryOnly || profile.getAccountType() == 2) {
                showConnected(profile);
            } else {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (vpnState == CharonVpnService.STATE_CONNECTED) {
                                    showConnected(profile);
                                }
                            }
                        }, 18000);
                    }
                }, 1200);
            }
        }
    }

    /**
     * Account type 2 is persisted as VIP and hides the upgrade banner. Any other type clears VIP
     * and shows the banner unless this is the amazon build. A fresh countdown then replaces any
     * running one.
     */
    private void showConnected(VpnProfile profile) {
        actionText.setText(R.string.disconnect);
        fancyButton.setBackgroundResource(R.drawable.btn_fancy_connected);
        if (profile.getAccountType() == 2) {
            config.setVip(true);
            statusText.setText(R.string.vip);
            vipWrapper.setVisibility(View.GONE);
        } else {
            config.setVip(false);
            statusText.setVisibility(View.GONE);
            if (!amazon) {
                vipWrapper.setVisibility(View.VISIBLE);
            }
        }
        timeText.setVisibility(View.VISIBLE);
        timerHandler.removeCallbacksAndMessages(null);
        timerHandler.post(new CountdownRunnable(profile.getExpireTime()));
    }

    /**
     * Persists the VIP flag from the profile as soon as connecting starts, so later ad and splash
     * decisions reflect the current account.
     */
    private void showConnecting(Intent intent) {
        VpnProfile profile = intent.getParcelableExtra("profile");
        if (profile != null) {
            statusText.setText(R.string.connecting);
            if (profile.getAccountType() == 2) {
                config.setVip(true);
            } else {
                config.setVip(false);
            }
        }
    }

    private void showPreparing(Intent intent) {
        statusText.setText(R.string.preparing_info);
    }

    /**
     * Counts down to the profile's expire time in epoch milliseconds, refreshing every 100 ms.
     * Negative differences are clamped to zero. On reaching zero it stops rescheduling and sends
     * one disconnect command. For example, 90000 ms left shows 90 seconds and keeps ticking, while
     * an already passed time shows zero and disconnects at once.
     */
    private class CountdownRunnable implements Runnable {
        private long targetTime;

        public CountdownRunnable(long time) {
            targetTime = time;
        }

        @Override
        public void run() {
            long diff = targetTime - Calendar.getInstance().getTimeInMillis();
            if (diff < 0) {
                diff = 0;
            }
            timeText.setText(TimeFormatter.formatDuration(diff, dayLeftText));
            if (diff > 0) {
                timerHandler.postDelayed(this, 100);
            } else {
                sendStopCommand();
            }
        }
    }

    /**
     * Starts the payment app through its custom action for result code 201. If no activity handles
     * it, the exception path offers a dialog whose install button opens that app's store page
     * through openMarket.
     */
    private void openPaymentApp() {

        Intent intent = new Intent("com.vpnmaster.artemisobis");
        try {
            startActivityForResult(intent, 201);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.payment_tip_title).setMessage(R.string.payment_tip_msg);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    openMarket("https://play.google.com/store/apps/details?id=com.vpnmaster.artemisobis");
                    dialog.dismiss();
                }
            });
            paymentDialog = builder.show();
        }
    }

    /**
     * Needs a payment-service action stored by an earlier notice; an empty path returns false at
     * once. The intent is pinned to the payment app's package. It returns true only when
     * startService finds a matching service, and any exception counts as failure.
     */
    private boolean tryStartPaymentService() {
        String path = config.getPaymentServicePath();
        if (path.length() > 0) {
            Intent payment = new Intent(path);
            payment.setPackage("com.vpnmaster.artemisobis");
            try {
                if (startService(payment) != null) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Starts the payment service when a path is stored. If the service cannot be found, it shows
     * the non-cancellable upgrade dialog, whose button starts the installer download. Exceptions
     * are printed and show no dialog.
     */
    private boolean checkPaymentUpgrade() {
        String path = config.getPaymentServicePath();
        if (path.length() > 0) {
            Intent payment = new Intent(path);
            payment.setPackage("com.vpnmaster.artemisobis");
            try {
                if (startService(payment) == null) {
                    showPaymentUpgradeDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void showPaymentUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upgrade_required_title).setMessage(R.string.payment_upgrade_required_msg);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                paymentInstaller.startDownload(true);
                dialog.dismiss();
            }
        });

        vipUpgradeDialog = builder.show();
    }

    private void checkVersion() {
        int currentVersion = AppUtils.getVersionCode(this);
        int targetVersion = config.getVersion();
        // A version code of zero on either side means unknown and skips the check. For example, a
        // current 40 against a target 42 shows the tip, while 42 against 42 does not.
        if (currentVersion != 0 && targetVersion != 0 && targetVersion > currentVersion) {
            showUpgradeTip();
        }
    }

    /**
     * Nothing in this class hides the tip again, so once shown it stays for the life of the
     * activity.
     */
    private void showUpgradeTip() {
        View upgradeView = findViewById(R.id.upgrade_tip_wrapper);
        upgradeView.setVisibility(View.VISIBLE);
    }

}
