package de.norsavex.sl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norsavex.sl.R;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;

/**
 * Custom dialog asking the user to enter a password, optionally a second time for confirmation.
 */
public class EnterPasswordDialog extends Dialog {

    @BindView(R.id.dialog_password_title)
    TextView txtTitle;
    @BindView(R.id.dialog_password_message)
    TextView txtMessage;
    @BindView(R.id.dialog_password_et)
    EditText inputPassword;
    @BindView(R.id.dialog_password_et_repeat_layout)
    TextInputLayout inputPasswordRepeatLayout;
    @BindView(R.id.dialog_password_et_repeat)
    EditText inputPasswordRepeat;
    @BindView(R.id.dialog_password_button_ok)
    Button buttonOk;

    private PasswordDialogListener mListener;
    private boolean repeatPassword = false;

    public EnterPasswordDialog(@NonNull Context context, boolean repeatPw) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sl_dialog_enter_password);
        ButterKnife.bind(this);
        this.repeatPassword = repeatPw;
        if (repeatPw) {
            inputPasswordRepeat.setVisibility(View.VISIBLE);
            inputPasswordRepeatLayout.setVisibility(View.VISIBLE);
        }
        init();
    }

    /**
     * Create a new instance of this class (optional with repeat password input).
     *
     * @param context A Context for inflating the layout of this dialog.
     * @param repeat  Whether the password has to be entered a second time.
     * @return An instance of this class, needed to invoke the public methods.
     */
    public static EnterPasswordDialog createInstance(Context context, boolean repeat) {
        return new EnterPasswordDialog(context, repeat);
    }

    /**
     * Sets up the button animation, clears title and message and enables the submit
     * button only while the password input is valid.
     */
    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{buttonOk});

        setTitle("");
        setMessage("");

        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                ViewUtils.setButtonViewEnabled(buttonOk, validInput());
            }
        };
        inputPassword.addTextChangedListener(watcher);
        ViewUtils.setButtonViewEnabled(buttonOk, false);
    }

    private boolean validInput() {
        return (inputPassword.getVisibility() == View.VISIBLE && inputPassword.getText().toString().trim().length() > 0);
    }

    private boolean validInputRepeatPassword() {
        return (validInput() && inputPasswordRepeat.getText().toString().trim().length() > 0 &&
                inputPasswordRepeat.getText().toString().equals(inputPassword.getText().toString()));
    }

    private boolean checkInput() {
        if (inputPassword.getVisibility() == View.GONE)
            return true;
        boolean valid = validInput();
        if (repeatPassword) {
            valid = validInputRepeatPassword();
            if (valid) {
                inputPasswordRepeat.setBackgroundResource(android.R.color.transparent);
                inputPasswordRepeatLayout.setErrorEnabled(false);
            } else {
                inputPasswordRepeat.setBackgroundResource(R.drawable.underline_edittext_red);
                inputPasswordRepeat.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                inputPasswordRepeatLayout.setErrorEnabled(true);
                inputPasswordRepeatLayout.setError(getContext().getResources().getString(R.string.toast_change_password_no_match));
            }
        }
        return valid;
    }

    /**
     * Sets the title of this dialog.
     *
     * @param title The title text.
     * @return This class, needed for invoking further public methods.
     */
    public EnterPasswordDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Sets the message of this dialog.
     *
     * @param message The message text.
     * @return This class, needed for invoking further public methods.
     */
    public EnterPasswordDialog setMessage(String message) {
        txtMessage.setText(message);
        txtMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Sets a hint to the EditText widget of this dialog.
     *
     * @param hint The hint text.
     * @return This class, needed for invoking further public methods.
     */
    public EnterPasswordDialog setInputHint(String hint) {
        inputPassword.setHint(hint);
        return this;
    }

    /**
     * Sets the text of the button to submit the input.
     *
     * @param text The button text.
     * @return This class, needed for invoking further public methods.
     */
    public EnterPasswordDialog setSubmitButtonText(String text) {
        buttonOk.setText(text);
        return this;
    }

    /**
     * Sets the listener to invoke on submitting this dialog.
     *
     * @param listener The PasswordDialogListener.
     * @return This class, needed for invoking further public methods.
     */
    public EnterPasswordDialog setListener(PasswordDialogListener listener) {
        mListener = listener;
        return this;
    }

    public EnterPasswordDialog setInput(boolean input) {
        inputPassword.setVisibility((input) ? View.VISIBLE : View.GONE);
        if (!input) {
            ViewUtils.setButtonViewEnabled(buttonOk, true);
        }
        return this;
    }

    public void setRepeatPassword(boolean repeat) {
        repeatPassword = repeat;
        inputPasswordRepeat.setVisibility(repeat ? View.VISIBLE : View.GONE);
        inputPasswordRepeatLayout.setVisibility(repeat ? View.VISIBLE : View.GONE);
    }

    /**
     * Listener-Interface for handling submitting the user input to the calling component.
     */
    public interface PasswordDialogListener {
        /**
         * Called on clicking the submit button.
         *
         * @param password The entered password.
         */
        void onSubmit(String password);
    }

    @OnClick(R.id.dialog_password_button_ok)
    protected void onButtonOkClick() {
        if (checkInput()) {
            String password = inputPassword.getText().toString().trim();
            if (mListener != null) {
                mListener.onSubmit(password);
            }
            dismiss();
        }
    }
}
