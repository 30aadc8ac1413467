/*
 * Runs the phone-number login screen and a Facebook sign-in alternative. init sets up the number
 * field, whose watcher strips unwanted characters and toggles the OK button; it also prefills the
 * number from preferences or the device and shows a notice dialog chosen by the open-type extra.
 * On the OK path, onOkClick may offer a corrected number and then hands over to
 * proceedWithPhoneNumber, which requests a login code and routes to code entry, registration or a
 * code resend depending on the status returned. The Facebook path registers one callback on first
 * use, relies on onActivityResult forwarding results to it, and onDestroy unregisters it.
 */
package de.norsavex.sl.activities.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.rilixtech.CountryCodePicker;

import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.RegisterListener;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.registration.RegistrationActivity;
import de.norsavex.sl.application.ContactsCache;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.dialog.EnterPasswordDialog;
import de.norsavex.sl.dialog.PhoneNumberSuggestionDialog;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.DialogUtils;
import de.norsavex.sl.utils.KeyBoardUtils;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.Utils;
import de.norsavex.sl.utils.ViewUtils;
import de.norsavex.sl.views.ProgressButton;

import java.util.Arrays;

public class LoginActivity extends PermissionActivity {

    /**
     * Intent extra key and its accepted values; init compares the extra against these to pick
     * which notice dialog to show, and any other value shows none.
     */
    public static final String OPEN_TYPE_KEY = "Open_type";
    public static final String OPEN_TYPE_LOGOUT = "Open_type_logout";
    public static final String OPEN_TYPE_LOGOUT_FORCE_ACCOUNT_DELETED = "Open_type_logout_force_account_deleted";
    public static final String OPEN_TYPE_DELETE = "Open_type_delete";

    @BindView(R.id.login_ok_button)
    ProgressButton okButton;

    @BindView(R.id.login_facebook_button)
    ProgressButton facebookButton;

    @BindView(R.id.login_telefonnummer_ccp)
    CountryCodePicker telefonEtCCP;

    @BindView(R.id.login_telefonnummer)
    AppCompatEditText telefonEt;

    @BindView(R.id.environment_switch_layout)
    View environmentSwitchLayout;

    @BindView(R.id.environment_switch)
    Switch environmentSwitch;

    @BindView(R.id.login_root)
    RelativeLayout rootLayout;

    /**
     * Created lazily on the first Facebook click and kept for the activity's lifetime, so a null
     * value means no Facebook callback is registered yet.
     */
    private CallbackManager mCallbackManager;
    private Context mContext;
    private final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
        mContext = this;

        // Both extras must be present; if either is missing, no alert is shown even when the other
        // is set.
        if(getIntent().hasExtra("critical_message") && getIntent().hasExtra("critical_titel")) {
            DialogUtils.showAlertDialogWithTitle(this, getIntent().getStringExtra("critical_message"), getIntent().getStringExtra("critical_titel"), null);
        }

