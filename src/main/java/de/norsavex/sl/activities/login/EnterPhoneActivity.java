/*
 * Collects a phone number for signing up with an existing access token and submits it to the user
 * registration API. While the field has focus, a TextWatcher keeps a single leading plus sign in
 * front of the digits, and the register button is enabled only once the text is long enough. A tap
 * outside the field clears the focus flag, removes a lone plus and hides the keyboard. Submitting
 * checks the number, formats it internationally, checks the network and shows a loading dialog; on
 * success it opens the code entry screen and closes this one.
 */
package de.norsavex.sl.activities.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.RegisterListener;
import de.norsavex.sl.R;
import de.norsavex.sl.application.ContactsCache;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.KeyBoardUtils;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.Utils;
import de.norsavex.sl.utils.ViewUtils;

import java.util.Locale;

public class EnterPhoneActivity extends PermissionActivity {

    @BindView(R.id.login_root)
    RelativeLayout rootLayout;
    @BindView(R.id.phone_edt)
    EditText phoneEt;
    @BindView(R.id.enter_phone_registrieren)
    Button registrieren;
    @BindView(R.id.actionbar_back)
    ImageView backButton;

    private final String TAG = "LoginActivity";

    private Context mContext;
    private ProgressDialog mLoadingDialog;
    /**
     * Read from the launching intent's "access_token" extra; stays null when the extra is absent
     * and is passed unchanged to the registration call.
     */
    private String accessToken;
    /**
     * True from the moment the field gains focus until the root layout is touched; the TextWatcher
     * only forces the leading plus while it is true, so clearing the field after focus is lost is
     * not rewritten.
     */
    private boolean focus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_phone);
        ButterKnife.bind(this);

        mContext = this;

        init();
    }

    private void init() {
        ViewUtils.setOnClickTextColorAnimation(new Button[]{registrieren});

        backButton.setVisibility(View.VISIBLE);

        // Starts disabled; afterTextChanged re-evaluates it on every edit.
        registrieren.setEnabled(false);

        if (getIntent().hasExtra("access_token")) {
            accessToken = getIntent().getStringExtra("access_token");
            Log.e("has TOken", "access token received");
        }

        /*

        Fügt das + Zeichen am Anfang der Telefonnummer ein

         */

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                //Wenn der Text nicht mit einem Plus anfängt
                if (!editable.toString().startsWith("+") && focus) {
                    boolean plus = false;
                    boolean firstSignIsPlus = false;

                    // A one-character text counts as a plus case so the cursor lands after the
                    // first digit rather than before it.
                    if (editable.toString().contains("+") || editable.toString().length() == 1)
                        plus = true;
                    if (editable.toString().length() == 1) firstSignIsPlus = true;

                    // Setting the text re-enters afterTextChanged, but the new text starts with a
                    // plus, so this branch is skipped there and the recursion stops after one
                    // pass.
                    phoneEt.setText("+" + editable.toString().replace("+", ""));

                    // Examples: typing "4" into an empty field gives "+4" with the cursor at 2;
                    // typing "4" before "+49" gives "4+49", rewritten to "+449" with the cursor at
                    // 2; deleting the only "+" leaves "", rewritten to "+" with the cursor at 1.
                    if (plus || firstSignIsPlus)
                        Selection.setSelection(phoneEt.getText(), firstSignIsPlus || editable.toString().length() > 1 ? 2 : 1);
                    else
                        Selection.setSelection(phoneEt.getText(), 1);
                }


                registrieren.setEnabled(validateOkButton());
            }
        };

        phoneEt.addTextChangedListener(textWatcher);

        phoneEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // The keyboard's Go action submits exactly like the register button; any other
                // action is reported as unhandled so the default behaviour still runs.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onOkClick();
                    handled = true;
                }

                return handled;
            }
        });

        phoneEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    focus = true;
                    // Prefills the plus on focus of an empty field; setText then runs the
                    // TextWatcher, which leaves text that already starts with a plus unchanged.
                    if (phoneEt.getText().toString().length() == 0)
                        phoneEt.setText("+");
                }
            }
        });

        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Clears the flag before touching the text so the TextWatcher does not put the
                // plus back when the field is emptied.
                focus = false;

                if (phoneEt.getText().toString().equals("+"))
                    phoneEt.setText("");

                phoneEt.clearFocus();
                rootLayout.requestFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneEt.getWindowToken(), 0);
                } catch (Exception e) {

                }
                // Returning true consumes every touch on the root layout.
                return true;
            }
        });
    }

    private boolean validateOkButton() {
        // Counts the leading plus, so "+491" (four characters) is the shortest text that enables
        // the button.
        return (phoneEt.getText().length() > 3);
    }

    @OnClick(R.id.enter_phone_registrieren)
    protected void onOkClick() {
        KeyBoardUtils.hideKeyboard(mContext, registrieren);

        String phone = phoneEt.getText().toString().trim();

        // An invalid number only shows a toast and logs the number and device country; nothing is
        // sent.
        if (!Utils.isPhoneNumberValid(phone)) {
            AndroidUtils.showLongToast(mContext, SLApplication.getAppString(R.string.toast_phone));
            Log.e("ENTER_PHONE", phone + " is not a valid phone number!");
            Log.e("ENTER_PHONE", "locale: " + Locale.getDefault().getCountry());
        } else {
            // The validated input is replaced by its international form before it is sent.
            phone = Utils.getFormattedPhoneNumberInternational(phone);

            if (AndroidUtils.isNetworkAvailable(mContext)) {
                showLoadingDialog();

                // The dialog is dismissed in both callbacks, so it never stays open after the
                // request ends.
                UsersAPI.registerFacebookUser(mContext, phone, accessToken, new RegisterListener() {
                    @Override
                    public void onSuccess(SLMSession newSession) {
                        dismissLoadingDialog();
                        // Opens code entry with "verified" set to false and finishes this screen
                        // so back does not return here.
                        startActivity(new Intent(mContext, EnterCodeActivity.class).putExtra("verified", false));
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        Log.e("Log", errorMessage);
                        dismissLoadingDialog();
                        // A 403 status means the number is already in use; every other status gets
                        // the generic error toast.
                        if (statusCode == 403) {
                            AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_registration_phonenumber_already_in_use));
                        } else {
                            AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_default_error));
                        }
                    }
                });
            } else {
                AndroidUtils.showLongToast(mContext, getString(R.string.toast_network));
            }
        }
    }

    private void loginWithSession(SLMSession session) {
        SessionCache.setCurrentSession(mContext, session);
        ContactsCache.syncPhoneNumbers(null);
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SUCCESSFULLY_LOGGED_IN, true, mContext);
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SOCIAL, true, mContext);
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_REGISTRATION_COMPLETE, true, mContext);

        startActivity(new Intent(mContext, SplashActivity.class).putExtra("fromLogin", true));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);

        finish();
    }

    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Finishes before applying the reverse slide so the closing uses left-to-right animations
        // instead of the default ones.
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
    }

    public void showLoadingDialog() {
        // Reuses the dialog created on the first call; only that first call builds a new one.
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        } else {
            mLoadingDialog = Utils.showLoadingDialog(mContext);
        }
    }

    public void dismissLoadingDialog() {
        // Safe to call before any dialog exists; it then does nothing.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
