package com.lantelor.supervpn.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /** null when the key is missing or not an object. */
    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json.optJSONObject(key);
    }

    /** null when the key is missing or not an array. */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        return json.optJSONArray(key);
    }

    /** "" for a missing key or a null object. */
    public static String getStringSafe(JSONObject json, String key) {
        if (json == null) {
            return "";
        }
        return json.optString(key, "");
    }

    public static int getIntOrDefault(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    /** false when missing. */
    public static boolean getBoolean(JSONObject json, String key) {
        return json.optBoolean(key, false);
    }

    /** Throws JSONException when missing. */
    public static String getString(JSONObject json, String key) throws JSONException {
        return json.getString(key);
    }

    /** Throws JSONException when missing. */
    public static long getLong(JSONObject json, String key) throws JSONException {
        return json.getLong(key);
    }
}
