/*
 * Defines the three app themes, each with an int value that is stored in preferences and mapped
 * back with from(int), and gives each one its style resource and a readable name.
 */
package de.norsavex.sl.application.theme;

import de.norsavex.sl.R;

public enum SLTheme {
    DARK(0),
    GREY(1),
    GOLD(2);

    int val;

    SLTheme(int theme) {
        this.val = theme;
    }

    public int getVal() {
        return val;
    }

    public int getThemeId() {
        switch (this) {
            case DARK:
                return R.style.AppThemeDark;
            case GREY:
                return R.style.AppThemeGrey;
            case GOLD:
                return R.style.AppThemeGold;
        }
        return R.style.AppThemeDark;
    }

    public static SLTheme from(int theme) {
        // Unknown values, such as 5 or -1, fall back to DARK, so any stored number still loads a
        // theme.
        switch (theme) {
            case 0:
                return DARK;
            case 1:
                return GREY;
            case 2:
                return GOLD;
        }
        return DARK;
    }

    @Override
    public String toString() {
        switch (this.val) {
            case 0:
                return "THEME-DARK";
            case 1:
                return "THEME-GREY";
            case 2:
                return "THEME-GOLD";
        }
        return super.toString();
    }
}
