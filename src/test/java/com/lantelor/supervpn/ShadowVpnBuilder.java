package com.lantelor.supervpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of VpnService.Builder: the String overloads go to the InetAddress ones (the JDK
 * lacks InetAddress.parseNumericAddress), and establish() gives a descriptor standing for the TUN
 * device this host lacks, or null when tunAvailable is off.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static boolean tunAvailable = true;
    public static final List<String> disallowed = new ArrayList<>();

    @RealObject
    private VpnService.Builder real;

    private static InetAddress ip(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(ip(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(ip(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(ip(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (!tunAvailable) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
