/*
 * Screen where the user enters a received code to log in or to verify an account. The verified and
 * phone extras choose among three server calls: loginWithCode when verified, verify when not
 * verified and without a phone, and verifyNoAuth otherwise. The resend link picks the matching
 * resend call in the same way and allows it at most once per minute. A successful call caches the
 * session, sets the login, social and registration preferences, starts the contact and word syncs,
 * and replaces the task with ChatsActivity. Every failure hides the loading dialog and shows a
 * toast chosen by the error code.
 */
package de.norsavex.sl.activities.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.LoginListener;
import de.norrebex.slmapi.request.listeners.RegisterListener;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.application.ContactsCache;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.databases.WordsDB;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.DialogUtils;
import de.norsavex.sl.utils.KeyBoardUtils;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.Utils;
import de.norsavex.sl.utils.ViewUtils;

public class EnterCodeActivity extends PermissionActivity {

    private final String TAG = "LoginActivity";

    // UI references
    @BindView(R.id.code_edt)
    EditText codeEt;

    @BindView(R.id.enter_code_ueberpruefen)
    Button ueberpruefen;

    @BindView(R.id.enter_code_resend)
    TextView resendBtn;
    @BindView(R.id.actionbar_back)
    ImageView backButton;
    /**
     * Defaults to true, so a missing verified extra leads to the login-with-code path.
     */
    private boolean verified = true;
    /**
     * The time of the last code send, in milliseconds since the epoch.
     */
    private long lastCodeSentTime = 0;
    private Context mContext;
    private String phone;

    /**
     * Holds the latest permission result reported through the PermissionActivity callbacks.
     */
    private boolean mPermissionsGranted = false;
    /**
     * Set only by loginWithSession and checked by login.
     */
    private boolean loginClicked = false;

