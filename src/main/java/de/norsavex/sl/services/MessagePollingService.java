/*
 * Bound service that, while polling is active, runs three self-rescheduling loops on a main-thread
 * Handler. Every 10 s it fetches messages changed since the last update, every 3 s it passes the
 * current user's unread messages to UsersAPI.messagesSetRead, and every 30 s it syncs phone
 * numbers and translations. Binding creates a static binder, MESSAGE_POLLING_SERVICE_CONNECTION
 * starts the loops once connected, and unbinding stops them. A push listener makes the next fetch
 * skip once, and MessagePollingState keeps a fetch from starting while another is running.
 */
package de.norsavex.sl.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.MessageDao;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.MessagesListener;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norsavex.sl.application.ContactsCache;
import de.norsavex.sl.application.PushCallback;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.databases.WordsDB;
import de.norsavex.sl.utils.MessageChangedObserver;

import java.util.List;

/**
 * Service created to check for new messages regularly.
 *
 */

public class MessagePollingService extends Service {

    /**
     * Requires both the bound flag and the static binder; onBind sets the binder and onUnbind
     * clears it.
     */
    public static boolean isBound(){
        return msServiceBound && msBinder != null;
    }

    /**
     * Handed to clients from onBind so they can reach the running service instance.
     */
    public static class MessagePollingServiceBinder extends Binder {
        private MessagePollingService service;
        public MessagePollingServiceBinder(@NonNull MessagePollingService service) {
            this.service = service;
        }
        public MessagePollingService getService() {
            return service;
        }
    }

    /**
     * Shared connection for bindService callers. On connect it starts polling through the static
     * binder, and any exception, such as a null binder, is swallowed so the connection callback
     * does not fail.
     */
    public static final ServiceConnection MESSAGE_POLLING_SERVICE_CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            msServiceBound = true;

