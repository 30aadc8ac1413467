package de.norsavex.sl.activities.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.norrebex.petessoupdate.NorrebexUpdate;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.Update;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.UpdateListener;
import de.norsavex.sl.activities.ForceUpdateActivity;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;

/**
 * The launcher. It asks for Play services when they are missing, checks the server's update
 * state, then opens the chat list for a logged-in user and the login screen for anyone else:
 * - maintenance, or a required version above the app's: ForceUpdateActivity instead;
 * - a critical version above the app's: the next screen shows its notice (critical_titel,
 *   critical_message), and NorrebexUpdate posts its update notification;
 * - no answer from the server: the routing goes on without update state.
 * Opened again with fromLogin=true after a login, it only routes (the checks ran at the start).
 */
public class SplashActivity extends Activity {

    private static final String EXTRA_FROM_LOGIN = "fromLogin";
    private static final String EXTRA_CRITICAL_TITLE = "critical_titel";
    private static final String EXTRA_CRITICAL_MESSAGE = "critical_message";

    private static final String TAG = "SplashActivity";

    /**
     * True while the Play services dialog waits for the user.
     */
    private boolean mWaitingForPlayServices = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_FROM_LOGIN, false)) {
            // The first chat list after a login loads the profile pictures afresh (ChatsAdapter).
            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_FIRST_START, true, this);
            route(null, null);
            return;
        }

        if (SLApplication.isPlayServicesAvailable()) {
            checkUpdate();
        } else {
            // Without Play services there is no push, but the app still polls: once the user
            // leaves the dialog, the start goes on.
            mWaitingForPlayServices = true;
            SLApplication.showInstallPlayServicesDialog(this, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onPlayServicesDialogLeft();
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from installing or enabling Play services through the dialog's button.
        onPlayServicesDialogLeft();
    }

    private void onPlayServicesDialogLeft() {
        if (mWaitingForPlayServices) {
            mWaitingForPlayServices = false;
            checkUpdate();
        }
    }

    private void checkUpdate() {
        UsersAPI.getUpdate(this, new UpdateListener() {
            @Override
            public void onSuccess(Update update) {
                if (isFinishing()) return;
                if (update.isInvalid()) {
                    route(null, null);
                    return;
                }
                int appVersion = getAppVersion();
                if (update.isMaintenanceActive()) {
                    openForceUpdate(update.getMaintenanceTitle(), update.getMaintenanceDescription(), true);
                } else if (update.getRequiredVersion() > appVersion) {
                    openForceUpdate(update.getRequiredTitle(), update.getRequiredDescription(), false);
                } else if (update.getCriticalVersion() > appVersion) {
                    NorrebexUpdate.updateRecommended();
                    route(update.getCriticalTitle(), update.getCriticalDescription());
                } else {
                    route(null, null);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Log.e(TAG, "update check failed (" + code + "): " + message);
                if (isFinishing()) return;
                route(null, null);
            }
        });
    }

    private void openForceUpdate(String title, String message, boolean maintenance) {
        Intent intent = new Intent(this, ForceUpdateActivity.class);
        // An empty text leaves the screen's own one.
        if (!TextUtils.isEmpty(title)) intent.putExtra(ForceUpdateActivity.UPDATE_TITLE, title);
        if (!TextUtils.isEmpty(message)) intent.putExtra(ForceUpdateActivity.UPDATE_MESSAGE, message);
        intent.putExtra(ForceUpdateActivity.MAINTENANCE_MODE, maintenance);
        startActivity(intent);
        finish();
    }

    /**
     * The critical notice goes along when it has a text.
     */
    private void route(String criticalTitle, String criticalMessage) {
        Intent intent;
        if (isLoggedIn()) {
            intent = new Intent(this, ChatsActivity.class);
        } else {
            // The next login ends in the chat list, which then loads the profile pictures afresh.
            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_FIRST_START, true, this);
            intent = new Intent(this, LoginActivity.class);
        }
        if (!TextUtils.isEmpty(criticalMessage)) {
            intent.putExtra(EXTRA_CRITICAL_TITLE, criticalTitle != null ? criticalTitle : "");
            intent.putExtra(EXTRA_CRITICAL_MESSAGE, criticalMessage);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A stored session of a verified user, after a completed login. Registration writes
     * prefsRegistrationComplete false until the code is entered; logins that don't register leave
     * it unset.
     */
    private boolean isLoggedIn() {
        if (!SessionCache.isCurrentSessionValid(this)) return false;
        User user = UserCache.getCurrentUser(this);
        return user != null && user.isVerified()
                && Preferences.getBooleanPreference(AppConstants.PREFS_KEY_SUCCESSFULLY_LOGGED_IN, this)
                && Preferences.getBooleanPreference(AppConstants.PREFS_KEY_REGISTRATION_COMPLETE, true, this);
    }

    private int getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
