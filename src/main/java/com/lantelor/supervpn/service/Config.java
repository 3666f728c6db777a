/*
 * Persists app-level settings as typed values in a SharedPreferences file named after the package
 * with a "_preferences" suffix, one getter and setter per key. Callers normally share the instance
 * from get, while getFresh builds a separate one per call; every instance opens the same file, so
 * all see the same values. Each getter supplies a default when its key is absent, and each setter
 * writes one key and commits synchronously, except setPrUrl, which uses apply. Location values are
 * indices 0 to 6, matching positions in the name array built from string resources.
 */
package com.lantelor.supervpn.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.vpnmaster.mobinet.R;

import java.util.ArrayList;
import java.util.List;

public class Config {
    private static final String KEY_RATED = "rated_share_3";

    private static final String KEY_VERSION = "version";
    private static final String KEY_IS_VIP = "is_vip";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_AMAZON = "amazon_enable";
    private static final String KEY_SERVICE_PATH = "service_path";
    private static final String KEY_RUN_COUNT = "run_count";
    private static final String KEY_NOTIFY_ID = "notifyId";
    private static final String KEY_NOTIFY_URL = "notifyUrl";
    private static final String KEY_PROMOTE_URL = "KEY_PROMOTE_URL";
    private static final String KEY_PROMOTE_TITLE = "KEY_PROMOTE_TITLE";
    private static final String KEY_PR_URL = "KEY_prUrl";
    /**
     * Shared instance created lazily by get; getFresh never stores into it.
     */
    private static Config config;
    private SharedPreferences pref;
    /**
     * Kept for the resource lookups in getLocationNames.
     */
    private Context context;

    /**
     * Creates the instance on the first call under the class lock; the Context passed on later
     * calls is ignored, so the first caller's Context is the one used for resources.
     */
    public static Config get(Context context) {
        if (config == null) {
            synchronized (Config.class) {
                if (config == null) {

                    config = new Config(context);
                }
            }
        }

        return config;
    }
    
    /**
     * Each call opens its own handle on the same preference file the shared instance uses, so
     * values written through either are read through both.
     */
    public static Config getFresh(Context context) {
        return new Config(context);
    }

    public Config(Context context) {
        this.context = context;
        String name = getDefaultSharedPreferencesName(context);
        // The name equals the file Android uses for the package's default preferences, so these
        // keys live alongside any settings stored there.
        pref = context.getSharedPreferences(name, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    public void setRated() {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_RATED, true);
        // commit writes to disk before returning; its boolean result is not checked here or in the
        // other setters.
        editor.commit();
    }

    public boolean isRated() {
        return pref.getBoolean(KEY_RATED, false);
    }

    public int getRunCount() {
        return pref.getInt(KEY_RUN_COUNT, 0);
    }

    public void setRunCount(int count) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_RUN_COUNT, count);
        editor.commit();
    }

    public int getNotifyId() {
        return pref.getInt(KEY_NOTIFY_ID, 0);
    }

    public void setNotifyId(int id) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_NOTIFY_ID, id);
        editor.commit();
    }

    public String getNotifyUrl() {
        return pref.getString(KEY_NOTIFY_URL, "");
    }

    public void setNotifyUrl(String url) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_NOTIFY_URL, url);
        editor.commit();
    }

    /**
     * Out-of-range stored values fall back to 0: a stored 9 or -1 reads as 0, while 3 is returned
     * unchanged, so the result is always a valid index into getLocationNames.
     */
    public int getLocation() {
        int location = pref.getInt(KEY_LOCATION, 0);
        if (location < 0 || location > 6) {
            location = 0;
        }

        return location;
    }

    public void setLocation(int location) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_LOCATION, location);
        editor.commit();
    }

    /**
     * These indices line up position by position with the array from getLocationNames.
     */
    public int[] getLocationList() {
        return new int[] { 0, 1, 2, 3, 4, 5, 6 };
    }

    /**
     * Builds a new array from resources on every call; positions 5 and 6 are the resources whose
     * names carry a vip suffix.
     */
    public String[] getLocationNames() {
        Resources res = context.getResources();

        String[] list = { res.getString(R.string.location_global),
                res.getString(R.string.location_fr), res.getString(R.string.location_ca), res.getString(R.string.location_us),
                res.getString(R.string.location_de), res.getString(R.string.location_jp_vip), res.getString(R.string.location_uk_vip) };
        return list;
    }

    /**
     * Uses the same 0 to 6 range as getLocation: 7 returns "unknown" without touching resources,
     * while 1 returns the second entry of getLocationNames.
     */
    public String getLocationName(int location) {
        if (location < 0 || location > 6) {
            return "unknown";
        }

        return getLocationNames()[location];
    }

    public boolean isVip() {
        return pref.getBoolean(KEY_IS_VIP, false);
    }

    public void setVip(boolean isVip) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_IS_VIP, isVip);
        editor.commit();
    }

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

    public void setVersion(int version) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_VERSION, version);
        editor.commit();
    }

    public int getVersion() {
        return pref.getInt(KEY_VERSION, 0);
    }

    public void setAmazonEnable(boolean enable) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_AMAZON, enable);
        editor.commit();
    }

    /**
     * Defaults to true when never written, unlike the other boolean keys here, which default to
     * false.
     */
    public boolean isAmazonEnable() {
        return pref.getBoolean(KEY_AMAZON, true);
    }

    public String getPaymentServicePath() {
        return pref.getString(KEY_SERVICE_PATH, "");
    }

    public void setPaymentServicePath(String path) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_SERVICE_PATH, path);
        editor.commit();
    }

    public String getPromoteUrl() {
        return pref.getString(KEY_PROMOTE_URL, "");
    }

    public void setPromoteUrl(String url) {
        // Null is stored as an empty string, so getPromoteUrl returns "" rather than null
        // afterwards.
        if (url == null) {
            url = "";
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PROMOTE_URL, url);
        editor.commit();
    }

    public String getPromoteTitle() {
        return pref.getString(KEY_PROMOTE_TITLE, "");
    }

    public void setPromoteTitle(String title) {
        // Same null-to-empty rule as setPromoteUrl.
        if (title == null) {
            title = "";
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PROMOTE_TITLE, title);
        editor.commit();
    }

    public void setPrUrl(String url) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PR_URL, url);
        // apply updates the in-memory value at once and queues the disk write, unlike the commit
        // used by every other setter in this class.
        editor.apply();
    }
    public String getPrUrl() {
        return pref.getString(KEY_PR_URL, "");
    }


}
