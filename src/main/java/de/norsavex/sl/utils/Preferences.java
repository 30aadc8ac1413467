/*
 * Thin wrappers over the app's default SharedPreferences. Writes use commit(), which blocks until
 * the data is saved. Reads fall back to fixed defaults: an empty string, an empty set, 0 and
 * false. The class also holds a few keys and the image-row range, and setShowRomanNumerals mirrors
 * its flag into the database layer so both agree.
 */
package de.norsavex.sl.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import de.norrebex.slmapi.SLMDB;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    public static final String imageRowsKey = "image.peaces";

    public static final String SHOW_ROMAN_NUMERALS = "de.norsavex.sl.roman_nummerals";
    public static final String SAVE_IMAGES = "de.norsavex.sl.save_images";

    /**
     * Bounds for the image row count, 2 to 7; this class does not clamp stored values to them.
     */
    public static final int IMAGE_ROW_MAX = 7;
    public static final int IMAGE_ROW_MIN = 2;

    public static void setStringPreference(String key, String value, Context context){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, value).commit();
    }

    public static String getStringPreference(String key, Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static void setStringListPreference(String key, Set<String> value, Context context){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet(key, value).commit();
    }

    public static Set<String> getStringListPreference(String key, Context context){
        // A missing key returns a new empty HashSet rather than null.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, new HashSet<String>());
    }

    public static void setIntPreference(String key, int value, Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static int getIntPreference(String key, Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    /**
     * Same as the two-argument form, but with a caller-chosen default when the key is absent.
     */
    public static int getIntPreference(String key, int defaul, Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaul);
    }

    public static void setBooleanPreference(String key, boolean value, Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBooleanPreference(String key, boolean def, Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    public static boolean getBooleanPreference(String key, Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Removes every key in the default preferences file, not only the keys defined here.
     */
    public static void clearPreferences(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    public static void setShowRomanNumerals(boolean show, Context context) {
        // The preference is written first, then SLMDB receives the same value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Preferences.SHOW_ROMAN_NUMERALS, show).commit();
        SLMDB.getInstance().setShowRomanNumerals(show);
    }
}
