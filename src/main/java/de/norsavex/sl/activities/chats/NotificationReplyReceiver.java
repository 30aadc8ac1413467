/*
 * Handles the broadcast for a reply typed into a chat notification and sends that reply to the
 * chat partner in the background. onReceive reads the partner's user id and the text from intent
 * extras; if the text extra is missing, it falls back to the notification's RemoteInput results.
 * sendMessage then clears that user's notification inbox and starts a thread that builds a Message
 * and sends it through UsersAPI. On success, the thread marks each locally unread message stored
 * for that user id as read. The user id is held in a field shared by onReceive, the worker thread
 * and its callbacks.
 */
package de.norsavex.sl.activities.chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;
import android.util.Log;

import de.norrebex.slmapi.Translator;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.MessageListener;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.services.NotificationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationReplyReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive and read later by the send thread and its callbacks.
     */
    private String mUserId;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        // A non-empty message extra takes priority; the RemoteInput results are consulted only
        // when that extra is null or empty.
        mUserId = intent.getStringExtra("userId");
        String message = intent.getStringExtra("message");

        // try getting the message from notification
        if (TextUtils.isEmpty(message)) {
            // getResultsFromIntent returns null when the intent carries no remote-input results,
            // so message then stays empty and the method returns early below.
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if (remoteInput != null) {
                // This key must match the result key of the RemoteInput attached to the
                // notification's reply action, or the text is not found.
                message = remoteInput.getString("resultNotificationReply");
            }
        }

        Log.e("REMOTE_MESSAGE", "message: " + message + " userId: " + mUserId);

        // When either the text or the user id is null or empty, nothing is sent and the
        // notification inbox is left as it is.
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(mUserId)) return;


        sendMessage(context, message);
    }

    @Nullable
    private Message buildMessage(@NonNull final Context context, @NonNull final String message) {
        try {
            final Message newMessage = new Message();

            newMessage.setContent(message);
            newMessage.setFrom_user(UserCache.getCurrentUser(SLApplication.getAppContext()));
            newMessage.setEncrypted(true);
            // Uses the default locale's language code, such as "de" for a German locale, while the
            // translator below uses Translator.getLanguage(context).
            newMessage.setLanguage(Locale.getDefault().getLanguage());

            // The list is passed to translateString, which may add words to it. Each word it holds
            // afterwards is sent to UsersAPI.addWord with the message language and no listener.
            List<String> ntWords = new ArrayList<>();
            newMessage.setTranslated_content(new Translator(Translator.getLanguage(context)).translateString(message, ntWords));

            if (ntWords.size() > 0) {
                for (String word : ntWords) {
                    UsersAPI.addWord(
                            context,
                            word,
                            newMessage.getLanguage(),
                            null
                    );
                }
            }

            return newMessage;

        } catch (Exception e) {
            return null;
        }
    }

    private void sendMessage(@NonNull final Context context, @NonNull final String message) {
        // The inbox is cleared on the calling thread before any work starts, so it is cleared even
        // if building or sending the message later fails.
        NotificationHelper.clearMessageInbox(context, mUserId);

        // Building and sending run on a new thread because onReceive is called on the main thread.
        Thread sendThread = new Thread(new Runnable() {
            public void run() {
                try {
                    final Message messageObject = buildMessage(context, message);
                    // A null result means building the message failed; the reply is dropped
                    // without a log entry.
                    if (messageObject == null) return;

                    try {
                        UsersAPI.sendMessage(context, mUserId, messageObject, new MessageListener() {
                            @Override
                            public void onSuccess(Message message) {
                                Log.e("NotificationReply", "message successfully sent");

                                // Each unread message gets its own set-read request. A failure for
                                // one message is logged and does not stop the loop.
                                for (final Message msgObj : MessagesDB.getUnreadMessages(mUserId)) {
                                    try {
                                        UsersAPI.messageSetRead(context, msgObj.getObjectId(), true, new MessageListener() {
                                            @Override
                                            public void onSuccess(Message message) {
                                                Log.e("MESSAGE_SET_READ", "message successfully marked as read");
                                            }

                                            @Override
                                            public void onFailure(int code, String error_message) {
                                                Log.e("MESSAGE_SET_READ", code + " " + error_message);
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("MESSAGE_SET_READ", "unable to execute api call: " + e.getLocalizedMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int code, String error_message) {
                                Log.e("NotificationReply", error_message + " " + code);
                            }
                        });
                    } catch (Exception e) {
                        Log.e("NotificationReply", "unable to send message: " + e.getLocalizedMessage());
                    }
                } catch (Exception e) {
                    Log.e("NotificationReply", "exception: " + e.getLocalizedMessage());
                }
            }
        });
        sendThread.start();
    }

}
