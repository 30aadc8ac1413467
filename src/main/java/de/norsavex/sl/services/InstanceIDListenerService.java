package de.norsavex.sl.services;

import android.content.Intent;

import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.Preferences;

/**
 * This class listens for token refresh of GCM and registers the device again.
 */
public class InstanceIDListenerService extends com.google.android.gms.iid.InstanceIDListenerService {

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // since our RegisterDeviceIntentService has the code to register automatically, we simply need to run this service here.

        //call our Register Intent Service here.
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_GCM_REGISTERED, false, getApplicationContext());

        // this will get a new GCM token and refresh it.
        startService(new Intent(getApplicationContext(), RegisterDeviceIntentService.class));
    }
}
