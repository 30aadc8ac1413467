/*
 * Stores an encryption password and a recovery delay in a private preferences file, and links them
 * to the per-user secured-chat flag in the database. Clearing the password also marks every user's
 * chat as unsecured. Recovery either shows the stored password at once in a notification or, for a
 * nonzero delay, schedules an alarm to AlarmReceiver and shows a toast. SlEncryptionTimespan
 * converts between the stored millisecond value and the four delay choices.
 */
package de.norsavex.sl.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.models.User;
import de.norsavex.sl.R;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.receivers.AlarmReceiver;

import java.util.List;

public class Encryptor {

    private static final String prefName = "preferences_session_compat";
    /**
     * Every key below is stored with this prefix prepended.
     */
    private static final String USER = "preferences_user_";

    private static final String PASSWORD_SL_ENCRYPTION = "password_sl_encryption";
    private static final String SL_ENCRYPTION_RECOVERY_TIMESPAN = "sl_encryption_recovery_timespan";

    private static SharedPreferences getPreferences(){
        return SLApplication.getAppContext().getSharedPreferences(
                prefName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(){
        return getPreferences().edit();
    }

    public static String getPasswordSlEncryption() {
        return getPreferences().getString(USER + PASSWORD_SL_ENCRYPTION, null);
    }

    public static void setPasswordSlEncryption (String passwordSlEncryption) {
        getEditor().putString(USER + PASSWORD_SL_ENCRYPTION, passwordSlEncryption).commit();
    }

    /**
     * Returns true when no password is stored, so any key passes. Otherwise eKey must equal it
     * exactly, and a null eKey with a stored password throws NullPointerException.
     */
    public static boolean checkPasswordSlEncryption(String eKey) {
        return (getPasswordSlEncryption() == null || eKey.equals(getPasswordSlEncryption()));
    }

    /**
     * The password is removed first. Then every user loaded from the database has secured_chat
     * reset, and all of them are written back in one updateInTx call.
     */
    public static void clearPasswordSlEncryption() {
        getEditor().remove(USER + PASSWORD_SL_ENCRYPTION).commit();
        List<User> allUsers = User.getAllUsers();
        for (User u : allUsers) {
            u.setSecured_chat(false);
        }
        SLMDB.getInstance().daoSession().getUserDao().updateInTx(allUsers);
    }

    public static void handleSlEncryptionRecovery(Context context) {
        long timespan = getSlEncryptionRecoveryTimespan().getMillis();
        // A stored delay of zero, from INSTANT or from nothing saved, posts the notification now.
        // Otherwise an RTC_WAKEUP alarm fires AlarmReceiver at the current time plus the delay,
        // for example 15 minutes later for MIN15.
        if (timespan != 0) {
            Toast.makeText(context, R.string.toast_password_recovery_password_shown_soon, Toast.LENGTH_LONG).show();
            AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent i=new Intent(context, AlarmReceiver.class);
            PendingIntent pi=PendingIntent.getBroadcast(context, 0, i, 0);
            // From API 23 setAndAllowWhileIdle lets the alarm fire during Doze idle; older
            // versions use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timespan, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timespan, pi);
            }
        } else {
            // Notification setup
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SLApplication.NOTIFICATION_CHANNEL_ID_PASSWORD_RECOVERY)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sl_logo))
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(String.format(context.getResources().getString(R.string.notification_password_recovery_description), getPasswordSlEncryption()))
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(context.getResources().getString(R.string.notification_password_recovery_description), getPasswordSlEncryption())));

            // Create the notification
            Notification notification = builder.build();

            // Use the default lights, sound and vibration
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(20160608, notification);
        }
    }

    public static void setSlEncryptionRecoveryTimespan(SlEncryptionTimespan slEncryptionTimespan) {
        getEditor().putLong(USER + SL_ENCRYPTION_RECOVERY_TIMESPAN, slEncryptionTimespan.getMillis()).commit();
    }

    public static SlEncryptionTimespan getSlEncryptionRecoveryTimespan() {
        return SlEncryptionTimespan.fromMillis(getPreferences().getLong(USER + SL_ENCRYPTION_RECOVERY_TIMESPAN, 0));
    }

    /**
     * Any exception from the user lookup or the flag read yields false instead of propagating.
     */
    public static boolean isChatSecured(String id) {
        boolean chatSecured;
        try {
            chatSecured = User.getUser(id).isSecured_chat();
        } catch (Exception e) {
            chatSecured = false;
        }
        return chatSecured;
    }


    public enum SlEncryptionTimespan {
        INSTANT,
        MIN5,
        MIN15,
        H1;

        /**
         * INSTANT matches no case in the switch and returns 0.
         */
        public long getMillis() {
            long res = 0;
            switch (this) {
                case MIN5:
                    res = 5 * 60 * 1000;
                    break;
                case MIN15:
                    res = 15 * 60 * 1000;
                    break;
                case H1:
                    res = 60 * 60 * 1000;
                    break;
            }

            return res;
        }

        /**
         * Rounds down to the largest delay not above ms, so values from getMillis round-trip. For
         * example, 20 minutes (1,200,000 ms) gives MIN15, and anything under 5 minutes, including
         * 0 or a negative value, gives INSTANT.
         */
        public static SlEncryptionTimespan fromMillis(long ms) {
            return ms >= 60 * 60 * 1000 ?
                    H1 : ms >= 15 * 60 * 1000 ?
                    MIN15 : ms >= 5 * 60 * 1000 ?
                    MIN5 : INSTANT;
        }
    }
}
