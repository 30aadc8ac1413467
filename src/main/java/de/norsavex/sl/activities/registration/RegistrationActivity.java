/*
 * Runs the sign-up screen, where the user enters a username and phone number. When the launching
 * intent carries a valid phone number, that number is used and the phone row is hidden. On OK,
 * checkEditTexts validates the input and fills the shared phone, name and email fields, which
 * onOkClick then sends to UsersAPI.registerUser. A successful call stores the session and opens
 * EnterCodeActivity with the phone number. A failed call shows a toast chosen by status code. Back
 * always leads to LoginActivity.
 */
package de.norsavex.sl.activities.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.RegisterListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.login.EnterCodeActivity;
import de.norsavex.sl.activities.login.LoginActivity;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.KeyBoardUtils;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.Utils;
import de.norsavex.sl.utils.ViewUtils;
import de.norsavex.sl.views.ProgressButton;

public class RegistrationActivity extends PermissionActivity {


    @BindView(R.id.register_ok)
    ProgressButton okButton;
    @BindView(R.id.register_telefon)
    EditText phoneEt;
    @BindView(R.id.register_email)
    EditText emailEt;
    @BindView(R.id.register_username)
    EditText usernameEt;
    @BindView(R.id.register_email_layout)
    LinearLayout emailLayout;
    @BindView(R.id.register_telefon_layout)
    LinearLayout phoneLayout;

    @BindView(R.id.actionbar_back)
    ImageView backButton;

    /**
     * A non-null userPhone means the number came from the intent and passed validation; while it
     * is set, the phone EditText is hidden and its text is ignored.
     */
    private String phone, userPhone, email, name;
    private Context mContext;

    private final String TAG = "RegistrationActivity";
    /**
     * Extra key that callers use to pass in a phone number already known; onCreate reads it.
     */
    public static final String USER_PHONENUMBER_REGISTER_KEY = "user_phonenumber_register";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        ButterKnife.bind(this);
        mContext = this;
        // The passed number is formatted to international form first, so isPhoneNumberValid checks
        // the same string that is later registered. An invalid result is reset to null, which
        // keeps the phone row visible for manual entry.
        if(getIntent().hasExtra(USER_PHONENUMBER_REGISTER_KEY)){
            try{
                String intentPhoneNumber = getIntent().getStringExtra(USER_PHONENUMBER_REGISTER_KEY);
                userPhone = Utils.getFormattedPhoneNumberInternational(intentPhoneNumber);
                if(Utils.isPhoneNumberValid(userPhone))
                    phoneLayout.setVisibility(View.GONE);
                else
                    userPhone = null;
            }catch (Exception e){
                // A failure here is only printed; onCreate still reaches init, so the screen opens
                // either way.
                e.printStackTrace();
            }
        }
        init();
    }

    private void init(){

        // The email row is hidden, so the email sent on OK is whatever emailEt holds, lowercased
        // and trimmed.
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{okButton});
        backButton.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.GONE);

    }

    @OnClick(R.id.register_ok)
    protected void onOkClick() {
        // The keyboard is hidden before validation so any toast from checkEditTexts is not covered
        // by it.
        KeyBoardUtils.hideKeyboard(mContext, okButton);
        if (checkEditTexts()) {
            // These values repeat what checkEditTexts has just stored, so the request uses the
            // same trimmed and formatted input that was validated.
            email = emailEt.getText().toString().trim().toLowerCase();
            name = usernameEt.getText().toString().trim();
            if(userPhone == null)
                phone = Utils.getFormattedPhoneNumberInternational(phoneEt.getText().toString().trim());
            else
                phone = userPhone;

            // Both preferences are written before the request starts, so the phone is stored and
            // the completion flag is false even when registration fails.
            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_REGISTRATION_COMPLETE, false, mContext);
            Preferences.setStringPreference(AppConstants.PREFS_KEY_PHONE, phone, mContext);

            // Both callbacks reset the button's loading state. This activity is not finished on
            // success, so going back from EnterCodeActivity returns here.
            UsersAPI.registerUser(mContext, email, phone, name, new RegisterListener() {
                @Override
                public void onSuccess(SLMSession session) {
                    SessionCache.setCurrentSession(mContext, session);
                    // The phone extra is the international-format number, and verified=false tells
                    // the code screen that this number comes from a new registration.
                    startActivity(new Intent(mContext,EnterCodeActivity.class)
                            .putExtra("phone",phone)
                            .putExtra("verified",false));
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                    okButton.setLoading(false);
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // Codes other than the three named constants fall through to the generic error
                    // toast.
                    okButton.setLoading(false);
                    // -1: slow network, -2: no network
                    if (statusCode == ApiConstants.ERROR_CODE_USER_ALREADY_EXIST)
                        AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_user_already_exists));
                    else if (statusCode == ApiConstants.ERROR_CODE_TIMEOUT)
                        AndroidUtils.showLongToast(mContext, R.string.toast_network_slow);
                    else if (statusCode == ApiConstants.ERROR_CODE_NO_CONNECTION)
                        AndroidUtils.showLongToast(mContext, R.string.toast_network);
                    else
                        AndroidUtils.showLongToast(mContext, getResources().getString(R.string.toast_default_error));

                }
            });

        } else {
            okButton.setLoading(false);
        }

    }


    /**
     * Returns true only when the whole string matches Android's built-in email pattern; an empty
     * string does not match.
     */
    private boolean checkEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * As a side effect, this fills email, name and phone. It returns true only when name and phone
     * are non-empty, the phone is valid and the name has at least 5 characters. Each failure shows
     * exactly one toast, checked in that order. Example: "  Anna " trims to "Anna" (length 4), so
     * with a valid phone the too-short toast appears and false is returned. Email is never
     * checked.
     */
    private boolean checkEditTexts() {
        email = emailEt.getText().toString().trim().toLowerCase();
        name = usernameEt.getText().toString().trim();
        if(userPhone == null)
            phone = Utils.getFormattedPhoneNumberInternational(phoneEt.getText().toString().trim());
        else
            phone = userPhone;
        if (!TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(phone) ) {
            if(!Utils.isPhoneNumberValid(phone))
                AndroidUtils.showLongToast(mContext, SLApplication.getAppString(R.string.toast_phone));
            else if (name.length() < 5)
                AndroidUtils.showLongToast(mContext, SLApplication.getAppString(R.string.toast_username_too_short));
            else
            return true;
        } else {

            AndroidUtils.showLongToast(mContext, SLApplication.getAppString(R.string.toast_fillallfields));
        }
        return false;
    }


    @OnClick(R.id.actionbar_back)
    protected void onBackClick() {
        onBackPressed();
    }

    /**
     * Replaces the default back behaviour: LoginActivity is started with a left-to-right slide,
     * and this screen is finished.
     */
    @Override
    public void onBackPressed() {
        Intent loginIntent = new Intent(mContext, LoginActivity.class);
        startActivity(loginIntent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        finish();
    }
}
