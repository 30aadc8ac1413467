/*
 * Ends the user's session on this device, for both a plain logout and account deletion, from the
 * Activity passed in. Both paths show a single loading dialog and make a server call, then meet in
 * clearSession. That method wipes the session, local credentials, the Facebook login and the
 * notification, user and message tables, then restarts at LoginActivity with a cleared task. The
 * force flag only changes which open type LoginActivity receives, so it must be set before
 * doLogout.
 */
package de.norsavex.sl.activities.settings.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.login.LoginActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.Encryptor;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.Utils;

public class LogoutManager {

    private Activity mActivity;
    private ProgressDialog mLoadingDialog = null;
    /**
     * Picks the forced-logout open type. It is read only when clearSession runs on the logout
     * path.
     */
    private boolean mForceLogoutAccountDeleted = false;

    public LogoutManager(Activity activity) {
        mActivity = activity;
    }

    public void setForceLogoutAccountDeleted(boolean accountDeletedByOtherDevice) {
        mForceLogoutAccountDeleted = accountDeletedByOtherDevice;
    }

    /**
     * Reuses an existing loading dialog, so repeated calls do not stack dialogs.
     */
    public void doLogout() {
        if (mLoadingDialog == null) {
            mLoadingDialog = Utils.showLoadingDialog(mActivity);
        }
        unregisterDevice();
    }

    public void deleteAccount() {
        if (mLoadingDialog == null) {
            mLoadingDialog = Utils.showLoadingDialog(mActivity);
        }
        // A successful deletion clears the session with doLogout false, which sends the DELETE
        // open type.
        UsersAPI.deleteAccount(mActivity, new SimpleRequestListener() {
            @Override
            public void onSuccess() {
                clearSession(false);
            }

            @Override
            public void onFailure(int status, String reason) {
                // Setting the field back to null lets a later retry show a fresh dialog.
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
                AndroidUtils.showLongToast(mActivity, mActivity.getResources().getString(R.string.toast_default_error));
            }
        });
    }

    private void unregisterDevice() {
        // Both branches clear the local session, so logout completes even when the server cannot
        // unregister the device.
        UsersAPI.deleteDevice(SLApplication.getAppContext(), new SimpleRequestListener() {
            @Override
            public void onSuccess() {
                clearSession(true);
            }

            @Override
            public void onFailure(int status, String reason) {
                clearSession(true);
            }
        });
    }

    private void clearSession(boolean doLogout) {
        // Logout from SLM-API
        SessionCache.setCurrentSession(mActivity, null);

        //clean up
        Encryptor.clearPasswordSlEncryption();
        // Marks the device as not registered, which sits alongside the session and password
        // cleared just above.
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_GCM_REGISTERED, false, mActivity.getApplicationContext());

        // logout from facebook
        if (Preferences.getBooleanPreference(AppConstants.PREFS_KEY_SOCIAL, mActivity)) {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SOCIAL, false, mActivity);
        }

        // delete all notifications
        SLMDB.getInstance().daoSession().getNotificationMessageDao().deleteAll();

        // delete all users
        SLMDB.getInstance().daoSession().getUserDao().deleteAll();

        // delete all messages
        SLMDB.getInstance().daoSession().getMessageDao().deleteAll();

        // The dialog is dismissed before the activity finishes, so it is not left attached to a
        // finished activity.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        // NEW_TASK together with CLEAR_TASK removes every earlier screen. The open type is
        // LOGOUT_FORCE_ACCOUNT_DELETED for a forced logout, LOGOUT for a plain logout, and DELETE
        // when doLogout is false.
        mActivity.startActivity(new Intent(mActivity, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(LoginActivity.OPEN_TYPE_KEY,
                        doLogout ?
                                (
                                        mForceLogoutAccountDeleted ?
                                                LoginActivity.OPEN_TYPE_LOGOUT_FORCE_ACCOUNT_DELETED :
                                                LoginActivity.OPEN_TYPE_LOGOUT
                                )
                                :
                                LoginActivity.OPEN_TYPE_DELETE));
        mActivity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        mActivity.finish();
    }
}
