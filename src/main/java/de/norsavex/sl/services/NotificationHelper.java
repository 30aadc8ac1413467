package de.norsavex.sl.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.NotificationMessage;
import de.norrebex.slmapi.models.User;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatMessagesActivity;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.activities.chats.NotificationReplyActivity;
import de.norsavex.sl.activities.chats.NotificationReplyReceiver;
import de.norsavex.sl.activities.login.SplashActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.databases.NotificationNewMessagesDB;
import de.norsavex.sl.utils.CircleTransform;
import de.norsavex.sl.utils.Encryptor;
import de.norsavex.sl.utils.PicassoHelper;

import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * This class handles the posting and updating of the notifications that are
 * triggered via our push services.
 */

public class NotificationHelper
{

    /**
     * One ID is used for every post and cancel of the chat-message notification. Posting again
     * with it replaces the shown notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 16122015;
    private static final String TAG = "NotificationHelper";


    /**
     * Initiates the removal of all new messages from the shared DB and clears the corresponding notification
     */
    public static void clearMessageInbox(Context context)
    {
        NotificationNewMessagesDB notificationNewMessagesDB = new NotificationNewMessagesDB();
        notificationNewMessagesDB.deleteAll();
        // With no messages left, buildNotification cancels the notification and removes the badge.
        NotificationHelper.buildNotification(context, true);
    }

    /**
     * Initiates the removal of all new messages from one specific user from the shared DB
     * and then rebuilds the notification via {@link #buildNotification(Context, boolean)}.
     *
     * @param userID
     */
    public static void clearMessageInbox(Context context, String userID)
    {
        NotificationNewMessagesDB notificationNewMessagesDB = new NotificationNewMessagesDB();
        notificationNewMessagesDB.deleteNotificationMessagesWithUserID(userID);
        // rebuild = true updates the notification without lights, sound, vibration or high
        // priority. If no messages remain, buildNotification cancels it instead.
        NotificationHelper.buildNotification(context, true);
    }

    /**
     * Gets the new messages count via a SQLite query.
     *
     * @return count of unread messages.
     */
    public static long getNewMessagesCount()
    {
        NotificationNewMessagesDB notificationNewMessagesDB = new NotificationNewMessagesDB();
        return notificationNewMessagesDB.getNewMessagesCount();
    }

    public static void rebuildNotification(final Context context)
    {
        buildNotification(context, true);
    }

    public static void buildNotification(final Context context)
    {
        buildNotification(context, false);
    }

