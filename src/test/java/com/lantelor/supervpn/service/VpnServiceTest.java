/*
 * Robolectric tests that drive CharonVpnService through the screen against a loopback Gateway.
 * Before each test, setUp makes a fresh gateway and a Host already on the main screen. Tests then
 * set gateway answers, tap or send service commands by their "command" extra, and check screen
 * text, the title of notification 1001, recorded requests and service fields read by reflection.
 * connect() is the shared path to an established session. fail() is the shared path to one error
 * code.
 */
package com.lantelor.supervpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lantelor.supervpn.Gateway;
import com.lantelor.supervpn.Host;
import com.lantelor.supervpn.ShadowVpnBuilder;
import com.lantelor.supervpn.model.VpnProfile;
import com.lantelor.supervpn.util.TorrentAppRegistry;
import com.lantelor.supervpn.view.MainActivity;
import com.vpnmaster.mobinet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private Gateway gateway;
    private Host host;

    @Before
    public void setUp() throws Exception {
        gateway = new Gateway();
        // This points supervpn.gateways at this gateway's port before Host starts the app.
        Gateway.use(gateway);
        host = new Host().toMain();
    }

    @After
    public void tearDown() {
        // Only the shared gateway is stopped here; errorsEndInTheirCodes stops its extra one
        // itself.
        gateway.stop();
    }

    private void connect(long expireSeconds) throws Exception {
        // The answer must be set before the tap; otherwise the gateway answers 404.
        gateway.answer("/m/vpnAcquire.json", Gateway.account("127.0.0.1", expireSeconds).toString());
        host.tap();
        host.awaitState(CharonVpnService.STATE_CONNECTED);
        // After the service reports connected, 20 s of looper time lets the screen move on to
        // showing connected.
        host.pass(20000);
    }

    @Test
    public void connectShowsDisconnectAndTimeLeft() throws Exception {
        ShadowVpnBuilder.disallowed.clear();
        // Location 3 in the default preferences must come back as the "location" field of the
        // acquire request.
        host.activity.getSharedPreferences("com.vpnmaster.mobinet_preferences", 0).edit().putInt("location", 3).commit();
        connect(3600);
        assertEquals("3", gateway.last("/m/vpnAcquire.json").getString("location"));
        assertTrue(new File(host.activity.getFilesDir(), "cert2/127.0.0.1_7").exists());
        assertEquals("Disconnect", host.text(R.id.text_action));
        // An expiry of 3600 s, less the time that has passed, shows as 00:59:SS. The message
        // argument prints the actual text if the match fails.
        assertTrue(host.text(R.id.text_vpn_time), host.text(R.id.text_vpn_time).matches("00:59:[0-9]{2}"));
        assertEquals("VPN connected", host.notification(1001));
        // Every torrent package must have gone through addDisallowedApplication.
        assertTrue(ShadowVpnBuilder.disallowed.containsAll(TorrentAppRegistry.getPackages()));
    }

    @Test
    public void disconnectAndCancel() throws Exception {
        // Disconnected before the screen shows connected: it stays disconnected.
        gateway.answer("/m/vpnAcquire.json", Gateway.account("127.0.0.1", 3600).toString());
        host.tap();
        host.awaitState(CharonVpnService.STATE_CONNECTED);
        // The tap comes right after the service state turns connected, before the 20 s pass that
        // updates the screen.
        host.tap();
        host.awaitState(CharonVpnService.STATE_IDLE);
        host.pass(20000);
        assertEquals("Connect", host.text(R.id.text_action));

        connect(3600);
        host.tap();
        host.awaitState(CharonVpnService.STATE_IDLE);
        assertEquals("Connect", host.text(R.id.text_action));
        assertEquals("VPN disconnected", host.notification(1001));

        // Tapped again while the screen shows connecting: the connect is cancelled.
        host.tap();
        // deliver() hands the start intent to the service once. The loop then runs main-looper
        // tasks one at a time, so it stops at CONNECTING before connected is reached. It sleeps
        // only when the looper is idle, for at most 500 rounds.
        host.deliver();
        for (int i = 0; i < 500 && host.vpnState() != CharonVpnService.STATE_CONNECTING; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // While connecting, the button reads "Cancel".
        assertEquals("Cancel", host.text(R.id.text_action));
        host.tap();
        host.awaitState(CharonVpnService.STATE_IDLE);
        assertEquals("Connect", host.text(R.id.text_action));
    }

    @Test
    public void expiryWarnsThenDisconnects() throws Exception {
        // 905 s is just over 15 minutes; the warning notification is expected right after
        // connecting.
        connect(905);
        assertEquals("VPN time ends soon", host.notification(1001));
        // Passing the whole 905 s of looper time reaches the expiry.
        host.pass(905000);
        host.awaitState(CharonVpnService.STATE_IDLE);
        assertEquals("VPN disconnected", host.notification(1001));
    }

    @Test
    public void connectingAgainKeepsTheNewSessionToItsOwnExpiry() throws Exception {
        connect(905);
        gateway.answer("/m/vpnAcquire.json", Gateway.account("127.0.0.1", 3600).toString());
        // Command 1 reconnects with the new 3600 s answer. After the old 905 s pass, the service
        // itself must still be connected, so the first session's expiry does not end the new one.
        host.command(new Intent().putExtra("command", 1));
        host.awaitState(CharonVpnService.STATE_CONNECTED);
        host.pass(905000);
        assertEquals(CharonVpnService.STATE_CONNECTED, (int) ReflectionHelpers.getField(host.service.get(), "vpnState"));
    }

    @Test
    public void extendGivesNewExpiryOrReportsFailure() throws Exception {
        connect(905);
        // Command 6 asks the gateway to extend, and this answer gives an expiry of 7200 s.
        gateway.answer("/m/extend.json", "{\"status\":0,\"data\":{\"expire\":7200}}");
        host.command(new Intent().putExtra("command", 6));
        host.awaitState(CharonVpnService.STATE_CONNECTED);
        assertEquals("user1", gateway.last("/m/extend.json").getString("username"));
        VpnProfile profile = ReflectionHelpers.getField(host.service.get(), "currentProfile");
        // A new expiry of 7200 s must be at least 7100 s ahead of the wall clock, which leaves 100
        // s of slack.
        assertTrue(profile.getExpireTime() > System.currentTimeMillis() + 7100 * 1000L);
        host.pass(905000);
        assertEquals(CharonVpnService.STATE_CONNECTED, (int) ReflectionHelpers.getField(host.service.get(), "vpnState"));

        // Status -2 with an upgradeUrl must show an alert dialog.
        gateway.answer("/m/extend.json", "{\"status\":-2,\"msg\":\"too old\",\"data\":{\"upgradeUrl\":\"http://u\"}}");
        host.command(new Intent().putExtra("command", 6));
        assertTrue(host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

        // With the answer removed the gateway returns 404, which must end in
        // STATE_EXTENDING_ERROR.
        gateway.answers.remove("/m/extend.json");
        host.command(new Intent().putExtra("command", 6));
        host.awaitState(CharonVpnService.STATE_EXTENDING_ERROR);
    }

    @Test
    public void statusQueryShowsStateAtOnce() throws Exception {
        connect(3600);
        // A second screen built after connecting must show "Disconnect" without any new state
        // change.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(host.await(() -> "Disconnect".equals(((TextView) second.findViewById(R.id.text_action)).getText().toString())));
    }

    private void fail(int error, Object answer) throws Exception {
        gateway.answer("/m/vpnAcquire.json", answer.toString());
        host.tap();
        host.awaitState(CharonVpnService.STATE_ERROR);
        // The answer text is the assertion message, so a failure names the case that failed.
        assertEquals(answer.toString(), error, (int) ReflectionHelpers.getField(host.service.get(), "vpnErrorState"));
    }

    @Test
    public void errorsEndInTheirCodes() throws Exception {
        // Each status maps to one error code: -1, -2, -5 and -6.
        fail(CharonVpnService.ERROR_ACQUIRE_FAILED, "{\"status\":-1}");
        assertEquals("No server available, please try again later", host.text(R.id.text_vpn_status));
        fail(CharonVpnService.ERROR_UPGRADE_REQUIRED, "{\"status\":-2,\"msg\":\"too old\"}");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        fail(CharonVpnService.ERROR_BLOCK, "{\"status\":-5}");
        fail(CharonVpnService.ERROR_APK_DOWNLOAD, "{\"status\":-6,\"data\":{\"apk\":\"a1\"}}");
        assertEquals("a1", ReflectionHelpers.getField(host.service.get(), "apkDownload"));
        // Replacing BEGIN breaks the certificate's PEM header, which must end in peer
        // authentication failure.
        fail(CharonVpnService.ERROR_PEER_AUTH_FAILED, Gateway.account("127.0.0.1", 3600).toString().replace("BEGIN", "BAD"));
        // An empty username must end in a network failure.
        fail(CharonVpnService.ERROR_NETWORK_FAILED, Gateway.account("127.0.0.1", 3600).toString().replace("user1", ""));
        // The .invalid top-level domain never resolves, which must end in a lookup failure.
        fail(CharonVpnService.ERROR_LOOKUP_FAILED, Gateway.account("gateway.invalid", 3600));
        // With establish() returning null, the test expects a generic error and a toast.
        ShadowVpnBuilder.tunAvailable = false;
        fail(CharonVpnService.ERROR_GENERIC_ERROR, Gateway.account("127.0.0.1", 3600));
        assertEquals("The VPN device failed, please restart your phone", ShadowToast.getTextOfLatestToast());

        // The failed gateway is reported and excluded next time; a bad body falls through to the next gateway.
        assertTrue(host.await(() -> gateway.requests.stream().anyMatch(r -> r.startsWith("/m/error.json") && r.contains("\"errorState\":\"11\""))));
        assertEquals("127.0.0.1", gateway.last("/m/error.json").getString("name"));
        ShadowVpnBuilder.tunAvailable = true;
        Gateway bad = new Gateway();
        bad.answer("/m/vpnAcquire.json", "not json");
        // The bad gateway is listed first, and its non-JSON answer must make the app go on to the
        // shared gateway.
        Gateway.use(bad, gateway);
        connect(3600);
        bad.stop();
        // The gateway that failed earlier must be sent as excludeGateway.
        assertEquals("127.0.0.1", gateway.last("/m/vpnAcquire.json").getString("excludeGateway"));
    }
}
