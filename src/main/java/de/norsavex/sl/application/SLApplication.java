/*
 * Runs once when the process starts. It stores itself for the static accessors, starts crash
 * reporting, creates the notification channels and initialises SLMDB, Fresco and the update
 * library. The static helpers for strings, the app context and Play Services all go through
 * mInstance, so they need onCreate to have run first; before that, getAppContext fails with a
 * NullPointerException.
 */
package de.norsavex.sl.application;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import de.norrebex.petessoupdate.NorrebexUpdate;
import de.norrebex.slmapi.SLMDB;
import de.norsavex.sl.R;

import io.fabric.sdk.android.Fabric;

public class SLApplication extends Application {

    public static final boolean DEBUG_PICASSO = false;
    public static final boolean DEBUG_NORREBEX_UPDATE = false;
    /**
     * Assigned in onCreate and null until then.
     */
    private static SLApplication mInstance;

    public static final boolean OPTION_THEMES_ENABLED = true;
    public static final boolean OPTION_CHAT_TRANSLATION_KEEP_CASE = false;

    private static GoogleApiClient googleApiClient;
    public String[] facebookPermissions;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting starts before the other steps, so it is active while they run.
        Fabric.with(this, new Crashlytics());

        // From here on getAppContext and getAppString work for the steps that follow.
        mInstance = this;
        initNotificationChannels();
        SLMDB.getInstance().init(this);

        Fresco.initialize(this);
        // The update library gets the app icon and the orange button drawable; when an update is
        // recommended the listener only logs.
        NorrebexUpdate.initialize(getApplicationContext())
                .setAppIcon(getResources().getDrawable(R.drawable.ic_sl_logo))
                .setCustomUpdateButtonDrawable(getResources().getDrawable(R.drawable.button_orange))
                .setOnUpdateRecommendedListener(new NorrebexUpdate.OnUpdateRecommendedListener() {
                    @Override
                    public void onUpdateRecommended() {
                        Log.e("SL_APPLICATION", "update recommended. default notification set.");
                    }
                })
                .setDebug(DEBUG_NORREBEX_UPDATE);
    }

    /**
     * Only SUCCESS counts as available; any other status, such as missing or outdated services,
     * yields false.
     */
    public static boolean isPlayServicesAvailable() {
        int state = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getAppContext());
        return state == ConnectionResult.SUCCESS;

    }

    public static void showInstallPlayServicesDialog(Activity parentActivity, final DialogInterface.OnCancelListener cancelListener) {
        if(!SLApplication.isPlayServicesAvailable()) {
            // The current status code is passed again so the dialog matches the problem, with
            // request code -1. cancelListener is called without a null check, so callers must pass
            // one.
            GoogleApiAvailability.getInstance().getErrorDialog(parentActivity, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getAppContext()), -1, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    // The dialog is dismissed before the caller's listener runs.
                    cancelListener.onCancel(dialog);
                }
            }).show();
        }
    }

    private void initNotificationChannels() {
        // Channels exist only from API 26; on older versions nothing is created. Creating a
        // channel whose ID already exists creates no duplicate, so this can run on every start.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            //CHAT MESSAGES
            NotificationChannel notificationChannelMessagesChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID_CHAT_MESSAGES, getResources().getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannelMessagesChannel);

            //PASSWORD RECOVERY
            NotificationChannel notificationChannelRecovery = new NotificationChannel(NOTIFICATION_CHANNEL_ID_PASSWORD_RECOVERY, getResources().getString(R.string.notification_channel_password_recovery), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannelRecovery);
        }
    }

    /**
     * Notifications must be posted with these same IDs to land in the channels created above.
     */
    public static final String NOTIFICATION_CHANNEL_ID_CHAT_MESSAGES = "de.norsavex.sl.notifications.CHAT_MESSAGES";
    public static final String NOTIFICATION_CHANNEL_ID_PASSWORD_RECOVERY = "de.norsavex.sl.notifications.PASSWORD_RECOVERY";

    // GETTERS //

    public static SLApplication getInstance() {
        // Null until onCreate has run.
        return mInstance;
    }

    public static Context getAppContext() {
        return mInstance.getApplicationContext();
    }


    /**
     * Needs onCreate to have run, as it goes through getAppContext.
     */
    public static String getAppString(int resID) {
        return getAppContext().getResources().getString(resID);
    }
}
