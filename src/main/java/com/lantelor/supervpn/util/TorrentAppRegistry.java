/*
 * Supplies a fixed list of sixteen torrent-client package names, which VpnServiceTest expects to
 * reach addDisallowedApplication.
 */
package com.lantelor.supervpn.util;

import java.util.Arrays;
import java.util.List;

/**
 * Package names of common Android torrent clients, which are kept out of the tunnel.
 */
public class TorrentAppRegistry {

    public static List<String> getPackages() {
        // Each call builds a new fixed-size list; callers may set elements, but add or remove
        // throws UnsupportedOperationException.
        return Arrays.asList(
                "com.bittorrent.client",
                "com.bittorrent.client.pro",
                "com.utorrent.client",
                "com.utorrent.client.pro",
                "com.delphicoder.flud",
                "com.delphicoder.flud.paid",
                "org.transdroid.lite",
                "org.transdroid.full",
                "com.frostwire.android",
                "idm.internet.download.manager",
                "hu.tagsoft.ttorrent.lite",
                "hu.tagsoft.ttorrent.pro",
                "org.proninyaroslav.libretorrent",
                "com.vuze.android.remote",
                "intelligems.torrdroid",
                "com.mobilityflow.torrent");
    }
}
