/*
 * Runs the chat password settings screen and the dialogs that create, verify and change the local
 * encryption password and set its recovery timespan. After the layout is bound, init asks
 * Encryptor whether a password is stored, sets the button label and recovery section to match, and
 * then lets handleIntent open the new-password dialog straight away if the launch asked for a
 * reset. Dialog callbacks chain into one another: a correct current password leads to the
 * new-password dialog, and a first-time password leads on to the timespan dialog before the
 * success notice. Each navigation out of the screen starts the next activity and finishes this
 * one.
 */
package de.norsavex.sl.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.login.LoginActivity;
import de.norsavex.sl.activities.settings.account.SettingsAccountPasswordActivity;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.dialog.EnterPasswordDialog;
import de.norsavex.sl.dialog.PasswordRecoveryDialog;
import de.norsavex.sl.dialog.WrongPasswordDialog;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.Encryptor;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;

public class SettingsChatPasswortActivity extends PermissionActivity {
    private final String TAG = "SettingsAccountActivity";

    /**
     * Boolean intent extra; when true, handleIntent opens the new-password dialog in change mode
     * without asking for the current password first.
     */
    public static final String EXTRA_RESET_SL_ENCRYPTION_PASSWORD = "SettingsAccountActivity.EXTRA.resetSlEncryptionPassword";

    /**
     * Holds this activity as the Context for dialogs and intents; it is set in onCreate, so it is
     * null before then.
     */
    private Context mContext;

    @BindView(R.id.acc_pw_layout)
    RelativeLayout pwButton;
    @BindView(R.id.acc_encryption_pw_layout)
    RelativeLayout encryptionPwButton;
    @BindView(R.id.acc_encryption_pw_recovery_layout)
    RelativeLayout encryptionPwRecoveryButton;
    @BindView(R.id.acc_encryption_pw_text)
    TextView encryptionPwText;
    @BindView(R.id.acc_block_layout)
    RelativeLayout blockButton;
    @BindView(R.id.actionbar_back)
    ImageView actionbarBack;
    @BindView(R.id.actionbar_text_right)
    TextView actionbarText;
    @BindView(R.id.settings_top)
    View settingTop;

