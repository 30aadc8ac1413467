/*
 * Applies the stored theme before the activity is built, then lets subclasses name the permissions
 * they need and react to the outcome. The no-argument requestPermissions either prompts, shows the
 * settings dialog or reports success at once. onRequestPermissionsResult turns the system's answer
 * into onPermissionsGranted or onPermissionsDenied, which keep the permissionDenied flag that
 * decides the next request. Only while resumed, a connectivity receiver re-runs
 * checkInternetConnectivity, which calls onConnectivityChanged only when the cached mobile, Wi-Fi
 * or roaming state changes. An account-deleted broadcast forces a logout.
 */
package de.norsavex.sl.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import de.norrebex.petessoupdate.activities.UpdateSafeAppCompatActivity;
import de.norrebex.slmapi.request.calls.RefreshTokenHandler;
import de.norsavex.sl.activities.settings.account.LogoutManager;
import de.norsavex.sl.application.theme.SLThemeManager;
import de.norsavex.sl.utils.DialogUtils;
import de.norsavex.sl.utils.PermissionCompat;

/**
 * Base-activity to request permissions, apply the selected theme and report connectivity changes.
 */
public class PermissionActivity extends UpdateSafeAppCompatActivity {

    /**
     * Set to this activity in onCreate and null before then.
     */
    protected Context mContext;
    private static final boolean DEBUG_MODE = false;
    private static final String TAG = "PermissionActivity";
    /**
     * Null means no permissions are configured: checkPermissions then reports true and the
     * no-argument requestPermissions does nothing.
     */
    private String[] mPermissions = null;
    /**
     * Set by onPermissionsDenied and cleared by onPermissionsGranted; requestPermissions reads it
     * to decide whether the settings dialog may replace the system prompt.
     */
    private boolean permissionDenied = false;

