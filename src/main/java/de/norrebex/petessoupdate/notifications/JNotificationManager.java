/*
 * Posts and removes one low-priority notification that recommends updating a given app, where both
 * a tap on the notification and its action button open that app's store page.
 * showNotificationUpdateRecommended builds the text from string resources and creates the channel
 * on Android O and later. It then posts the notification under a fixed id. cancelNotification
 * removes whatever is posted under that same id. The class holds no state apart from its two
 * constants, so the methods can be called in any order.
 */
package de.norrebex.petessoupdate.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import de.norrebex.petessoupdate.R;

public class JNotificationManager {

    /**
     * A fixed id, so a second call replaces the posted notification instead of adding another, and
     * cancelNotification can find it without being told the id.
     */
    private static final int NOTIFICATION_ID_UPDATE_RECOMMENDED = 509;
    private static final String NOTIFICATION_CHANNEL_ID_UPDATE = "de.norrebex.petessoupdate.notifications.UPDATE";

    public static void showNotificationUpdateRecommended(Context con, String packageName, String appName, Bitmap largeIcon) {
        Intent goToAppIntent = new Intent(Intent.ACTION_VIEW);
        goToAppIntent.setData(Uri.parse("market://details?id=" + packageName));
        PendingIntent goToAppPending = PendingIntent.getActivity(con, 0, goToAppIntent, 0);

        // Every occurrence of the placeholder string in the template is replaced with appName, or
        // with the fallback resource when appName is null or empty; for example appName "" gives
        // the fallback text.
        String notificationText = con.getResources().getString(R.string.norrebexUpdate_notification_text).replace(con.getResources().getString(R.string.norrebexUpdate_notification_placeholder_your_app), ((appName != null && appName.length() > 0) ? appName : con.getResources().getString(R.string.norrebexUpdate_notification_error_string_your_app)));

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(con, NOTIFICATION_CHANNEL_ID_UPDATE)
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentTitle(con.getResources().getString(R.string.norrebexUpdate_notification_title))
                        .setContentText(notificationText)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notificationText))
                        .setContentIntent(goToAppPending)
                        .addAction(R.drawable.ic_stat_av_play_shopping_bag, con.getResources().getString(R.string.norrebexUpdate_notification_action_open_playstore), goToAppPending)
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setLocalOnly(true);

        // A recycled bitmap has lost its pixels, so it is skipped and the notification is posted
        // without a large icon.
        if (largeIcon != null && !largeIcon.isRecycled()) {
            mBuilder.setLargeIcon(largeIcon);
        }


        NotificationManager notificationService = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification whose channel does not exist is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel whose id already exists does not make a
            // second channel.
            notificationService.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID_UPDATE, con.getResources().getString(R.string.norrebexUpdate_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        notificationService.notify(NOTIFICATION_ID_UPDATE_RECOMMENDED, mBuilder.build());
    }

    public static void cancelNotification(Context con) {
        NotificationManager notificationService = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationService.cancel(NOTIFICATION_ID_UPDATE_RECOMMENDED);
    }
}