        init();
        initEnvironmentSwitch();
    }

    private void init() {
        telefonEtCCP.registerPhoneNumberTextView(telefonEt);

        // Keeps the field limited to digits and whitespace and keeps the OK button in step with
        // the current content.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                String inputPlain = s.toString();

                final StringBuilder input = new StringBuilder(inputPlain);

                // The loop runs backwards so that deleteCharAt only shifts characters that have
                // already been checked. For example, "12-3a" becomes "123".
                for(int i = input.length()-1; i >= 0; --i) {
                    final char character = input.charAt(i);
                    final boolean isAllowed = Character.isDigit(character) || Character.isWhitespace(character);
                    if(!isAllowed) {
                        input.deleteCharAt(i);
                    }
                }

                final String inputTrimmed = input.toString();

                // setText fires this watcher again, but the second pass finds nothing to strip, so
                // the strings match and the recursion stops. The cursor is moved to the end
                // because setText would otherwise reset it.
                if (!inputPlain.equals(inputTrimmed)) {
                    telefonEt.setText(inputTrimmed);
                    telefonEt.setSelection(inputTrimmed.length());
                }

                setOkButton(validateOkButton());
            }
        };

        telefonEt.addTextChangedListener(textWatcher);
        telefonEt.setSelectAllOnFocus(true);
        // The keyboard's Go action submits the form the same way as tapping the OK button; other
        // actions return false so default handling applies.
        telefonEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onOkClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Tapping anywhere on the background moves focus off the number field and hides the
        // keyboard. Returning true consumes the touch.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // hide soft input
                telefonEt.clearFocus();
                rootLayout.requestFocus();

                // Any failure to get or use the input manager is ignored, which leaves the
                // keyboard as it is.
                try {
                    InputMethodManager inputManager = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(telefonEt.getWindowToken(), 0);
                } catch (Exception e) {
                }
                return true;
            }
        });

        // Each open type shows the same kind of acknowledgement dialog with no input field; only
        // the message text differs.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String open_type = getIntent().getExtras().getString(OPEN_TYPE_KEY);
            if (open_type != null) {
                if (open_type.equals(OPEN_TYPE_LOGOUT)) {
                    EnterPasswordDialog.createInstance(mContext, false)
                            .setMessage(getResources().getString(R.string.dialog_signout))
                            .setSubmitButtonText(getResources().getString(R.string.dialog_string_okay))
                            .setInput(false)
                            .show();
                } else if (open_type.equals(OPEN_TYPE_LOGOUT_FORCE_ACCOUNT_DELETED)) {
                    EnterPasswordDialog.createInstance(mContext, false)
                            .setMessage(getResources().getString(R.string.dialog_signout_force))
                            .setSubmitButtonText(getResources().getString(R.string.dialog_string_okay))
                            .setInput(false)
                            .show();
                } else if (open_type.equals(OPEN_TYPE_DELETE)) {
                    EnterPasswordDialog.createInstance(mContext, false)
                            .setMessage(getResources().getString(R.string.dialog_delete_account))
                            .setSubmitButtonText(getResources().getString(R.string.dialog_string_okay))
                            .setInput(false)
                            .show();
                }
            }
        }

        // set click listeners with animations on buttons
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{okButton, facebookButton});

        // A number saved by a previous successful submit takes priority; the device's own number
        // is only a fallback.
        String number = Preferences.getStringPreference(AppConstants.PREFS_KEY_PHONE, mContext);
        if (TextUtils.isEmpty(number)) {
            number = Utils.getFormattedPhoneNumberInternational(Utils.getOwnPhoneNumber(this));
        }

        if (!TextUtils.isEmpty(number)) {
            // Drops everything up to and including the first space, since the country code comes
            // from the picker. For "+49 151 234", indexOf gives 3, so the field gets "151 234".
            // With no space, the value is 0 and the field stays empty.
            final int firstWhiteSpace = number.indexOf(" ") + 1;
            if (firstWhiteSpace > 0 && number.length() > firstWhiteSpace) {
                telefonEt.setText(number.substring(firstWhiteSpace));
            }
        }

        // Sets the initial button state, because the watcher only runs on later text changes.
        setOkButton(validateOkButton());
    }

    private void initEnvironmentSwitch() {
        // The environment switch is always hidden, so environmentSwitch is bound but never shown.
        environmentSwitchLayout.setVisibility(View.GONE);
    }

    /**
     * The button is enabled for any non-empty text; full validation happens on submit in
     * proceedWithPhoneNumber.
     */
    private boolean validateOkButton() {
        if (telefonEt.getText().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void setOkButton(boolean enabled) {
        // activate/disable login button
        okButton.setEnabled(enabled);
        if (enabled) {
            okButton.animate().setDuration(200).alpha(1).start();
        } else {
            okButton.animate().setDuration(200).alpha(0.4f).start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCallbackManager != null) {
            LoginManager.getInstance().unregisterCallback(mCallbackManager);
        }
    }

    @OnClick(R.id.login_ok_button)
    protected void onOkClick() {

        KeyBoardUtils.hideKeyboard(mContext, okButton);

        okButton.setLoading(false);
        // The picker combines its selected country code with the field's text to build the full
        // number.
        final String phone = Utils.getFormattedPhoneNumberInternational(telefonEtCCP.getFullNumberWithPlus());

        try {
            // strip a duplicated or zero-prefixed country code from the entered number
            final String formattedCountryCode = telefonEtCCP.getSelectedCountryCode();
            // Drops the leading "+" and the picker's country code, then removes a repeated code
            // typed by the user, with or without "00" or "0". For example, with code "49" and
            // "+49004915112345": after the substring it is "004915112345", after the "00" check
            // "4915112345", after the code check "15112345", and the result is "+4915112345".
            String fullNumber = phone.replace(" ", "").substring(formattedCountryCode.length() + 1);
            if (fullNumber.startsWith("00")) {
                fullNumber = fullNumber.substring(2);
            }
            if (fullNumber.startsWith(formattedCountryCode)) {
                fullNumber = fullNumber.substring(formattedCountryCode.length());
            }
            if (fullNumber.startsWith("0" + formattedCountryCode)) {
                fullNumber = fullNumber.substring(formattedCountryCode.length() + 1);
            }
            fullNumber = telefonEtCCP.getSelectedCountryCodeWithPlus() + fullNumber;

            if (Utils.isPhoneNumberValid(fullNumber)) {
                fullNumber = Utils.getFormattedPhoneNumberInternational(fullNumber);
            }

            // If cleanup changed the number, the user picks between the suggestion and the
            // original. The return stops this method from also submitting, because the dialog
            // callbacks do that.
            if (phone != null && !phone.equals(fullNumber)) {
                PhoneNumberSuggestionDialog.showDialog(mContext, fullNumber, new PhoneNumberSuggestionDialog.PhoneSuggestionButtonListener() {
                    @Override
                    public void onAccept(String newPhoneNumber) {
                        proceedWithPhoneNumber(newPhoneNumber);
                    }

                    @Override
                    public void onSkip() {
                        proceedWithPhoneNumber(phone);
                    }
                });
                return;
            }
        } catch (Exception ex) {

        }

        // Reached when no suggestion was needed or when the cleanup threw, for example on a number
        // shorter than the country code; either way the number is submitted unchanged.
        proceedWithPhoneNumber(phone);
    }

    private void proceedWithPhoneNumber(final String phone) {

        // Invalid or empty numbers stop here with a toast and the button left idle.
        if (TextUtils.isEmpty(phone) || !Utils.isPhoneNumberValid(phone)) {
            okButton.setLoading(false);
            AndroidUtils.showLongToast(mContext, SLApplication.getAppString(R.string.toast_phone));
            return;
        }

        okButton.setLoading(true);
        // Saved before the request, so init prefills this number on the next visit even if the
        // request fails.
        Preferences.setStringPreference(AppConstants.PREFS_KEY_PHONE, phone, mContext);

        UsersAPI.sendLoginCode(mContext, phone, new SimpleRequestListener() {
            @Override
            public void onSuccess() {
                okButton.setLoading(false);
                // verified=true tells the code screen that this is a login code for an existing,
                // verified account; the unverified branch below passes false.
                startActivity(new Intent(mContext, EnterCodeActivity.class).putExtra("phone", phone).putExtra("verified", true));
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
            }

            @Override
            public void onFailure(int statuscode, String responseString) {
                okButton.setLoading(false);
                // An unknown number starts registration with the number prefilled, marks the
                // account as non-social, and finishes this screen so that Back does not return
                // here.
                if (statuscode == ApiConstants.ERROR_CODE_LOGIN_USER_DOES_NOT_EXIST) {
                    Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SOCIAL, false, mContext);
                    Intent registerActIntent = new Intent(mContext, RegistrationActivity.class);
                    registerActIntent.putExtra(RegistrationActivity.USER_PHONENUMBER_REGISTER_KEY, phone);
                    startActivity(registerActIntent);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                    finish();
                } else if (statuscode == ApiConstants.ERROR_CODE_USER_NOT_VERIFIED) {
                    // Phonenumber existiert in der Datenbank, ist aber noch nicht verifiziert --> Neuen Verifiziercode senden und
                    // Eingabeansicht zum Verifizieren aktivieren
                    UsersAPI.resendVerifyCodeNoAuth(mContext, phone, new SimpleRequestListener() {
                        @Override
                        public void onSuccess() {
                            startActivity(new Intent(mContext, EnterCodeActivity.class).putExtra("phone", phone).putExtra("verified", false));
                            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                        }

                        @Override
                        public void onFailure(int statuscode, String responseString) {
                            AndroidUtils.showLongToast(mContext, R.string.toast_login_error);
                        }
                    });
                } else if (statuscode == ApiConstants.ERROR_CODE_TIMEOUT) {
                    AndroidUtils.showLongToast(mContext, R.string.toast_network_slow);
                } else if (statuscode == ApiConstants.ERROR_CODE_NO_CONNECTION) {
                    AndroidUtils.showLongToast(mContext, R.string.toast_network);
                } else {
                    AndroidUtils.showLongToast(mContext, R.string.toast_login_error);
                }
            }
        });
    }

    @OnClick(R.id.login_facebook_button)
    protected void onFacebookClick() {
        KeyBoardUtils.hideKeyboard(mContext, facebookButton);

        if (AndroidUtils.isNetworkAvailable(mContext)) {
            final LoginManager fbLoginManager = LoginManager.getInstance();

            // Registering only once prevents repeat clicks from stacking callbacks on the shared
            // LoginManager, which would trigger the server call once for each callback.
            if (mCallbackManager == null) {
                mCallbackManager = CallbackManager.Factory.create();
                fbLoginManager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {

                        // Exchanges the Facebook access token for an app session on the server.
                        UsersAPI.registerFacebookUser(mContext, null, loginResult.getAccessToken().getToken(), new RegisterListener() {

                            @Override
                            public void onSuccess(SLMSession session) {
                                ContactsCache.syncPhoneNumbers(null);

                                Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SUCCESSFULLY_LOGGED_IN, true, mContext);
                                Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SOCIAL, true, mContext);
                                // The splash screen is started with fromLogin set, and this
                                // activity finishes so that login is not left on the back stack.
                                startActivity(new Intent(mContext, SplashActivity.class).putExtra("fromLogin", true));
                                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                                finish();
                                facebookButton.setLoading(false);
                            }

                            @Override
                            public void onFailure(int statuscode, String responseString) {
                                facebookButton.setLoading(false);
                                // 403 is the only status that leads to phone entry; the Facebook
                                // token is passed along so that screen can complete the link.
                                if (statuscode == 403) {
                                    // Facebook Nutzer ist noch nicht registriert
                                    startActivity(new Intent(mContext, EnterPhoneActivity.class).putExtra("access_token", loginResult.getAccessToken().getToken()));
                                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                                } else
                                    // Invalid Accesstoken or other server error
                                    AndroidUtils.showLongToast(mContext, getString(R.string.toast_default_error));
                            }
                        });


                    }

                    @Override
                    public void onCancel() {
                        facebookButton.setLoading(false);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e("FACEBOOK", "error logging in: " + e.getMessage());
                        // An authorization error while a token is still cached clears that token
                        // and retries once from the top. The callback already exists, so the retry
                        // goes straight to a fresh login.
                        if (e instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                onFacebookClick();
                                return;
                            }
                        }
                        facebookButton.setLoading(false);
                        AndroidUtils.showLongToast(mContext, getString(R.string.toast_default_error));
                    }
                });
            }

            // Opens the Facebook login flow with these read permissions; its result comes back
            // through onActivityResult.
            fbLoginManager.logInWithReadPermissions(this, Arrays.asList("email", "user_friends"));
        } else {
            // With no network, login is not attempted; the button is reset and a toast is shown.
            facebookButton.setLoading(false);
            AndroidUtils.showLongToast(mContext, getString(R.string.toast_network));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the registered Facebook callback would never receive the login
        // result.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen outright instead of using the default back handling.
        finish();
    }
}