    /**
     * Wrapper around the recovery button; it is shown only while an encryption password is stored.
     */
    @BindView(R.id.recoveryAll)
    LinearLayout recoveryView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_chat_passwort);
        // Binding must follow setContentView so the annotated views exist, and must come before
        // init, which reads them.
        ButterKnife.bind(this);
        mContext = this;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Sets the views from stored state first and handles the launch intent last, so any dialog it
     * opens appears after the labels and visibility are in place.
     */
    private void init() {


        // Show 'encryption pw recovery'-button only when a password is set
        if (TextUtils.isEmpty(Encryptor.getPasswordSlEncryption())) {
            encryptionPwText.setText(R.string.account_encryption_pw_create);
            recoveryView.setVisibility(View.GONE);
        } else {
            recoveryView.setVisibility(View.VISIBLE);
            encryptionPwText.setText(R.string.account_encryption_pw);
        }


        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{pwButton, encryptionPwButton,
                encryptionPwRecoveryButton, blockButton});
        ViewUtils.setViewsVisibility(new View[]{actionbarBack, actionbarText}, View.VISIBLE);

        actionbarText.setText(getString(R.string.settings_chat_passwort));


        handleIntent(getIntent());
    }

    /**
     * Lets a later intent delivered to this existing instance trigger the same reset handling as
     * the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Defaults to false, so an intent without the extra opens no dialog.
        boolean resetSlEncryptionPassword = intent.getBooleanExtra(EXTRA_RESET_SL_ENCRYPTION_PASSWORD, false);
        if (resetSlEncryptionPassword) {
            // true selects change mode: after submit the success notice shows directly and the
            // timespan dialog is skipped.
            showTypeNewPasswordDialog(true);
        }
    }

    /**
     * Finishing after the start removes this screen from the back stack; overridePendingTransition
     * must follow startActivity to apply to that transition.
     */
    private void startNextActivity(Class activity) {
        startActivity(new Intent(mContext, activity));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        finish();
    }

    @OnClick(R.id.acc_pw_layout)
    protected void onPwClick() {
        startNextActivity(SettingsAccountPasswordActivity.class);
    }

    @OnClick(R.id.acc_encryption_pw_layout)
    protected void onEncryptionPWChangeClick() {
        // With no stored password the user creates one directly; otherwise the current one must be
        // confirmed first.
        if (TextUtils.isEmpty(Encryptor.getPasswordSlEncryption())) {
            showTypeNewPasswordDialog(false);
        } else {
            EnterPasswordDialog.createInstance(mContext, false)
                    .setTitle(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_password))
                    .setMessage(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_password_description_simple))
                    .setSubmitButtonText(mContext.getResources().getString(R.string.dialog_string_confirm))
                    .setListener(new EnterPasswordDialog.PasswordDialogListener() {
                        @Override
                        public void onSubmit(String password) {
                            // Only a correct current password leads on to the new-password dialog,
                            // opened in change mode.
                            if (Encryptor.checkPasswordSlEncryption(password)) {
                                showTypeNewPasswordDialog(true);
                            } else {
                                WrongPasswordDialog.createInstance(mContext)
                                        .setTitle(getResources().getString(R.string.dialog_enter_password_string_wrong_password))
                                        .setMessage(getResources().getString(R.string.dialog_enter_password_string_wrong_password_description))
                                        .setListener(new WrongPasswordDialog.WrongPasswordDialogListener() {
                                            @Override
                                            public void onTryAgainClick() {
                                                // Restarts the whole check, so if the password was
                                                // cleared meanwhile the create path is taken instead
                                                // of the confirm dialog.
                                                onEncryptionPWChangeClick();
                                            }

                                            @Override
                                            public void onForgotPasswordClick() {
                                                // Hands recovery to Encryptor, the same action as
                                                // the recovery button.
                                                Encryptor.handleSlEncryptionRecovery(mContext);
                                            }
                                        }).show();
                            }
                        }
                    }).show();
        }
    }

    /**
     * change is false for a first password and true when replacing one or when the reset extra
     * arrives. The new password is stored as soon as it is submitted, before any follow-up dialog,
     * and both paths then show the success notice and the recovery section.
     */
    private void showTypeNewPasswordDialog(final boolean change) {
        EnterPasswordDialog.createInstance(mContext, true)
                .setTitle(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_new_password))
                .setMessage(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_new_password_description))
                .setSubmitButtonText(mContext.getResources().getString(R.string.dialog_string_confirm))
                .setListener(new EnterPasswordDialog.PasswordDialogListener() {
                    @Override
                    public void onSubmit(String password) {
                        Encryptor.setPasswordSlEncryption(password);

                        // If this is the first time when the user enters a password show 'choose time timespan
                        //  until when messages can be recovered using this password' dialog
                        if (!change) {
                            // Opened with cancelable false; the listener below runs after any one
                            // of the four timespan choices, so the success notice follows the
                            // choice rather than the password entry.
                            showChangeTimespanForRecoveryDialog(new EnterPasswordDialog.PasswordDialogListener() {
                                // The argument is not used; this callback only signals that a
                                // timespan was chosen.
                                @Override
                                public void onSubmit(String password) {
                                    // notify user that the password has been created successfully
                                    EnterPasswordDialog.createInstance(mContext, false)
                                            .setTitle(getResources().getString(R.string.dialog_string_success))
                                            .setMessage(getResources().getString(R.string.dialog_enter_password_string_changed_sl_encryption_password))
                                            .setSubmitButtonText(getResources().getString(R.string.dialog_string_got_it))
                                            .setInput(false)
                                            .show();

                                    // update button
                                    encryptionPwText.setText(R.string.account_encryption_pw);
                                    recoveryView.setVisibility(View.VISIBLE);

                                }
                            }, false);
                        } else {
                            // notify user that the password has been changed successfully
                            EnterPasswordDialog.createInstance(mContext, false)
                                    .setTitle(getResources().getString(R.string.dialog_string_success))
                                    .setMessage(getResources().getString(R.string.dialog_enter_password_string_changed_sl_encryption_password))
                                    .setSubmitButtonText(getResources().getString(R.string.dialog_string_got_it))
                                    .setInput(false)
                                    .show();


                            // Same label and visibility update as the first-time path, so the
                            // screen shows a stored password without running init again.
                            encryptionPwText.setText(R.string.account_encryption_pw);
                            recoveryView.setVisibility(View.VISIBLE);

                        }

                    }
                }).show();
    }

    @OnClick(R.id.acc_encryption_pw_recovery_layout)
    protected void onEncryptionPWRecoveryClick() {
        Encryptor.handleSlEncryptionRecovery(mContext);
    }

    /**
     * Convenience overload that opens the timespan dialog as cancelable.
     */
    private void showChangeTimespanForRecoveryDialog(final EnterPasswordDialog.PasswordDialogListener listener) {
        showChangeTimespanForRecoveryDialog(listener, true);
    }

    /**
     * Each choice stores its Encryptor timespan value and then calls listener; when listener is
     * null only the value is stored.
     */
    private void showChangeTimespanForRecoveryDialog(final EnterPasswordDialog.PasswordDialogListener listener, boolean cancelable) {
        PasswordRecoveryDialog.createInstance(mContext). applyCancelable(cancelable)
                .setTitle(getResources().getString(R.string.dialog_password_recovery_string_change_timespan))
                .setMessage(getResources().getString(R.string.dialog_password_recovery_string_description))
                .setListener(new PasswordRecoveryDialog.PasswordRecoveryDialogListener() {
                    @Override
                    public void onTimespanInstantClick() {
                        Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.INSTANT);
                        // In case the user opened this dialog right after he finished the password setup
                        notifyListener(listener);
                    }

                    @Override
                    public void onTimespan5minClick() {
                        Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.MIN5);
                        // In case the user opened this dialog right after he finished the password setup
                        notifyListener(listener);
                    }

                    @Override
                    public void onTimespan15minClick() {
                        Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.MIN15);
                        // In case the user opened this dialog right after he finished the password setup
                        notifyListener(listener);
                    }

                    @Override
                    public void onTimespan1hClick() {
                        Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.H1);
                        // In case the user opened this dialog right after he finished the password setup
                        notifyListener(listener);
                    }

                    private void notifyListener(EnterPasswordDialog.PasswordDialogListener listener) {
                        if (listener != null) {
                            listener.onSubmit("");
                        }
                    }
                }).show();
    }

    @OnClick(R.id.acc_block_layout)
    protected void onBlockClick() {
    }

    /**
     * Asks the server to delete this device, then clears the local session on success and on
     * failure alike, so a failed request does not keep the user signed in locally.
     */
    private void unregisterDevice() {
        UsersAPI.deleteDevice(SLApplication.getAppContext(), new SimpleRequestListener() {
            @Override
            public void onSuccess() {
                clearSession();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                clearSession();
            }
        });
    }

    /**
     * Drops the current session and the stored encryption password, marks push registration as not
     * done, deletes every row of the notification, user and message tables, and returns to login.
     */
    private void clearSession() {
        // Exit
        SessionCache.setCurrentSession(SLApplication.getAppContext(), null);

        // clear password slencryption
        Encryptor.clearPasswordSlEncryption();

        String email = Preferences.getStringPreference(AppConstants.PREFS_KEY_EMAIL, mContext);
        Preferences.setStringPreference(AppConstants.PREFS_KEY_EMAIL, email, mContext); // Save Email for Login
        // Set to false so push registration is treated as not done after this logout.
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_GCM_REGISTERED, false, getApplicationContext());

        // Each deleteAll removes all rows of its table, not only those of the current user.
        SLMDB.getInstance().daoSession().getNotificationMessageDao().deleteAll();
        SLMDB.getInstance().daoSession().getUserDao().deleteAll();
        SLMDB.getInstance().daoSession().getMessageDao().deleteAll();

        // Start LoginActivity
        startActivity(new Intent(mContext, LoginActivity.class));
        // Slides in from the left, the reverse of startNextActivity, so the move reads as going
        // back.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        finish();
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * Back always starts SettingsActivity afresh and finishes this screen, instead of returning to
     * whatever lies below it on the stack.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(mContext, SettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        finish();
    }

}
