/*
 * Checks runtime permissions against the application context and requests either single
 * permissions or a batch from an Activity. Each request method passes its own request code, so the
 * result delivered to the activity's onRequestPermissionsResult can be matched to the call that
 * made it.
 */
package de.norsavex.sl.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import de.norsavex.sl.application.SLApplication;

public class PermissionCompat {

    /**
     * Id to identify a permission request.
     */
    public static final int PERMISSION_REQUEST_CODE_READ_PHONE_STATE = 0;
    /**
     * The codes are distinct small integers from 0 to 3; a new code must differ from these for
     * results to stay distinguishable.
     */
    public static final int PERMISSION_REQUEST_CODE_READ_CONTACTS = 1;
    public static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;

    public static final int PERMISSION_REQUEST_CODE_MULTIPLE = 3;


    /**
     * Uses the application context, so the answer does not depend on any Activity; returns true
     * only for PERMISSION_GRANTED.
     */
    public static boolean hasPermission(@NonNull String permission){
        return ContextCompat.checkSelfPermission(SLApplication.getAppContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissionReadPhoneState(@NonNull Activity thisActivity) {
        ActivityCompat.requestPermissions(
                thisActivity,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                PERMISSION_REQUEST_CODE_READ_PHONE_STATE);
    }

    public static void requestPermissionReadContacts(@NonNull Activity thisActivity) {
        ActivityCompat.requestPermissions(
                thisActivity,
                new String[]{Manifest.permission.READ_CONTACTS},
                PERMISSION_REQUEST_CODE_READ_CONTACTS);
    }

    public static void requestPermissionWriteExternalStorage(@NonNull Activity thisActivity) {
        ActivityCompat.requestPermissions(
                thisActivity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
    }

    /**
     * All batched permissions share code 3, so the result callback must inspect its permission
     * array to tell them apart.
     */
    public static void requestPermissionMultiple(@NonNull Activity thisActivity, @NonNull String[] permissions) {
        ActivityCompat.requestPermissions(
                thisActivity,
                permissions,
                PERMISSION_REQUEST_CODE_MULTIPLE);
    }

}
