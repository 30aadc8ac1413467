/*
 * Builds and posts a notification when the broadcast arrives, on the channel named by
 * SLApplication.NOTIFICATION_CHANNEL_ID_PASSWORD_RECOVERY. The body is a string resource formatted
 * with the value from Encryptor.getPasswordSlEncryption(), shown both as the short text and as the
 * expanded big text.
 */
package de.norsavex.sl.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import de.norsavex.sl.R;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.Encryptor;

/**
 * Broadcast receiver that posts the password recovery notification.
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Runs on the main thread for each received broadcast; the intent's contents are not read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // where we will define the content of the notification
        //Post Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SLApplication.NOTIFICATION_CHANNEL_ID_PASSWORD_RECOVERY).setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sl_logo))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(String.format(context.getResources().getString(R.string.notification_password_recovery_description), Encryptor.getPasswordSlEncryption()))
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(String.format(context.getResources().getString(R.string.notification_password_recovery_description), Encryptor.getPasswordSlEncryption())));

        Notification notification = builder.build();
        // The vibration, sound and lights defaults are OR-ed onto the built notification, so each
        // flag is added without clearing the others.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // We identify the notification by its key
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is fixed, a later broadcast replaces the earlier notification instead of
        // adding a second one; setAutoCancel removes it when tapped.
        notificationManager.notify(20160608, notification);

    }
}
