// Stand-in for com.google.android.gms.gcm.GcmReceiver (Google Cloud Messaging, not served by any registry).
// The app declares it in the manifest only. A push arrives as a broadcast with the action
// com.google.android.c2dm.intent.RECEIVE; this receiver starts the app's own service that declares an intent
// filter for that action (the GcmListenerService subclass), passing the broadcast's extras on.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static final String TAG = "GcmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Intent service = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(service, 0);
        if (services == null || services.isEmpty()) {
            Log.e(TAG, "No service of " + context.getPackageName() + " handles " + ACTION_RECEIVE);
            return;
        }
        ServiceInfo info = services.get(0).serviceInfo;
        service.setComponent(new ComponentName(info.packageName, info.name));
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
