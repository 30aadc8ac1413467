/*
 * Runs the account settings screen, which offers logout, account deletion and a reset of the
 * message encryption password. Logout and deletion each ask for confirmation in a yes/no dialog,
 * then hand off to one shared LogoutManager. The password reset is triggered by an intent extra,
 * checked both when the activity is created and whenever a new intent reaches an existing
 * instance, and it ends with a confirmation dialog after Encryptor stores the new password. Back
 * always returns to SettingsActivity.
 */
package de.norsavex.sl.activities.settings.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norsavex.sl.R;
import de.norsavex.sl.activities.settings.SettingsActivity;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.dialog.EnterPasswordDialog;
import de.norsavex.sl.utils.Encryptor;
import de.norsavex.sl.utils.ViewUtils;

public class SettingsAccountActivity extends PermissionActivity {

    private final String TAG = SettingsAccountActivity.class.getSimpleName();
    /**
     * Boolean intent extra. When it is true, the screen opens the new-password dialog as soon as
     * it handles the intent.
     */
    public static final String EXTRA_RESET_SL_ENCRYPTION_PASSWORD = "SettingsAccountActivity.EXTRA.resetSlEncryptionPassword";
    private Context mContext;
    /**
     * Built during field initialization with this activity. It only stores the reference, and its
     * methods are called later, from click handlers.
     */
    private LogoutManager mLogoutManager = new LogoutManager(this);

    @BindView(R.id.acc_logout_layout) RelativeLayout logoutButton;
    @BindView(R.id.acc_delete_layout) RelativeLayout deleteButton;
    @BindView(R.id.actionbar_back) ImageView actionbarBack;
    @BindView(R.id.actionbar_text_right) TextView actionbarText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);
        ButterKnife.bind(this);
        mContext = this;
        init();
    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(logoutButton, deleteButton);

        actionbarText.setText(getString(R.string.settings_acc));
        ViewUtils.setViewsVisibility(new View[]{actionbarBack, actionbarText}, View.VISIBLE);
        // The intent extra is checked at the end of setup, so the dialog can appear over the fully
        // initialised screen.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handling the new intent too lets a reset request reach an instance that is already
        // running.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra counts as false, so ordinary launches show no dialog.
            boolean resetSlEncryptionPassword = intent.getBooleanExtra(EXTRA_RESET_SL_ENCRYPTION_PASSWORD, false);
            if (resetSlEncryptionPassword) {
                showTypeNewPasswordDialog();
            }
        }
    }

    private void showTypeNewPasswordDialog() {
        EnterPasswordDialog.createInstance(mContext, true)
                .setTitle(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_new_password))
                .setMessage(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_new_password_description))
                .setSubmitButtonText(mContext.getResources().getString(R.string.dialog_string_confirm))
                .setListener(new EnterPasswordDialog.PasswordDialogListener() {
                    @Override
                    public void onSubmit(String password) {
                        // The password is stored as soon as it is submitted. The second dialog,
                        // with input turned off, only confirms the change.
                        Encryptor.setPasswordSlEncryption(password);
                        EnterPasswordDialog.createInstance(mContext, false)
                                .setTitle(getResources().getString(R.string.dialog_string_success))
                                .setMessage(getResources().getString(R.string.dialog_enter_password_string_changed_sl_encryption_password))
                                .setSubmitButtonText(getResources().getString(R.string.dialog_string_got_it))
                                .setInput(false)
                                .show();
                    }
                })
                .show();
    }

    @OnClick(R.id.acc_logout_layout)
    protected void onLogoutClick() {
        // Logout runs only after the user confirms. "No" just closes the dialog.
        new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
                .setTitle(null)
                .setMessage(R.string.dialog_logout_string_question)
                .setPositiveButton(R.string.dialog_string_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mLogoutManager.doLogout();
                    }
                })
                .setNegativeButton(R.string.dialog_string_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @OnClick(R.id.acc_delete_layout)
    protected void onDeleteClick() {
        new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
                .setTitle(null)
                .setMessage(R.string.account_delete_title)
                .setPositiveButton(R.string.dialog_string_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Deletion also waits for confirmation. Failures are reported by
                        // LogoutManager, not here.
                        mLogoutManager.deleteAccount();
                    }
                })
                .setNegativeButton(R.string.dialog_string_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back goes explicitly to SettingsActivity with a slide transition and closes this screen.
        startActivity(new Intent(mContext, SettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        finish();
    }
}