            // start polling
            try {
                // Uses the static msBinder set in onBind, not the service argument.
                msBinder.getService().startPolling();
            } catch (Exception e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            msServiceBound = false;
        }
    };

    /**
     * Gates only the Log.e calls wrapped in if(SHOW_DEBUG_LOG); the error logs are written
     * regardless.
     */
    private static final boolean SHOW_DEBUG_LOG = false;
    private static final int POLLING_INTERVAL = 1000 * 10; // 10 seconds
    private static final int MESSAGES_READ_POLLING_INTERVAL = 1000 * 3; // 3 second
    private static final int POLLING_ACTION_SYNC_INTERVAL = 1000 * 30; // 30 seconds

    /**
     * Static so that the connection object and isBound can see it; one binder exists at a time.
     */
    private static MessagePollingServiceBinder msBinder = null;
    private static boolean msServiceBound = false;

    /**
     * Checked at the top of each loop. Clearing it ends each loop at its next run rather than
     * removing the posted callbacks.
     */
    private boolean mPollingActive = false;
    /**
     * Set by a push and consumed by the next POLLING_ACTION run, which then skips one fetch.
     */
    private boolean mSkipInterval = false;
    /**
     * Bound to the main looper, so the three loops run on the UI thread whichever thread calls
     * startPolling.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private MessagePollingState mMessageLoadingState;

    public MessagePollingService(){
        mMessageLoadingState = MessagePollingState.getInstance();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Return the communication channel to the service.
        if(SHOW_DEBUG_LOG)
            Log.e("onBind", "onBind called");

        // A second bind returns the existing binder instead of replacing it.
        if(msServiceBound)
            return msBinder;

        msServiceBound = true;
        msBinder = new MessagePollingServiceBinder(this);
        return msBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(SHOW_DEBUG_LOG)
            Log.e("onUnbind", "onUnbind called");

        // Stops the loops before the binder is dropped; exceptions, such as an already cleared
        // binder, are ignored.
        try{
            msBinder.getService().stopPolling();
        } catch (Exception e){}

        msBinder = null;
        msServiceBound = false;
        return false;
    }

    //
    // polling
    //

    private void startPolling(){
        if(SHOW_DEBUG_LOG)
            Log.e("startPolling", "startPolling called");

        // Must be set before the posts below, because each runnable returns at once while it is
        // false.
        mPollingActive = true;

        // start
        mHandler.post(POLLING_ACTION);
        // Like the fetch loop above, each loop is posted without delay, so all three first run as
        // soon as the main thread is free.
        mHandler.post(MESSAGES_READ_POLLING_ACTION);
        mHandler.post(POLLING_ACTION_SYNC);

        // register for push
        PushCallback.registerListener(PUSH_LISTENER);

        // set the initial state
        MessagePollingState.getInstance().setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
    }

    private void stopPolling(){
        if(SHOW_DEBUG_LOG)
            Log.e("stopPolling", "stopPolling called");

        // Only clears the flag; each already posted runnable still runs once, sees false, and
        // stops rescheduling.
        mPollingActive = false;

        PushCallback.unregisterListener(PUSH_LISTENER);
    }

    /**
     * Answers false for every push. The value goes back through PushCallback.notifyPushListeners,
     * whose result GCMListenerService passes to NotificationHelper.buildNotification.
     */
    private final PushCallback.PushListener PUSH_LISTENER = new PushCallback.PushListener() {
        @Override
        public boolean newMessage(String userID) {
            // new message received => skip the next polling interval
            if(SHOW_DEBUG_LOG)
                Log.e("newMessage", "Push Message -> set to skip interval on next run");
            mSkipInterval = true;
            return false;
        }
    };

    /**
     * Fetch loop, one run every POLLING_INTERVAL. A pending push skip replaces one fetch, and
     * loadNewMessages itself returns early while another load is running.
     */
    private final Runnable POLLING_ACTION = new Runnable() {
        @Override
        public void run() {
            if (!mPollingActive) {

                if(SHOW_DEBUG_LOG)
                    Log.e("POLLING_ACTION", "runnable called but mPollingActive = false -> thus the loop is over");
                return;
            }

            // we have to check in certain intervals for new messages
            if(mSkipInterval) {
                if(SHOW_DEBUG_LOG)
                    Log.e("POLLING_ACTION", "skipping interval");

                // a push message set the skipInterval flag -> skip this run once.
                mSkipInterval = false;

            } else {
                if(SHOW_DEBUG_LOG)
                    Log.e("POLLING_ACTION", "running interval");

                loadNewMessages();
            }

            // reschedule this runnable
            // POLLING_INTERVAL ms from now.
            try {
                // Rescheduling follows both the skip and the fetch, so the 10 s spacing holds
                // either way. Because the fetch is asynchronous, the spacing counts from the
                // request, not from its reply.
                mHandler.postDelayed(this, POLLING_INTERVAL);
            } catch (Exception e) {
            }
        }
    };

    private final Runnable MESSAGES_READ_POLLING_ACTION = new Runnable() {
        @Override
        public void run() {
            if (!mPollingActive) {

                if(SHOW_DEBUG_LOG)
                    Log.e("MESSAGES_READ_POLLING_ACTION", "runnable called but mPollingActive = false -> thus the loop is over");
                return;
            }

            // check if messages read state has changed.
            checkMessagesRead();

            // reschedule this runnable
            // MESSAGES_READ_POLLING_INTERVAL ms from now.
            try {
                mHandler.postDelayed(this, MESSAGES_READ_POLLING_INTERVAL);
            } catch (Exception e) {
            }
        }
    };

    /**
     * The polling action being run every 30 seconds.
     */
    private final Runnable POLLING_ACTION_SYNC = new Runnable() {
        @Override
        public void run() {
            if (!mPollingActive) {

                if(SHOW_DEBUG_LOG)
                    Log.e("POLLING_ACTION_SYNC", "runnable called but mPollingActive = false -> thus the loop is over");
                return;
            }

            // sync phone numbers and translations in certain intervals

            if(SHOW_DEBUG_LOG)
                Log.e("POLLING_ACTION_SYNC", "running interval");

            // Each sync has its own try, so a failure in the phone-number sync still lets the
            // translation sync run and the loop reschedule.
            try {
                ContactsCache.syncPhoneNumbers(null);
            } catch (Exception e){
                Log.e("POLLING_ACTION_SYNC", "unable to sync phone numbers: "+e.getLocalizedMessage());
            }

            try {
                WordsDB.syncDatabase(null);
            } catch (Exception e){
                Log.e("POLLING_ACTION_SYNC", "unable to sync translations: "+e.getLocalizedMessage());
            }

            // reschedule this runnable
            // POLLING_ACTION_SYNC_INTERVAL ms from now.
            try {
                mHandler.postDelayed(this, POLLING_ACTION_SYNC_INTERVAL);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Queries the local database off the main thread. Then, from onPostExecute on the main thread,
     * it sends any hits to UsersAPI.messagesSetRead and, on success, notifies
     * MessageChangedObserver.
     */
    public void checkMessagesRead(){

        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
        // default serial executor.
        new AsyncTask<Void, Void, List<Message>>() {

            @Override
            protected void onPostExecute(List<Message> messages) {
                super.onPostExecute(messages);

                // TODO: check if we have unseen messages and update this object.
                // this should be done by shared prefs! (basically all global stuff, nothing more.)
                if(messages != null && messages.size() > 0) {
                    // Skipped for null (a failed query) or for an empty list, so no request is
                    // made when nothing matches.
                    UsersAPI.messagesSetRead(getApplicationContext(), messages, new SimpleRequestListener() {

                        @Override
                        public void onSuccess() {
                            // read state changed
                            try {
                                MessageChangedObserver.messagesDidChange();
                            } catch (Exception e) {
                            }
                        }

                        // A failed update is not retried here; only the next run's query decides
                        // what is sent.
                        @Override
                        public void onFailure(int statusCode, String errorMessage) { }
                    });
                }
            }

            /**
             * Get all unread messages sent from the current user's id.
             * @return the unread messages, or null on error.
             */
            @Override
            protected List<Message> doInBackground(Void... params) {
                List<Message> unreadMessages = null;

                try {
                    // Matches messages whose Read flag is false and whose sender id equals the
                    // current session user's id. A missing session or a database error leaves the
                    // result null.
                    unreadMessages = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder()
                            .where(MessageDao.Properties.Read.eq(false))
                            .where(MessageDao.Properties.From_user_id.eq(SessionCache.getCurrentSession(getApplicationContext()).getUser().get_id()))
                            .list();
                } catch (Exception e){

                }

                return unreadMessages;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches messages updated since MessagesDB.getLastUpdated(). The shared loading state stops
     * it from starting while a fetch from here or from GCMListenerService is running. Every path,
     * including a synchronous exception, sets the state back to done.
     */
    public void loadNewMessages(){
        if(mMessageLoadingState.isLoadingMessages())
            return;

        // Set before the request, so a loop run during the request returns early instead of
        // starting a second fetch.
        mMessageLoadingState.setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING);
        try {
            UsersAPI.getAllMessages(getApplicationContext(), MessagesDB.getLastUpdated(), new MessagesListener() {
                @Override
                public void onSuccess(List<Message> newLoadedMessages) {
                    // we have the new/updated messages or 0.
                    mMessageLoadingState.setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
                    // An empty result still ends the load but sends no change notice.
                    if (newLoadedMessages.size() == 0)
                        return;
                    if (SHOW_DEBUG_LOG)
                        Log.e("MESSAGE_POLLING", "hasNewMessages: " + newLoadedMessages.size());
                    // new messages loaded

                    try {
                        MessageChangedObserver.messagesDidChange();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // TODO: show last available information or contact list.
                    mMessageLoadingState.setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
                    Log.e("MESSAGE_POLLING", "Error receiving new messages: " + errorMessage + " (" + statusCode + ")");
                }
            });

        } catch (Exception e){
            // Without this reset, a throw from getAllMessages would leave the state at loading,
            // and every later fetch would return early.
            mMessageLoadingState.setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
            Log.e("MESSAGE_POLLING", "error calling UsersApi.getAllMessages(): "+e.getLocalizedMessage());
        }
    }
}
