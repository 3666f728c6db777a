package com.lantelor.supervpn.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class AppUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The telephony device id where the device gives it, else the ANDROID_ID. */
    public static String getDeviceToken(Context context, TelephonyManager tm) {
        String id = null;
        try {
            id = tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id == null || id.length() == 0) {
            id = getDeviceId(context);
        }
        return id;
    }

    /** The SIM operator code, "" when none. */
    public static String getOperator(TelephonyManager tm) {
        String operator = tm.getSimOperator();
        return operator == null ? "" : operator;
    }

    /** The package's version code, 0 on failure. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
