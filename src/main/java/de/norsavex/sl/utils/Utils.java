package de.norsavex.sl.utils;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.User;
import de.norsavex.sl.R;
import de.norsavex.sl.application.SLApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Utils {

    /**
     * Country calling codes of two digits. 1 and 7 have one digit, every other code has three, so
     * these decide where the code of an international number ends.
     */
    private static final Set<String> TWO_DIGIT_COUNTRY_CODES = new HashSet<>(Arrays.asList(
            "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46",
            "47", "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63",
            "64", "65", "66", "81", "82", "84", "86", "90", "91", "92", "93", "94", "95", "98"));

    /**
     * Italy dials the leading 0 after its code, so it is no trunk prefix there.
     */
    private static final String COUNTRY_CODE_KEEPING_LEADING_ZERO = "39";

    /**
     * Gives "+<country code> <number>", e.g. "+49 1701234567" for "+49 (0)170 123-4567",
     * "0049 170 1234567" or, for a user whose own number is German, "0170 1234567". One trunk 0
     * after the code is dropped. Returns null for null; text that can't be read as a number comes
     * back trimmed and unchanged, and isPhoneNumberValid rejects it.
     */
    public static String getFormattedPhoneNumberInternational(String number) {
        if (number == null) return null;
        String trimmed = number.trim();
        if (!trimmed.matches("[0-9+ ()./-]*")) return trimmed;
        String compact = trimmed.replaceAll("[ ()./-]", "");

        String international;
        if (compact.startsWith("+")) {
            international = compact.substring(1);
        } else if (compact.startsWith("00")) {
            international = compact.substring(2);
        } else {
            // A national number is read in the country of the user's own number.
            String ownCountryCode = getOwnCountryCode();
            if (compact.isEmpty() || ownCountryCode == null) return compact;
            international = ownCountryCode + stripTrunkPrefix(ownCountryCode, compact);
        }

        if (international.isEmpty() || !international.matches("[1-9][0-9]*")) return compact;
        String countryCode = getCountryCode(international);
        return "+" + countryCode + " " + stripTrunkPrefix(countryCode, international.substring(countryCode.length()));
    }

    /**
     * True for a number that formats to a country code and 4 to 14 further digits, at most 15 in
     * all (E.164).
     */
    public static boolean isPhoneNumberValid(String number) {
        String formatted = getFormattedPhoneNumberInternational(number);
        if (formatted == null || !formatted.matches("\\+[0-9]{1,3} [0-9]{4,14}")) return false;
        return formatted.length() - 2 <= 15;
    }

    /**
     * The SIM's own number as the network gives it, or null when it is unknown or the app may not
     * read it.
     */
    public static String getOwnPhoneNumber(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager.getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows a spinner that the user can't dismiss; the caller dismisses it.
     */
    public static ProgressDialog showLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * The app's versionName, or null when it can't be read.
     */
    public static String getAppVersionNameString() {
        try {
            Context context = SLApplication.getAppContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Other apps paste the shown text (item 0). The clip's type "slclip/text" tells the app's own
     * CustomEditText to paste the original (item 1) instead.
     */
    public static void copySLTextToClipboard(Context context, String shownText, String originalText) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = new ClipData(context.getString(R.string.app_name),
                new String[]{AppConstants.SL_CLIP_BOARD_DATA, ClipDescription.MIMETYPE_TEXT_PLAIN},
                new ClipData.Item(shownText));
        clip.addItem(new ClipData.Item(originalText));
        clipboard.setPrimaryClip(clip);
    }

    /**
     * @param international digits starting with the country code
     */
    private static String getCountryCode(String international) {
        int length;
        if (international.startsWith("1") || international.startsWith("7")) {
            length = 1;
        } else if (international.length() >= 2 && TWO_DIGIT_COUNTRY_CODES.contains(international.substring(0, 2))) {
            length = 2;
        } else {
            length = 3;
        }
        return international.substring(0, Math.min(length, international.length()));
    }

    private static String stripTrunkPrefix(String countryCode, String nationalNumber) {
        if (nationalNumber.startsWith("0") && !COUNTRY_CODE_KEEPING_LEADING_ZERO.equals(countryCode)) {
            return nationalNumber.substring(1);
        }
        return nationalNumber;
    }

    /**
     * From the logged-in user's number, else the number last used to log in or register, else
     * the SIM's number; null when none of them is international.
     */
    private static String getOwnCountryCode() {
        Context context;
        try {
            context = SLApplication.getAppContext();
        } catch (Exception e) {
            return null;
        }
        User user = UserCache.getCurrentUser(context);
        String[] ownNumbers = {
                user != null ? user.getPhone_number() : null,
                Preferences.getStringPreference(AppConstants.PREFS_KEY_PHONE, context),
                getOwnPhoneNumber(context)};
        for (String ownNumber : ownNumbers) {
            if (ownNumber == null) continue;
            String compact = ownNumber.replaceAll("[^0-9+]", "");
            String international = compact.startsWith("+") ? compact.substring(1)
                    : compact.startsWith("00") ? compact.substring(2) : null;
            if (international != null && international.matches("[1-9][0-9]*")) {
                return getCountryCode(international);
            }
        }
        return null;
    }
}
