package de.norsavex.sl.services;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.NotificationMessage;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.MessagesListener;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norsavex.sl.application.PushCallback;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.databases.NotificationNewMessagesDB;
import de.norsavex.sl.utils.MessageChangedObserver;
import de.norsavex.sl.utils.TextUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * GCM Listener service, following GCM server push requests.
 */
public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "GCMListenerService";
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle; its "data" entry holds a JSON object with "message" and "user_id".
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // TODO: check as well whether we actually want to show notifications right now.
        if(data == null) {
            // Without a bundle there is nothing to parse, so no notification is posted.
            Log.e("Notification","data is empty.");
            return;
        }

        // get the needed params when not empty.
        String message;
        String id;
        try {
            Log.d(TAG, "Bundle: " + data.toString());
            // The "data" entry must be a JSON string containing "message" and "user_id". Any
            // missing key or parse error ends handling without a notification.
            JSONObject dataDecoded = new JSONObject(data.getString("data"));
            message = dataDecoded.getString("message");
            id = dataDecoded.getString("user_id");
        }catch (Exception e) {
            Log.e(TAG,"Parameters missing: "+ e.getMessage());
            return;
        }

        // check for nullable/empty strings
        if(TextUtils.isEmpty(message) || TextUtils.isEmpty(id)){
            Log.e(TAG, "Parameters not set: " + message + ", " + id);
            return;
        }

        // Both the message and the user ID were checked as non-empty above.
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message + ", from: " + id);

        // make sure the messages are loaded, unless a load is already running.
        try {
            // This uses the same MessagePollingState as MessagePollingService, so a push does not
            // start a second fetch while a poll is running. Success, failure and an exception all
            // reset the state to DONE. Otherwise every later load would be skipped.
            if(!MessagePollingState.getInstance().isLoadingMessages()){
                MessagePollingState.getInstance().setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING);
                Log.e("Log", "Getting All messages in GCM!!");
                UsersAPI.getAllMessages(getApplicationContext(), MessagesDB.getLastUpdated(), new MessagesListener() {
                    @Override
                    public void onSuccess(List<Message> newLoadedMessages) {
                        MessagePollingState.getInstance().setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
                        try {
                            // Observers are notified only when at least one message came back.
                            Log.e(TAG, newLoadedMessages.size() + " new messages");
                            if (newLoadedMessages.size() > 0)
                                MessageChangedObserver.messagesDidChange();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        MessagePollingState.getInstance().setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
                    }
                });
            }
        } catch (Exception e){
            // The notification below is set up even when the fetch could not start.
            Log.e(TAG, "unable to load messages: " + e.getLocalizedMessage());
            MessagePollingState.getInstance().setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
        }

        // now simply setup the notification based on the user ID.
        setupNotification(id, message);

    }

    /**
     * Creates a notification for the provided user and message.
     *
     * @param userID the user ID the message is from.
     * @param messageText the message text received with the push.
     */
    private void setupNotification(@NonNull final String userID, @NonNull final String messageText){

        // If the sender is not stored locally, it is fetched and this method runs again.
        try {
            // check if we have this user in our DB ...
            User user = User.getUser(userID);

            if(user == null) {

                //just refresh only one user and then run this again.
                UsersAPI.getUser(getApplicationContext(), userID, new UserListener() {
                    @Override
                    public void onSuccess(User user) {
                        setupNotification(userID, messageText);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        // A timeout or a missing connection schedules a retry after 3000 ms. Every
                        // other failure drops the notification. The retry case falls through into
                        // default, which only breaks.
                        switch (statusCode) {
                            case ApiConstants.ERROR_CODE_TIMEOUT:
                            case ApiConstants.ERROR_CODE_NO_CONNECTION:
                                // try it again in 3 seconds.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        setupNotification(userID, messageText);
                                    }
                                }, 3000);
                            default:
                                break;
                        }
                    }
                });

            } else {
                // we have the user -> so we can continue.
                String userName = user.getDisplay_name();

                // add this notification to our notification list.
                // we don't care about the ID.
                NotificationNewMessagesDB notificationDB = new NotificationNewMessagesDB();
                // The entry is stored before the listeners are asked, so it exists whatever they
                // answer.
                notificationDB.addNotificationMessage(new NotificationMessage(messageText, userName, userID));

                // notify our listeners about the new message from this user.
                boolean showNotification = PushCallback.notifyPushListeners(userID);

                // notify the user based on the listeners' answer
                NotificationHelper.buildNotification(getApplicationContext(), showNotification);
            }
        } catch (Exception e){
            Log.e(TAG,"Error building notification: "+e.getMessage());
        }
    }
}
