// Stand-in for com.google.android.gms.iid.InstanceIDListenerService (Google Cloud Messaging, not served by
// any registry). The app's subclass overrides onTokenRefresh(); this service calls it when it is started
// with the action com.google.android.gms.iid.InstanceID (the intent filter the manifest gives the subclass).
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /**
     * Called when this install's tokens must be fetched again.
     */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
