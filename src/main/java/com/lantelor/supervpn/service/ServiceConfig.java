/*
 * Stores VPN gateway settings in a separate "_service_preferences" file: a gateway list saved as
 * one "##"-joined string, plus a single preferred gateway and a single excluded gateway.
 * getVpnGateways merges a built-in address list with the stored list, and setVpnGateways replaces
 * only the stored part. strToList and listToStr convert between the string and list forms.
 */
package com.lantelor.supervpn.service;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class ServiceConfig {
    private static final String KEY_VPN_GATEWAYS = "vpn_gateways";
    private static final String KEY_PREFER_GATEWAY = "prefer_gateway";
    private static final String KEY_EXCLUDE_GATEWAY = "exclude_gateway";
    private static volatile ServiceConfig config;
    private SharedPreferences pref;
    private Context context;

    /**
     * The first caller's Context is kept; any Context passed on later calls is ignored.
     */
    public static ServiceConfig get(Context context) {
        if (config == null) {
            synchronized (ServiceConfig.class) {
                if (config == null) {
                    config = new ServiceConfig(context);
                }
            }
        }

        return config;
    }

    public ServiceConfig(Context context) {
        this.context = context;
        String name = getDefaultSharedPreferencesName(context);
        pref = context.getSharedPreferences(name, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_service_preferences";
    }

    public List getVpnGateways() {
        // The system property supervpn.gateways, when set, replaces the built-in addresses.
        List list = strToList(System.getProperty("supervpn.gateways",
                "203.0.113.1##203.0.113.2##203.0.113.3##203.0.113.4##203.0.113.5##203.0.113.6##203.0.113.7"));
        // Built-in entries come first in their given order, then stored entries not already
        // present: built-in [A, B] with stored "B##C" yields [A, B, C].
        List gatewayList = strToList(pref.getString(KEY_VPN_GATEWAYS, ""));
        for (Object gw : gatewayList) {
            if (!list.contains(gw)) {
                list.add(gw);
            }
        }
        return list;
    }

    /**
     * Overwrites the whole stored list; built-in entries are never removed, because getVpnGateways
     * adds them again on every read.
     */
    public void setVpnGateways(List list) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_VPN_GATEWAYS, listToStr(list));
        editor.commit();
    }

    /**
     * Empty string when never set; VpnApi sends this value as the preferGateway parameter.
     */
    public String getPreferGateway() {
        return pref.getString(KEY_PREFER_GATEWAY, "");
    }

    public void setPreferGateway(String server) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PREFER_GATEWAY, server);
        editor.commit();
    }

    public String getExcludeGateway() {
        return pref.getString(KEY_EXCLUDE_GATEWAY, "");
    }

    public void setExcludeGateway(String server) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EXCLUDE_GATEWAY, server);
        editor.commit();
    }

    /**
     * Splits on "##" and drops empty pieces, so null, "" and "a####b" give [], [] and [a, b]; an
     * entry that itself contains "##" would come back as two entries.
     */
    private static List strToList(String str) {
        List list = new ArrayList();
        if (str != null) {
            String[] array = str.split("##");
            if (array != null) {
                for (String s : array) {
                    if (s.length() > 0) {
                        list.add(s);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Joins each element's string form with "##": [x, y] gives "x##y", and a null or empty list
     * gives "", which strToList reads back as an empty list.
     */
    private static String listToStr(List list) {
        StringBuilder str = new StringBuilder();
        if (list != null) {
            for (Object s : list) {
                if (str.length() > 0) {
                    str.append("##");
                }
                str.append(s);
            }
        }
        return str.toString();
    }

}
