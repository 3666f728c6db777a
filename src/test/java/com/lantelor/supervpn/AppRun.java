package com.lantelor.supervpn;

import com.vpnmaster.mobinet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the gateways named by -Dsupervpn.gateways, connects,
 * disconnects, and prints what the screen shows at each step. Not one of the tests: run it with
 * mvn -B test -Dtest=AppRun -Dsupervpn.gateways=127.0.0.1:PORT
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    /** The view's text where it shows, else "". */
    private static String shown(Host host, int id) {
        return host.activity.findViewById(id).isShown() ? host.text(id) : "";
    }

    private static void print(Host host, String step) {
        System.out.println("[" + step + "] action: '" + shown(host, R.id.text_action) + "', status: '"
                + shown(host, R.id.text_vpn_status) + "', time left: '" + shown(host, R.id.text_vpn_time)
                + "', notification: " + host.notification(1001));
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        System.out.println("gateways: " + System.getProperty("supervpn.gateways"));
        host.pass(7000);
        System.out.println("[loading] shown after the splash");
        host.toMain();
        print(host, "main screen");
        host.tap();
        host.awaitState(3);
        print(host, "connecting");
        host.pass(20000);
        print(host, "connected");
        host.tap();
        host.awaitState(0);
        print(host, "disconnected");
    }
}
