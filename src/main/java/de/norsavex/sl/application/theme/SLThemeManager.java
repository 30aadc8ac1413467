package de.norsavex.sl.application.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

import de.norsavex.sl.R;

public class SLThemeManager {

    private static final String PREFS_NAME = "de.norsavex.sl.prefs.theme";
    private static final String PREFS_CURRENT_THEME = PREFS_NAME + ".CURRENT";

    private static SLThemeManager msInstance = null;

    private SLThemeManager() {}

    public static SLThemeManager getInstance() {
        if(msInstance == null) {
            // Created lazily on the first call and reused afterwards.
            msInstance = new SLThemeManager();
        }
        return msInstance;
    }

    /**
     * Get the currently selected theme from shared preferences
     */
    @NonNull
    public SLTheme getCurrentTheme(Context context) {
        // A null context or a missing preference both give 0, which maps to DARK.
        SharedPreferences preferences = context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
        return SLTheme.from(preferences != null ? preferences.getInt(PREFS_CURRENT_THEME, 0) : 0);
    }

    /**
     * Get current theme value (e.g. for save into shared preferences)
     */
    public int getCurrentThemeValue(Context context) {
        return getCurrentTheme(context).getVal();
    }

    /**
     * Save/persist the selected theme
     */
    public void applyTheme(Context context, @Nullable SLTheme theme) {
        SharedPreferences preferences = context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
        if(preferences != null) {
            // A null theme is stored as 0, i.e. DARK. commit writes synchronously, so a read right
            // after sees the new value.
            preferences.edit().putInt(PREFS_CURRENT_THEME, theme != null ? theme.getVal() : 0).commit();
        }
    }

    /**
     * Dynamically set the theme of an activity - call this only before super#onCreate
     * @param context
     * @param theme
     */
    public void loadTheme(Context context, SLTheme theme) {
        if(context != null) {
            if(theme != null) {
                // setTheme affects only what is inflated afterwards; views that already exist keep
                // their old theme.
                context.setTheme(theme.getThemeId());
            }
        }
    }

    /**
     * Dynamically set the saved current theme of an activity - call this only before super#onCreate
     * @param context
     */
    public void loadCurrentTheme(Context context) {
        loadTheme(context, getCurrentTheme(context));
    }

    /**
     * Get the primary color of the given theme.
     * @param context
     * @param theme
     * @return the resolved color
     */
    public static int getColorPrimary(Context context, SLTheme theme) {
        // DARK and a null theme share this default.
        int res = R.color.sl_black_light;
        if(theme != null) {
            switch(theme) {
                case DARK:
                    break;
                case GREY:
                    res = R.color.sl_grey_light;
                    break;
                case GOLD:
                    res = R.color.sl_gold_light;
                    break;
            }
        }
        // Unlike getCurrentTheme, these color getters need a non-null context for
        // ContextCompat.getColor.
        return ContextCompat.getColor(context, res);
    }

    /**
     * Get the accent color of the given theme.
     * The resource ids for grabbing the colors can be found in R.color.sl_theme_<xyz>_accent_primary
     * @param context
     * @param theme
     * @return the resolved color
     */
    public static int getColorAccent(Context context, SLTheme theme) {
        int res = R.color.sl_theme_dark_accent_primary;
        if(theme != null) {
            switch(theme) {
                case DARK:
                    break;
                case GREY:
                    res = R.color.sl_theme_grey_accent_primary;
                    break;
                case GOLD:
                    res = R.color.sl_theme_gold_accent_primary;
                    break;
            }
        }
        return ContextCompat.getColor(context, res);
    }

    /**
     * Get the text color which contrasts with the main color of the given theme.
     * The resource ids for that color can be found in R.color.text_<black/white>
     * @param context
     * @param currentTheme
     * @return the resolved color
     */
    public static int getTextColorContrast(Context context, SLTheme currentTheme) {
        // GOLD keeps the same white as the default; only GREY switches to black.
        int res = R.color.text_white;
        if(currentTheme != null) {
            switch(currentTheme) {
                case DARK:
                    break;
                case GREY:
                    res = R.color.text_black;
                    break;
                case GOLD:
                    res = R.color.text_white;
                    break;
            }
        }
        return ContextCompat.getColor(context, res);
    }

    /**
     * Get a color according to the current theme's property
     * @param context
     * @param attr
     * @return the resolved color, or 0 without a context
     */
    public static int getThemedColorByAttr(Context context, int attr) {
        int color;
        if(context != null) {
            Resources.Theme theme = context.getTheme();
            TypedValue value = new TypedValue();
            // The boolean result is ignored. An attribute missing from the theme leaves data at
            // the new TypedValue's 0, the same as the null-context result.
            theme.resolveAttribute(attr, value, true);
            color = value.data;
        }else {
            color = 0;
        }
        return color;
    }
}