    /**
     * Queries the shared DB for new messages.
     * Triggers {@link #setupNotification(Context, List, Bitmap, boolean)} if new messages are found.
     * Clears the notification with the supplied ID otherwise.
     *
     * @param context the context
     */
    public static void buildNotification(final Context context, final boolean rebuild)
    {
        // get all new messages from DB
        final NotificationNewMessagesDB notificationNewMessagesDB = new NotificationNewMessagesDB();
        final List<NotificationMessage> messageInbox = notificationNewMessagesDB.getAllNotificationMessages();
        // When the inbox is null or empty, the notification and badge are cleared and the method
        // returns. That early return also protects the size() - 1 index below.
        if (messageInbox == null || messageInbox.size() < 1)
        {
            // cancel the notification
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(NOTIFICATION_ID);
            // remove badge count
            try {
                // A badge failure is logged and swallowed, so the cancel above still takes effect.
                ShortcutBadger.removeCount(context);
            } catch (Exception e) {
                Log.e("SHORTCUT_BADGER", "failed to remove badge count: " + e.getLocalizedMessage());
            }
            return;
        }
        // The last entry in the list decides whose picture is loaded. setupNotification also takes
        // the title and text from that same last entry.
        final String RUserID = messageInbox.get(messageInbox.size() - 1).getRUserID();

		/**
         * Try to load the profile image of the last user who contacted
		 * sl and if it fails, load the default profile image (which is the logo)
		 */
        // AsyncTask for loading Image
        new AsyncTask<Void, Void, Bitmap>()
        {
            // Picasso's blocking get() may not run on the main thread, so both loads happen here.
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                Bitmap profile_image_bitmap = null;
                try
                {
                    // try to get the image of the user from cache (a cache miss throws)
                    try {
                    profile_image_bitmap = PicassoHelper.getPicassoInstance(context)
                            .load(de.norrebex.slmapi.API.getProfileImagesUrl() + RUserID)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .centerCrop()
                            .resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small)
                            .transform(new CircleTransform())
                            .get();
                    } catch (java.io.IOException notCached) {}

                    // The network fallback runs when the cache-only load finds nothing or a
                    // recycled bitmap. An exception from the network load goes to the catch and
                    // yields null.
                    if (profile_image_bitmap == null || profile_image_bitmap.isRecycled())
                    {
                        //if that doesn't work, try to get it from the server
                        profile_image_bitmap = PicassoHelper.getPicassoInstance(context)
                                .load(de.norrebex.slmapi.API.getProfileImagesUrl() + RUserID)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .centerCrop()
                                .resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small)
                                .transform(new CircleTransform())
                                .get();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "couldn't load profile image: " + e.getLocalizedMessage());
                    // Null makes onPostExecute fall back to the logo drawable.
                    profile_image_bitmap = null;
                }
                return profile_image_bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result)
            {
                super.onPostExecute(result);
                try
                {
                    // set up notification
                    if (result == null || result.isRecycled())
                        result = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.ic_sl_logo);
                    // messageInbox is the list read before the task started. setupNotification
                    // queries the DB again for the count and the sender check, so those can
                    // reflect rows added or removed in the meantime.
                    setupNotification(context, messageInbox, result, rebuild);
                }
                catch (Exception e)
                {
                    // If building fails, nothing is posted or updated and the badge stays as it
                    // was.
                    Log.e(TAG, "unable to set up notification: " + e.getLocalizedMessage());
                }
            }
        }.execute();
    }

    /**
     * Initiates the posting or updating (dependent on the presence of the notification) of the notification.
     * Also handles the sound, vibration etc of the notification
     *
     * @param context         the context
     * @param messageInbox    the list of all new messages
     * @param profile_picture the profile picture
     */
    private static void setupNotification(Context context,
										   List<NotificationMessage> messageInbox,
                                          Bitmap profile_picture,
                                          boolean rebuild)
    {
        // count the new messages
        long count = getNewMessagesCount();
        // Any count other than above 1 (including 0) uses the singular string, e.g. 3 gives "3 "
        // plus the plural string. When count > 1 this text also replaces the latest message as the
        // content text.
        String texttitle = count + " " + (count > 1
                ? context.getResources().getString(R.string.notification_new_messages_string)
                : context.getResources().getString(R.string.notification_one_new_message_string));
        String contentTitle = messageInbox.get(messageInbox.size() - 1).getPlainUsername();
        String contentText = messageInbox.get(messageInbox.size() - 1).getMessage();
		String RUserID = messageInbox.get(messageInbox.size() - 1).getRUserID();
		// True for zero or one message, or when every stored message has the same RUserID.
		boolean fromSameUserID = allMessagesFromSameUserID(context);

        // set up notification builder
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, SLApplication.NOTIFICATION_CHANNEL_ID_CHAT_MESSAGES)
                .setAutoCancel(true)
                // icons
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(profile_picture)

				.setContentTitle(fromSameUserID ? contentTitle : context.getResources().getString(R.string.app_name))

                .setContentText(count > 1 ? texttitle : contentText)
                .setTicker(texttitle)
                .setOngoing(false)
                .setShowWhen(true);
        // only set if posting and not updating
        if (!rebuild)
            b.setLights(context.getResources().getColor(R.color.sl_orange), 1500, 1500)
                    // LED color, length of ON and OFF states
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // default sound
                    .setVibrate(new long[]{0, 350, 150, 350})
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        b.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        b.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        // The reply action is added only for a single sender, because its intent carries exactly
        // one userId.
        if(fromSameUserID) {
            Bundle extras = new Bundle();
            extras.putString("userId", RUserID);
            PendingIntent replyPendingIntent;
            // From API 24 (N) the reply goes to a broadcast receiver; below that the action opens
            // an activity. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so
            // its userId extra is overwritten by the latest sender.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                replyPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationReplyReceiver.class)
                        .putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                replyPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, NotificationReplyActivity.class)
                        .putExtras(extras), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            NotificationCompat.Action replyAction =
                    new NotificationCompat.Action.Builder(R.drawable.ic_stat_content_send,
                            context.getResources().getString(R.string.notification_action_reply), replyPendingIntent)
                            .setAllowGeneratedReplies(false)
                            .addRemoteInput(new RemoteInput.Builder("resultNotificationReply")
                                    .setLabel(String.format(Locale.getDefault(),
                                            context.getResources().getString(R.string.notification_action_reply_label), contentTitle))
                                    .build())
                            .build();
            b.addAction(replyAction);
        }
        PendingIntent contentIntent;
        User currentUser = UserCache.getCurrentUser(SLApplication.getAppContext());

        // With no cached user, or an unverified one, a tap always leads to the splash/login
        // screen.
        if (currentUser != null && currentUser.isVerified()) {
            // The chat opens directly only for a single sender who exists locally and whose chat
            // is not secured. Otherwise the chat list opens.
            if (allMessagesFromSameUserID(context) && User.getUser(RUserID) != null && !Encryptor.isChatSecured(RUserID)) {
                // open chat messages activity
                Intent chatMessagesIntent = new Intent(context, ChatMessagesActivity.class);
                chatMessagesIntent.putExtra(ChatMessagesActivity.EXTRA_CHAT_ID, RUserID);
                chatMessagesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Each tap target has its own request code, so the three content PendingIntents
                // are kept apart. FLAG_UPDATE_CURRENT refreshes the chat id extra.
                contentIntent = PendingIntent.getActivity(context, 161220152, chatMessagesIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // open main activity
                Intent chatsIntent = new Intent(context, ChatsActivity.class);
                chatsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                contentIntent = PendingIntent.getActivity(context, 161220151, chatsIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else {
            // open login activity
            Intent loginIntent = new Intent(context, SplashActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            contentIntent = PendingIntent.getActivity(context, 161220153, loginIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        b.setContentIntent(contentIntent);

        // group notification from same sender
        boolean fromSameUserID2 = allMessagesFromSameUserID(context);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(fromSameUserID2 ? contentTitle : context.getResources().getString(R.string.app_name));

        inboxStyle.setSummaryText(texttitle);
        // At most seven lines are shown, taken from the start of the list. With 10 messages,
        // entries 0 to 6 appear, while the title comes from entry 9.
        for (int i = 0; i < (messageInbox.size()>7?7:messageInbox.size()); i++)
        {
            // get messagedata object
            NotificationMessage tempMsgData = messageInbox.get(i);
            // if we don't have more users than one
            if (fromSameUserID2)
            {
                // add the single line
                inboxStyle.addLine(tempMsgData.getMessage());
            }
            else
                // add the line including username
                inboxStyle.addLine(tempMsgData.getUsername() + tempMsgData.getMessage());
        }
        b.setStyle(inboxStyle); // add notification style

        // get notification manager
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify user
        nm.notify(NOTIFICATION_ID, b.build());
        try {
            // The badge mirrors the DB count, narrowed to int.
            ShortcutBadger.applyCount(context, (int)count);
        } catch (Exception e) {
            Log.e("SHORTCUT_BADGER", "failed to apply badge count: " + e.getLocalizedMessage());
        }
    }

    /**
     * Queries if there are new messages from one user or more
     *
     * @param context The context
     * @return false if new messages are present from multiple Persons, true otherwise
     */
    private static boolean allMessagesFromSameUserID(Context context)
    {
        NotificationNewMessagesDB notificationNewMessagesDB = new NotificationNewMessagesDB();
		List<NotificationMessage> listOfAllMessages = notificationNewMessagesDB.getAllNotificationMessages();
		// now loop through all messages
		if (listOfAllMessages.size() >= 2)
		{
			// save the user id of the first element
			String userIDOfFirstElement = listOfAllMessages.get(0).getRUserID();
			// now check it against all other elements
			for (int i = 1; i < listOfAllMessages.size(); i++)
			{
				// if found one with a different sender, not all are from the same user
				if (!listOfAllMessages.get(i).getRUserID().equals(userIDOfFirstElement))
				{
					return false;
				}
			}
		}
		return true;
    }

    /**
     * This method will show a heads up notification,
     * which informs the user, that his message could not be send and
     * gives him the ability to send it again.
     *
     * @param context
     */
    public static void showSendFailedNotification(Context context, String userId)
    {
        String notificationTitle = context.getResources().getString(R.string.app_name);
        String notificationMessage = context.getResources().getString(R.string.toast_message_not_sent);

        boolean isSecuredChat = Encryptor.isChatSecured(userId);
        // open message activity
        // if secured, open chats for retrying chat discovery
        Intent messageIntent = new Intent(context, (isSecuredChat ? ChatsActivity.class : ChatMessagesActivity.class));
        // A secured chat opens the chat list with no chat id instead of the chat itself.
        messageIntent.putExtra(ChatMessagesActivity.EXTRA_CHAT_ID, (isSecuredChat ? null : userId));
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // This request code differs from those of the chat notification, so its PendingIntent does
        // not replace theirs.
        PendingIntent messagePendingIntent = PendingIntent.getActivity(context, 201712112, messageIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SLApplication.NOTIFICATION_CHANNEL_ID_CHAT_MESSAGES)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setOngoing(false)
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 350, 150, 350})
                .setContentIntent(messagePendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(notificationTitle)
                        .setSummaryText(notificationMessage));

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A separate ID keeps this notification apart from the chat-message one.
        // dismissSendFailedNotification cancels the same ID.
        if (nm != null)
            nm.notify(20171211, builder.build());

    }
    /**
     * This method will dismiss the heads up notification,
     * which informs the user, that his message could not be send and
     * gives him the ability to send it again.
     *
     * @param context
     */
    public static void dismissSendFailedNotification(Context context)
    {
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null)
            nm.cancel(20171211);
    }
}
