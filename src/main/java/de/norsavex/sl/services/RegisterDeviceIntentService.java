/*
 * Gets a push token from InstanceID for the configured sender id, then registers it with the
 * server along with the app's version name and code. On success it stores a registered flag and
 * the returned device id in preferences. If the response asks for it, it also deletes all
 * translations and resyncs the words database, and it rebuilds the chat notification. Any failure
 * is only printed.
 */
package de.norsavex.sl.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.models.Device;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.RegisterDeviceListener;
import de.norsavex.sl.R;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.databases.WordsDB;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.Preferences;

/**
 * This {@link IntentService} subclass handles the registration of the device at the sl server and the retrieval
 * of the GCM token.
 */
public class RegisterDeviceIntentService extends IntentService
{
    public RegisterDeviceIntentService()
    {
        super("RegisterDeviceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        /**
         * Initiate the InstanceID & get a GCM Token
         */
        try
        {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // getToken blocks, which is acceptable on the IntentService worker thread; if it or
            // the package lookup throws, the outer catch prints the error and no registration is
            // attempted.
            String token = instanceID.getToken((SLApplication.getAppString(R.string.gcm_default_sender_id)),
                    "GCM");

            PackageInfo pInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            UsersAPI.registerDevice(getApplicationContext(), token, "google", pInfo.versionName, pInfo.versionCode, new RegisterDeviceListener()
            {
                @Override
                public void onSuccess(Device response)
                {
                    // set preference
                    Preferences.setBooleanPreference(AppConstants.PREFS_KEY_GCM_REGISTERED, true, getApplicationContext());
                    Preferences.setStringPreference(AppConstants.PREFS_KEY_DEVICE_ID, response.getDeviceID(), getApplicationContext());
                    // log the registration
                    Log.e("GCM_TOKEN", "device successfully registered: " + response.getDeviceID() + " " + response.getTokenProvider());
                    // if requested by the server, delete and sync the db and rebuild notification
                    if (response.getClearDB()) {
                        // The translation table is emptied before syncDatabase is started.
                        SLMDB.getInstance().daoSession().getTranslationDao().deleteAll();
                        WordsDB.syncDatabase(new WordsDB.OnFinishListener()
                        {
                            @Override
                            public void onFinish()
                            {

                                // With clearDB set, the notification is rebuilt twice: once right
                                // away below and again here after the sync. Both use rebuild mode,
                                // so neither replays sound, vibration or lights.
                                NotificationHelper.rebuildNotification(getApplicationContext());
                            }

							// Sync errors are ignored; the immediate rebuild below has already
							// run.
							@Override
							public void onError(String errorMessage)
							{

							}
						});
					}
					// rebuild the notification
					NotificationHelper.rebuildNotification(getApplicationContext());
				}

                @Override
                public void onFailure(int statusCode, String message)
                {
                    // Preferences are left unchanged on failure, so the registered flag and device
                    // id keep their previous values.
                    String error = "Error while registering device token on sl server.";
                    new Exception(error).printStackTrace();
                }
            });


        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