    /**
     * Created on the first showLoadingDialog call and reused after that.
     */
    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_code);
        ButterKnife.bind(this);

        mContext = this;

        // The alert is shown only when both critical extras are present.
        if (getIntent().hasExtra("critical_message") && getIntent().hasExtra("critical_titel")) {
            DialogUtils.showAlertDialogWithTitle(this, getIntent().getStringExtra("critical_message"), getIntent().getStringExtra("critical_titel"), null);
        }

        // Starting the clock when the screen opens also blocks a resend during the first minute,
        // since the code was sent just before this screen.
        lastCodeSentTime = System.currentTimeMillis();
        init();
    }

    private void init() {
        ViewUtils.setOnClickTextColorAnimation(ueberpruefen);
        ViewUtils.setOnClickBackgroundColorAnimation(resendBtn);
        backButton.setVisibility(View.VISIBLE);

        // Without the extra, phone stays null.
        if (getIntent() != null && getIntent().hasExtra("phone")) {
            phone = getIntent().getStringExtra("phone");
        }

        if (getIntent() != null && getIntent().hasExtra("verified")) {
            verified = getIntent().getBooleanExtra("verified", true);
        }

        // Check if OK button should be enabled.
        ueberpruefen.setEnabled(false);
        // The button state is re-checked after every edit, so it always matches the current length
        // of the text.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            public void afterTextChanged(Editable s) {
                ueberpruefen.setEnabled(validateOkButton());
            }
        };
        codeEt.addTextChangedListener(textWatcher);

        // The keyboard's Go action submits in the same way as the button. Other actions return
        // false and get the default handling.
        codeEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onOkClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The button turns on at four or more characters: "123" keeps it disabled and "1234" enables
     * it. The length counts the untrimmed text, while onOkClick trims the code before sending it.
     */
    private boolean validateOkButton() {
        return codeEt.getText().length() > 3;
    }

    @OnClick(R.id.enter_code_ueberpruefen)
    protected void onOkClick() {
        KeyBoardUtils.hideKeyboard(mContext, ueberpruefen);
        final String code = codeEt.getText().toString().trim();
        // Without a network, no request is made and no dialog appears; only a toast is shown.
        if (AndroidUtils.isNetworkAvailable(mContext)) {
            showLoadingDialog();
            // Verified accounts log in with phone and code. Otherwise the choice depends on
            // whether a phone number was passed in.
            if (verified) {

                UsersAPI.loginWithCode(mContext, phone, code, new LoginListener() {
                    @Override
                    public void onSuccess(SLMSession session) {

                        dismissLoadingDialog();
                        // The dialog is dismissed before navigating, because login finishes this
                        // activity.
                        loginWithSession(session);
                    }

                    @Override
                    public void onFailure(final int errorcode, String errormessage) {
                        dismissLoadingDialog();

                        // Timeout and no-connection codes get network toasts, and any other
                        // failure is reported as an invalid code.
                        if (errorcode == ApiConstants.ERROR_CODE_TIMEOUT) {
                            AndroidUtils.showLongToast(mContext, R.string.toast_network_slow);
                        } else if (errorcode == ApiConstants.ERROR_CODE_NO_CONNECTION) {
                            AndroidUtils.showLongToast(mContext, R.string.toast_network);
                        } else {
                            AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_invalid_code));
                        }
                    }
                });
            } else {
                // Not verified and no phone number: verify sends the code alone.
                if (TextUtils.isEmpty(phone)) {
                    UsersAPI.verify(mContext, code, new RegisterListener() {
                        @Override
                        public void onSuccess(SLMSession session) {
                            dismissLoadingDialog();
                            loginWithSession(session);
                        }

                        @Override
                        public void onFailure(final int errorcode, String errormessage) {
                            dismissLoadingDialog();
                            if (errorcode == ApiConstants.ERROR_CODE_TIMEOUT) {
                                AndroidUtils.showLongToast(mContext, R.string.toast_network_slow);
                            } else if (errorcode == ApiConstants.ERROR_CODE_NO_CONNECTION) {
                                AndroidUtils.showLongToast(mContext, R.string.toast_network);
                            } else {
                                AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_invalid_code));
                            }
                        }
                    });
                } else {
                    // verify with the phone number
                    UsersAPI.verifyNoAuth(mContext, phone, code, new LoginListener() {
                        @Override
                        public void onSuccess(SLMSession session) {
                            dismissLoadingDialog();
                            loginWithSession(session);
                        }

                        @Override
                        public void onFailure(final int errorcode, String errormessage) {
                            dismissLoadingDialog();
                            if (errorcode == ApiConstants.ERROR_CODE_TIMEOUT) {
                                AndroidUtils.showLongToast(mContext, R.string.toast_network_slow);
                            } else if (errorcode == ApiConstants.ERROR_CODE_NO_CONNECTION) {
                                AndroidUtils.showLongToast(mContext, R.string.toast_network);
                            } else {
                                AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_invalid_code));
                            }
                        }
                    });
                }
            }
        } else {
            AndroidUtils.showLongToast(mContext, getString(R.string.toast_network));
        }
    }

    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();

        if (!mPermissionsGranted) {
            mPermissionsGranted = true;
        }

    }

    @Override
    protected void onPermissionsDenied() {
        super.onPermissionsDenied();

        mPermissionsGranted = false;
    }

    private void login() {
        // Does nothing unless loginWithSession has set loginClicked first.
        if (loginClicked) {
            // Both syncs start with null listeners, so navigation does not wait for their results.
            ContactsCache.syncPhoneNumbers(null);
            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SUCCESSFULLY_LOGGED_IN, true, mContext);
            // Only the Facebook sign-in (EnterPhoneActivity) opens this screen without a phone number.
            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SOCIAL, TextUtils.isEmpty(phone), mContext);
            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_REGISTRATION_COMPLETE, true, mContext);
            WordsDB.syncDatabase(null);

            // NEW_TASK together with CLEAR_TASK removes the login screens from the back stack, so
            // pressing Back in the chat list does not return here.
            startActivity(new Intent(mContext, ChatsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
            finish();
        }
    }

    private void loginWithSession(final SLMSession session) {
        loginClicked = true;
        // The session is cached before login runs its syncs and opens the chat list.
        SessionCache.setCurrentSession(mContext, session);
        login();
    }

    @OnClick(R.id.enter_code_resend)
    protected void onResendCodeButtonClick() {
        // A resend is allowed only when more than 60000 ms have passed since the last send. For
        // example, with a send at t=0, a tap at t=59000 shows the wait toast and a tap at t=60001
        // sends. The timestamp is updated before the request, so a failed resend still starts a
        // new minute of waiting.
        if (lastCodeSentTime + 60000 < System.currentTimeMillis()) {
            lastCodeSentTime = System.currentTimeMillis();

            // Uses the same three-way choice as onOkClick, so the resent code matches the call
            // that will check it.
            if (verified) {
                UsersAPI.sendLoginCode(mContext, phone, new SimpleRequestListener() {

                    @Override
                    public void onSuccess() {
                        showCodeResentToast();
                    }

                    @Override
                    public void onFailure(int errorcode, String errormessage) {
                        showCodeResendFailedToast();
                    }
                });
            } else {
                if (TextUtils.isEmpty(phone)) {
                    UsersAPI.resendVerifyCode(mContext, new SimpleRequestListener() {
                        @Override
                        public void onSuccess() {
                            showCodeResentToast();
                        }

                        @Override
                        public void onFailure(int errorcode, String errormessage) {
                            showCodeResendFailedToast();
                        }
                    });
                } else {
                    UsersAPI.resendVerifyCodeNoAuth(mContext, phone, new SimpleRequestListener() {
                        @Override
                        public void onSuccess() {
                            showCodeResentToast();
                        }

                        @Override
                        public void onFailure(int errorcode, String errormessage) {
                            showCodeResendFailedToast();
                        }
                    });
                }
            }
        } else {
            AndroidUtils
                    .showLongToast(
                            mContext,
                            R.string.code_sent_again_failure_time);
        }

    }

    private void showCodeResentToast() {
        AndroidUtils.showLongToast(mContext,
                R.string.code_sent_again);
    }

    private void showCodeResendFailedToast() {
        AndroidUtils.showLongToast(mContext,
                R.string.code_sent_again_failure);
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition comes right after finish so the slide-back animation applies
        // to this closing screen.
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
    }

    public void showLoadingDialog() {
        // Once created, the dialog is shown again instead of being recreated.
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        } else {
            mLoadingDialog = Utils.showLoadingDialog(mContext);
        }
    }

    public void dismissLoadingDialog() {
        // Does nothing if showLoadingDialog has never been called.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
