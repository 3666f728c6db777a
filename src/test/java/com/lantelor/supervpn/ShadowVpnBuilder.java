/*
 * A Robolectric shadow of VpnService.Builder for the tests. Address, route and DNS strings are
 * resolved with InetAddress.getByName and passed to the builder's InetAddress overloads.
 * Disallowed packages are only recorded in a static list. establish() returns a read-write
 * descriptor over a temporary file. Both static fields outlive a single test, so tests set or
 * clear them: Host sets tunAvailable to true, and connectShowsDisconnectAndTimeLeft clears
 * disallowed.
 */
package com.lantelor.supervpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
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
    /**
     * When false, establish() returns null; errorsEndInTheirCodes uses this to reach
     * ERROR_GENERIC_ERROR.
     */
    public static boolean tunAvailable = true;
    /**
     * Nothing here clears it, so it keeps piling up across tests.
     */
    public static final List<String> disallowed = new ArrayList<>();

    @RealObject
    private VpnService.Builder real;

    private static InetAddress ip(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (Exception e) {
            // getByName also resolves host names. A failure becomes IllegalArgumentException, the
            // unchecked type the Builder methods use for bad addresses.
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
        // The real method is not called; returning real keeps chained builder calls working.
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        if (!tunAvailable) {
            return null;
        }
        File file = File.createTempFile("tun", null);
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        // The subclass exists only to override detachFd; the wrapped tun descriptor does the rest.
        return new ParcelFileDescriptor(tun) {
            /** Hands the descriptor to native code as Android does: Java no longer closes it. */
            @Override
            public int detachFd() {
                try {
                    FileDescriptor fd = tun.getFileDescriptor();
                    // unregisterCleanup is a private JDK method; once it has run, collecting fd no
                    // longer closes the number.
                    Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
                    unregister.setAccessible(true);
                    unregister.invoke(fd);
                    Field number = FileDescriptor.class.getDeclaredField("fd");
                    number.setAccessible(true);
                    int detached = number.getInt(fd);
                    // Setting the field to -1 leaves the Java object holding no descriptor, so
                    // closing it does not close the number handed out.
                    number.setInt(fd, -1);
                    return detached;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
