/*
 * Drives MainActivity through the Host helper and checks the screen's side jobs: location choice,
 * buying, upgrade tips, the payment tool download, promotions, sharing, feedback, debug reports,
 * battery settings, error texts and ads. Most tests fake the service's updates with broadcast(),
 * using intents built by misc() or error(), then read the dialog, started activity, toast or view
 * visibility that follows. Network answers come from Gateway instances registered with Gateway.use
 * and stopped at the end of the tests that start them. dialog() and press() act on the most
 * recently shown alert dialog, so each check depends on the order dialogs open.
 */
package com.lantelor.supervpn.view;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.lantelor.supervpn.Gateway;
import com.lantelor.supervpn.Host;
import com.lantelor.supervpn.model.VpnProfile;
import com.lantelor.supervpn.service.Config;
import com.vpnmaster.mobinet.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Host host;

    /**
     * Every faked update goes out with the action named by R.string.action_name; idling the main
     * looper afterwards delivers it before the test looks at the screen.
     */
    private void broadcast(Intent intent) {
        host.activity.sendBroadcast(intent.setAction(app.getString(R.string.action_name)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a type 2 update carrying a misc_action code and a profile, which may be null.
     */
    private static Intent misc(int action, VpnProfile profile) {
        return new Intent().putExtra("type", 2).putExtra("misc_action", action).putExtra("profile", profile);
    }

    /**
     * Builds a type 1 update with state 6 and the given error code; the profile may be null.
     */
    private static Intent error(int code, VpnProfile profile) {
        return new Intent().putExtra("type", 1).putExtra("state", 6).putExtra("error", code).putExtra("profile", profile);
    }

    /**
     * Pops the next activity the screen started, or null when none is left, which the feedback
     * test uses to show only one email was sent.
     */
    private Intent started() {
        return shadowOf(host.activity).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so work the button's handler posts to the main looper has run before
     * the next assertion.
     */
    private static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        shadowOf(host.activity).clickMenuItem(id);
    }

    private int shown(int id) {
        return host.activity.findViewById(id).getVisibility();
    }

    /**
     * FileWriter without append replaces charon.log, so each call leaves exactly the given text
     * for the screen to read.
     */
    private void writeLog(String text) throws Exception {
        try (FileWriter log = new FileWriter(new File(app.getFilesDir(), "charon.log"))) {
            log.write(text);
        }
    }

    @Test
    public void locationGoesWithTheNextConnect() {
        host = new Host().toMain();
        // The location dialog lists seven choices; item 4 must reach the connect command started
        // by the next tap.
        menu(R.id.action_location);
        assertEquals(7, shadowOf(dialog()).getItems().length);
        shadowOf(dialog()).clickOnItem(4);
        host.tap();
        Intent command;
        // Drains earlier started services until the one whose command extra is 1; services without
        // the extra read as 0 and are skipped.
        do {
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (command.getIntExtra("command", 0) != 1);
        assertEquals(4, command.getIntExtra("location", -1));
    }

    @Test
    public void buyOpensThePaymentAppOrOffersIt() {
        host = new Host().toMain();
        host.activity.findViewById(R.id.btn_buy).performClick();
        // The buy button starts the payment tool for result with request code 201; an OK result
        // then shows the buy_hint toast.
        ShadowActivity.IntentForResult pay = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(201, pay.requestCode);
        assertEquals("com.vpnmaster.artemisobis", pay.intent.getAction());
        shadowOf(host.activity).receiveResult(pay.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.buy_hint), ShadowToast.getTextOfLatestToast());

        // While unresolvable activities fail, the buy menu item cannot open the tool and shows a
        // dialog instead; checking is turned off again so the dialog's store link can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.action_buy);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        press(BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.vpnmaster.artemisobis", started().getDataString());

        VpnProfile vip = new VpnProfile();
        vip.setAccountType(2);
        // A queried state update with account type 2 must turn the status text into VIP and hide
        // the VIP offer.
        broadcast(new Intent().putExtra("type", 1).putExtra("state", 3).putExtra("profile", vip).putExtra("isQuery", true));
        assertEquals("VIP", host.text(R.id.text_vpn_status));
        assertEquals(View.GONE, shown(R.id.vip_wrapper));
    }

    @Test
    public void upgradeTipAndDialogOpenTheirUrls() {
        // Starting with a stored version of 5 shows the upgrade tip, whose button opens the store
        // page of the app's own package.
        host = new Host(config -> config.setVersion(5));
        assertEquals(View.VISIBLE, shown(R.id.upgrade_tip_wrapper));
        host.activity.findViewById(R.id.upgrade_tip_btn).performClick();
        assertEquals("market://details?id=com.vpnmaster.mobinet", started().getDataString());

        // Only senders that hold the app's own signature permission reach the screen's receiver.
        assertTrue(shadowOf(host.activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> "com.vpnmaster.mobinet.permission.VPN_STATE".equals(r.broadcastPermission)));
        // A misc code 1 update shows its msg in a dialog and the positive button opens its
        // upgradeUrl.
        broadcast(misc(1, null).putExtra("msg", "Please upgrade").putExtra("upgradeUrl", "http://up"));
        assertEquals("Please upgrade", shadowOf(dialog()).getMessage());
        press(BUTTON_POSITIVE);
        assertEquals("http://up", started().getDataString());
    }

    @Test
    public void missingPaymentServiceDownloadsAndInstallsTheTool() throws Exception {
        Gateway gateway = new Gateway();
        // The gateway serves the body "APK" for the tool's download path.
        gateway.answer("/apk/payment_ss.apk", "APK");
        Gateway.use(gateway);
        host = new Host().toMain();
        VpnProfile profile = new VpnProfile();
        profile.setPaymentService("com.pay.START");
        // Misc code 102 stores the profile's payment service in Config and asks to install the
        // missing tool.
        broadcast(misc(102, profile));
        assertEquals("com.pay.START", Config.get(app).getPaymentServicePath());
        assertEquals(app.getString(R.string.payment_upgrade_required_msg), shadowOf(dialog()).getMessage());

        press(BUTTON_POSITIVE);
        // The download runs off the main thread, so the test polls until the installer is started,
        // with request code 202 and a file holding the served bytes.
        assertTrue(host.await(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult install = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(202, install.requestCode);
        assertEquals("APK", new String(Files.readAllBytes(new File(install.intent.getData().getPath()).toPath())));
        gateway.stop();

        PackageInfo tool = new PackageInfo();
        tool.packageName = "com.vpnmaster.artemisobis";
        shadowOf(app.getPackageManager()).installPackage(tool);
        // Once the tool package is installed and the installer returns OK, the stored payment
        // service value is started as a service action within 10 s.
        shadowOf(host.activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        host.pass(10000);
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"com.pay.START".equals(service.getAction()));
    }

    @Test
    public void promotionIsKeptNotifiedAndShownUnderAnError() {
        host = new Host().toMain();
        VpnProfile profile = new VpnProfile();
        profile.setVersion(5);
        profile.setPromoteUrl("http://promo");
        profile.setPromoteTitle("Promo");
        profile.setPrUrl("http://pr");
        profile.setPrTitle("PR title");
        profile.setPrMsg("PR body");
        // Misc code 2 copies the profile's version into Config, keeps the Amazon flag off and
        // shows the upgrade tip.
        broadcast(misc(2, profile));
        assertEquals(5, Config.get(app).getVersion());
        assertFalse(Config.get(app).isAmazonEnable());
        assertEquals(View.VISIBLE, shown(R.id.upgrade_tip_wrapper));

        // After 180000 ms, three minutes, notification 2001 carries the PR title; its content
        // intent opens NotifyActivity, which starts the PR url and finishes.
        host.pass(180000);
        Notification pr = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2001);
        assertEquals("PR title", pr.extras.getString(Notification.EXTRA_TITLE));
        NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class, shadowOf(pr.contentIntent).getSavedIntent()).setup().get();
        assertEquals("http://pr", shadowOf(notify).getNextStartedActivity().getDataString());
        assertTrue(notify.isFinishing());

        // An error update then shows the kept promote title under the status, and tapping it opens
        // the promote url.
        broadcast(error(6, null));
        assertEquals("Promo", host.text(R.id.promote_txt));
        host.activity.findViewById(R.id.promote_txt).performClick();
        assertEquals("http://promo", started().getDataString());
    }

    @Test
    public void shareFromThePromptAndTheMenuUntilRated() {
        // A run count of 3 at launch opens the share prompt; its positive button starts a chooser
        // around the share text and marks the app rated.
        host = new Host(config -> config.setRunCount(3));
        assertEquals(app.getString(R.string.share_to_friend), shadowOf(dialog()).getTitle());
        press(BUTTON_POSITIVE);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Config.get(app).isRated());

        Config.get(app).setRunCount(7);
        // Reset so dialog() is null unless the new launch shows a prompt; once rated, a run count
        // of 7 shows none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialog());
        // menu() still acts on the first activity, whose share item opens the prompt regardless of
        // the rating.
        menu(R.id.action_share);
        assertEquals(app.getString(R.string.share_to_friend), shadowOf(dialog()).getTitle());
    }

    @Test
    public void feedbackOpensEmailOnlyForTheRightSum() {
        host = new Host().toMain();
        for (boolean right : new boolean[]{false, true}) {
            menu(R.id.action_feedback);
            // The dialog message holds a sum such as "3 + 4 = ?", so the expected button text here
            // would be "7".
            Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+) = \\?").matcher(shadowOf(dialog()).getMessage());
            assertTrue(sum.find());
            String answer = String.valueOf(Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2)));
            AlertDialog feedback = dialog();
            for (int which : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
                // On the first pass right is false and the first button whose text is not the sum
                // is pressed; on the second pass the matching one is.
                if (feedback.getButton(which).getText().toString().equals(answer) == right) {
                    press(which);
                    break;
                }
            }
            assertFalse(feedback.isShowing());
        }
        // Only the correct answer starts an email, so exactly one activity was started across both
        // passes.
        Intent email = started();
        assertNull(started());
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT)
                .matches("User:.* From:.* Android:.* Version:1.0 Country:.* Carrier:.*\n"));
    }

    @Test
    public void debugReportPostsTheLogToTheFirstGateway() throws Exception {
        Gateway gateway = new Gateway();
        Gateway gateway2 = new Gateway();
        // Reports must reach only the first registered gateway; the second must stay untouched.
        Gateway.use(gateway, gateway2);
        host = new Host().toMain();
        // The debug menu item is hidden, yet the shadow can still click it directly.
        assertFalse(shadowOf(host.activity).getOptionsMenu().findItem(R.id.action_send_debug).isVisible());
        writeLog("charon: started\nkeep alive\n");
        menu(R.id.action_send_debug);
        VpnProfile debugFlag = new VpnProfile();
        debugFlag.setDebug(true);
        debugFlag.setUsername("user9");
        // A debug-flagged error 12 sends a second report; the plain error 6 update after it must
        // send nothing, which the count of 2 checks.
        broadcast(error(12, debugFlag));
        broadcast(error(6, new VpnProfile()));
        assertTrue(host.await(() -> gateway.requests.size() >= 2));
        // Waiting 3.5 s more shows no third report arrives late.
        Thread.sleep(3500);
        assertEquals(2, gateway.requests.size());
        assertEquals(0, gateway2.requests.size());
        // Each recorded request is the path, a space and the body, so the prefix is cut before
        // parsing; last() gives the latest report to that path.
        JSONObject menuReport = new JSONObject(gateway.requests.get(0).substring("/m/error.json ".length()));
        JSONObject errorReport = gateway.last("/m/error.json");
        // The two reports can arrive in either order, so they are swapped when the first is the
        // debug-flagged one.
        if (menuReport.getString("username").equals("user9")) {
            JSONObject swap = menuReport;
            menuReport = errorReport;
            errorReport = swap;
        }
        assertEquals("debug", menuReport.getString("username"));
        assertEquals("11", menuReport.getString("error"));
        // The menu report carries code 11, the user name "debug" and only the log's first line;
        // "keep alive" is left out.
        assertEquals("charon: started\n", menuReport.getString("info"));
        assertEquals("user9", errorReport.getString("username"));
        assertEquals("12", errorReport.getString("error"));
        gateway.stop();
        gateway2.stop();
    }

    @Test
    public void samsungAsksToIgnoreBatteryOptimisation() {
        // With the manufacturer set to samsung, entering the main screen asks for the battery
        // setting and the positive button opens the ignore-optimisation settings.
        ShadowBuild.setManufacturer("samsung");
        host = new Host().toMain();
        assertEquals(app.getString(R.string.battery_optimization_title), shadowOf(dialog()).getTitle());
        press(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
    }

    @Test
    public void errorCodesSetTheirStatusText() throws Exception {
        host = new Host().toMain();
        // Pairs each error code with the status text it must show.
        int[][] texts = {{1, R.string.vpn_auth_fail}, {3, R.string.vpn_network_fail}, {6, R.string.vpn_acquire_fail},
                {7, R.string.upgrade_required_msg}, {11, R.string.vpn_unknown_error}, {12, R.string.vpn_cert}};
        for (int[] text : texts) {
            broadcast(error(text[0], null));
            assertEquals(app.getString(text[1]), host.text(R.id.text_vpn_status));
        }
        // None of these codes toasts; only code 11 with the TUN build failure in charon.log shows
        // the error_reset toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        writeLog("charon: failed to build TUN device\n");
        broadcast(error(11, null));
        assertEquals(app.getString(R.string.error_reset), ShadowToast.getTextOfLatestToast());
    }

    private static boolean adShown(String unit) {
        // Scans every dialog shown so far for one still showing whose content's first child is a
        // TextView reading "Ad " plus the unit; false when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View ad = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            if (dialog.isShowing() && ad instanceof TextView && ((TextView) ad).getText().toString().equals("Ad " + unit)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void adsFillTheSlotsAndShowInterstitials() {
        host = new Host();
        // Seven seconds after launch the open interstitial shows, native_init stays empty and
        // native_init2 and native_wrapper each hold an AdView.
        host.pass(7000);
        assertTrue(adShown("mopub-interstitial-open"));
        assertEquals(0, ((ViewGroup) host.activity.findViewById(R.id.native_init)).getChildCount());
        assertTrue(((ViewGroup) host.activity.findViewById(R.id.native_init2)).getChildAt(0) instanceof AdView);
        assertTrue(((ViewGroup) host.activity.findViewById(R.id.native_wrapper)).getChildAt(0) instanceof AdView);
        // Tapping connect on the main screen shows the connect interstitial within one second.
        host.toMain().tap();
        host.pass(1000);
        assertTrue(adShown("mopub-interstitial-connect"));

        // With the SIM country set to "ae", a new launch uses the admob unit for the open
        // interstitial.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ae");
        new Host().pass(7000);
        assertTrue(adShown("admob-interstitial-open"));

        ShadowDialog.reset();
        // For a VIP, 20 s pass without any dialog and the native slot stays empty; the dialog
        // reset keeps earlier interstitials out of the check.
        host = new Host(config -> config.setVip(true));
        host.pass(20000);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(0, ((ViewGroup) host.activity.findViewById(R.id.native_wrapper)).getChildCount());
    }
}
