/*
 * Shows AlertDialogs in the app's MyAlertDialogStyle: a message with OK, a yes/no confirmation
 * reporting to a DialogListener, and a list of permissions with a way into the app's settings
 * page. The shorter showAlertDialog forms pass on to showAlertDialogWithTitle.
 */
package de.norsavex.sl.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import de.norsavex.sl.R;

public class DialogUtils {

    /**
     * Answer of showConfirmationDialog; at most one of the two methods runs per dialog.
     */
    public interface DialogListener {
        void onAccepted();
        void onDenied();
    }

    public static void showAlertDialog(Context context, String message) {
        // A null listener means OK only closes the dialog.
        showAlertDialog(context, message, null);
    }

    /**
     * A message with one OK button; the listener (may be null) gets its click.
     */
    public static void showAlertDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
        showAlertDialogWithTitle(context, message, null, okListener);
    }

    /**
     * Like showAlertDialog, with a title above the message (none when null).
     */
    public static void showAlertDialogWithTitle(Context context, String message, String title, DialogInterface.OnClickListener okListener) {
        // The context must be able to show a window, such as an Activity.
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_string_okay, okListener)
                .show();
    }

    /**
     * Yes calls onAccepted; no, back or a touch outside call onDenied.
     */
    public static void showConfirmationDialog(Context context, String message, final DialogListener listener) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_string_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The yes button dismisses the dialog without cancelling it, so onDenied
                        // doesn't also run.
                        listener.onAccepted();
                    }
                })
                .setNegativeButton(R.string.dialog_string_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss() routes no through the cancel listener, so
                        // no, back and an outside touch share the onDenied path; with dismiss(),
                        // no would close the dialog without telling the listener.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onDenied();
                    }
                })
                .show();
    }

    /**
     * For permissions the system no longer asks for: lists them and offers the app's settings
     * page, where the user can grant them.
     */
    public static void showAlertDialogPermissionsRequired(final Activity activity, String[] permissions) {
        PackageManager packageManager = activity.getPackageManager();
        StringBuilder message = new StringBuilder();
        for (String permission : permissions) {
            CharSequence label;
            try {
                // loadLabel gives the system's readable name of the permission; an unknown name
                // falls back to the raw permission string.
                label = packageManager.getPermissionInfo(permission, 0).loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                label = permission;
            }
            // Labels go one per line, with no newline before the first; an empty array gives an
            // empty message.
            if (message.length() > 0) message.append('\n');
            message.append(label);
        }
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setMessage(message.toString())
                .setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system's details screen for this app, addressed by a package:
                        // URI holding its package name.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }
}
