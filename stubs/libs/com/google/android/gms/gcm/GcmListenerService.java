// Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Cloud Messaging, not served by any
// registry). The app's subclass overrides onMessageReceived(from, data). GcmReceiver starts the subclass with
// the action com.google.android.c2dm.intent.RECEIVE and the push's extras; this service hands them on:
// "from" is the sender, the other extras form the data bundle. Unlike the real service it calls
// onMessageReceived on the main thread, in onStartCommand.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    private static final String EXTRA_FROM = "from";

    /**
     * Called for each push message.
     *
     * @param from the sender ID
     * @param data the message's extras without "from"
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && GcmReceiver.ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
