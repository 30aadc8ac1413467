package de.norrebex.slmapi.api_utils;

import org.json.JSONObject;

/**
 * Reads values from server JSON without throwing on a missing key.
 */
public class JSONUtils {

    /**
     * Returns "" for a missing key, "null" for a JSON null, and the JSON text of a nested object
     * or array, so callers can parse it again. A null object throws, as the getters do.
     */
    public static String getStringSave(JSONObject json, String key) {
        return json.optString(key, "");
    }

    /**
     * Returns false for a missing key or a value that is no boolean.
     */
    public static boolean getBooleanSave(JSONObject json, String key) {
        return json.optBoolean(key, false);
    }

    /**
     * Returns def for a missing key or a value that is no number.
     */
    public static int getIntSave(JSONObject json, String key, int def) {
        return json.optInt(key, def);
    }
}
