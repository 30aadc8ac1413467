/*
 * Static helpers for common Android chores: connectivity checks, status-bar tinting, toasts and
 * snackbars, hex SHA-1 hashing, resource-string formatting and dp-to-pixel conversion. The methods
 * share no state. Each reads what it needs from the Context or Activity passed in. Both status-bar
 * methods do nothing below API 21 (Lollipop).
 */
package de.norsavex.sl.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Formatter;
import java.util.Locale;

public class AndroidUtils {

    /**
     * Returns true only when the connectivity service exists and its active network reports
     * connected; a missing service or no active network yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            result = networkInfo != null && networkInfo.isConnected();
        }
        return result;
    }


    /**
     * Darkens the given color for the status bar. Each RGB channel drops by 26 and is clamped at
     * 0, so 200 becomes 174 and 20 becomes 0. Alpha is dropped because Color.rgb rebuilds the
     * color opaque.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int red = Color.red(color);
            int green = Color.green(color);
            int blue = Color.blue(color);

            if(red > 25) {
                red = red - 26;
            }else{
                red = 0;
            }

            if(green > 25) {
                green = green - 26;
            }else{
                green = 0;
            }

            if(blue > 25) {
                blue = blue - 26;
            }else{
                blue = 0;
            }

            activity.getWindow().setStatusBarColor(Color.rgb(
                    red,
                    green,
                    blue));
        }
    }

    /**
     * Unlike setStatusBarColor, this takes a color resource id, resolves it through ContextCompat
     * and applies it unchanged. The translucent-status flag is cleared first, because the window
     * must draw the bar background itself for the color to take effect.
     */
    public static void setStatusBarColorOther(Activity activity, int resource) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(
                    ContextCompat.getColor(activity, resource));
        }
    }

    public static void showLongToast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    public static void showLongToast(Context context, @StringRes int s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, @StringRes int s) {
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * The context must be an Activity, since it is cast to find the content view that anchors the
     * snackbar; any other context throws ClassCastException.
     */
    public static void showLongSnackbar(Context context, String s) {
        Snackbar.make(((Activity) context).findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG).show();
    }

    public static void showShortSnackbar(Context context, String s) {
        Snackbar.make(((Activity) context).findViewById(android.R.id.content), s, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Returns the lowercase hex SHA-1 of the UTF-8 bytes, 40 characters for the 20-byte digest. If
     * anything in the try block throws, the input string is returned unchanged.
     */
    public static String getSHA1String(String source) {
        Formatter formatter = new Formatter();
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(source.getBytes("UTF-8"));
            for (byte b : crypt.digest()) {
                formatter.format("%02x", b);
            }
            source = formatter.toString();
            formatter.close();
        } catch (Exception e) {}
        return source;
    }

    /**
     * With a null param the resource string is returned raw, so any format placeholders in it stay
     * as written.
     */
    public static String getFormattedResourceString(@NonNull Context c, int resourceId, @Nullable String param) {
        String ret = c.getResources().getString(resourceId);
        if (param != null) {
            ret = String.format(Locale.getDefault(), ret, param);
        }
        return ret;
    }

    public static String getFormattedResourceString(@NonNull Context c, int resourceId, int param) {
        String ret = c.getResources().getString(resourceId);
        return String.format(Locale.getDefault(), ret, param);
    }

    /**
     * Scales by the screen's horizontal physical dpi over the 160 dpi baseline rather than by the
     * logical density; for example, xdpi 320 and 10 dp give 20 px.
     */
    public static int dpToPx(@NonNull Context c, int dp){
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        return  Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Uses the system Resources' density, so the context argument is not read; for example,
     * density 2.0 and 1.5 dp round to 3 px.
     */
    public static int dpToPx(@NonNull Context c, float dp){
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