    private BroadcastReceiver BROADCAST_RECEIVER_ACCOUNT_NOT_FOUND = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent matching the account-deleted filter registered in onResume logs the user
            // out, with the deleted-account flag set before doLogout runs.
            LogoutManager logoutManager = new LogoutManager(PermissionActivity.this);
            logoutManager.setForceLogoutAccountDeleted(true);
            logoutManager.doLogout();
        }
    };

    /*
        dynamically setup theme
     */
    protected boolean canUseSelectedTheme() {
        // Returns true, so every subclass gets the stored theme unless it overrides this to return
        // false.
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is loaded before super.onCreate, as SLThemeManager.loadTheme requires.
        if(canUseSelectedTheme()) {
            SLThemeManager.getInstance().loadCurrentTheme(this);
        }
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    protected void setPermissions(String[] permissions) {
        // Only the array reference is kept, so later changes to the caller's array show up in
        // checkPermissions and requestPermissions.
        this.mPermissions = permissions;
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilterConnectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity and Wi-Fi state broadcasts both lead to the same check.
        intentFilterConnectivity.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Each registration here is paired with an unregister in onPause, so a receiver is
        // registered once per resume; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        this.registerReceiver(BROADCAST_RECEIVER_CONNECTIVITY, intentFilterConnectivity);
        this.registerReceiver(BROADCAST_RECEIVER_ACCOUNT_NOT_FOUND,
                new IntentFilter(RefreshTokenHandler.BROADCAST_ACCOUNT_DELETED));
        // Checks at once so changes made while paused are reported on resume. The first check
        // compares against the all-false initial cache, so with no network at all nothing is
        // reported.
        this.checkInternetConnectivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.unregisterReceiver(BROADCAST_RECEIVER_CONNECTIVITY);
        this.unregisterReceiver(BROADCAST_RECEIVER_ACCOUNT_NOT_FOUND);
    }

    /**
     * The result is false if any listed permission is missing; the loop does not stop early and an
     * empty array yields true.
     */
    protected boolean checkPermissions() {
        boolean permissionsGranted = true;
        if (mPermissions != null) {
            for (String permission : mPermissions) {
                if (!PermissionCompat.hasPermission(permission)) {
                    permissionsGranted = false;
                }
            }
        }
        return permissionsGranted;
    }


    /**
     * Does nothing until setPermissions has been called. Missing permissions are asked for with the
     * system prompt. Once the user has denied them, a permission that has no rationale to show
     * ("don't ask again") leads to the settings dialog instead.
     */
    protected void requestPermissions() {
        if (mPermissions != null) {
            if (!checkPermissions()) {
                boolean showDialogGoToSettings = false;
                for (String permission : mPermissions) {
                    // Example: after a denial, with permissions A and B, if A still has a
                    // rationale but B does not, the settings dialog is shown. Before any denial
                    // the flag is false, so the system prompt is used.
                    if (permissionDenied && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permission)) {
                        showDialogGoToSettings = true;
                    }
                }
                if (showDialogGoToSettings) {
                    DialogUtils.showAlertDialogPermissionsRequired(this, mPermissions);
                } else {
                    PermissionCompat.requestPermissionMultiple(this, mPermissions);
                }
            } else {
                // When all are already granted, subclasses get the same callback as after a
                // prompt, with no prompt shown.
                onPermissionsGranted();
            }
        }
    }

    /**
     * Asks for the given permissions with no check of their state, no settings-dialog fallback and
     * no change to mPermissions.
     */
    protected void requestPermissions(String[] permission) {
        if (permission != null) {
            PermissionCompat.requestPermissionMultiple(this, permission);
        }
    }

    /**
     * Overrides should call super so permissionDenied stays in step with the last result.
     */
    protected void onPermissionsGranted() {
        permissionDenied = false;
    }

    protected void onPermissionsDenied() {
        permissionDenied = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only PERMISSION_REQUEST_CODE_MULTIPLE is evaluated here. Results for any other code
            // reach only the superclass.
            case PermissionCompat.PERMISSION_REQUEST_CODE_MULTIPLE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // One entry that is not granted makes the whole request a denial; for example,
                    // results of GRANTED and DENIED call onPermissionsDenied.
                    boolean granted = true;
                    for (int r : grantResults) {
                        if (r != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }
                    if (granted) {
                        onPermissionsGranted();
                    } else {
                        onPermissionsDenied();
                    }
                } else {
                    // An empty result, as after a cancelled prompt, counts as a denial.
                    onPermissionsDenied();
                }
                break;
            }
            // other 'case' lines to check for other
            // permissions this app might request
        }
    }

    private final BroadcastReceiver BROADCAST_RECEIVER_CONNECTIVITY = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posting defers the check to a later message on the main thread, where the cached
            // fields are read and written.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    checkInternetConnectivity();
                }
            });
        }
    };

    /**
     * Last reported state; all start false and change only in checkInternetConnectivity.
     */
    private boolean mMobileNetworkEnabled = false;
    private boolean mWifiEnabled = false;
    private boolean mRoamingEnabled = false;

    private void checkInternetConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo infoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo infoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean mobileNetworkEnabled = infoMobile != null && infoMobile.isConnected();
        boolean wifiEnabled = infoWifi != null && infoWifi.isConnected();
        boolean roamingEnabled = infoMobile != null && infoMobile.isRoaming();
        // Example: with mobile connected, Wi-Fi joins, so wifiEnabled goes from false to true and
        // onConnectivityChanged(true, false, true) is called once; a repeat broadcast with the
        // same state reports nothing.
        if(mobileNetworkEnabled != mMobileNetworkEnabled || wifiEnabled != mWifiEnabled || roamingEnabled != mRoamingEnabled) {
            mMobileNetworkEnabled = mobileNetworkEnabled;
            mWifiEnabled = wifiEnabled;
            mRoamingEnabled = roamingEnabled;
            // Internet counts as available when either mobile or Wi-Fi is connected.
            onConnectivityChanged(mobileNetworkEnabled || wifiEnabled, roamingEnabled, wifiEnabled);
        }
    }

    /**
     * The default only logs; subclasses override it to react.
     */
    protected void onConnectivityChanged(boolean hasInternetConnection, boolean isRoaming, boolean isWifiConnected) {
        Log.i("CONNECTIVITY", "internet connection "+hasInternetConnection+", roaming "+isRoaming+", wifi "+isWifiConnected);
    }

    /**
     * Queries the active network on every call instead of using the cached fields; false when
     * there is no active network.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

}
