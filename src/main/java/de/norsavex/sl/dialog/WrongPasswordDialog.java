/*
 * Shows a wrong-password dialog with an optional title and message and three buttons: try again,
 * forgot password and cancel. The setters return the dialog, so a caller can chain setTitle,
 * setMessage and setListener before calling show. Try again and forgot password notify the
 * optional listener and then dismiss the dialog; cancel only cancels it.
 */
package de.norsavex.sl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norsavex.sl.R;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;

public class WrongPasswordDialog extends Dialog {

    @BindView(R.id.dialog_password_title)
    TextView txtTitle;
    @BindView(R.id.dialog_password_message)
    TextView txtMessage;
    @BindView(R.id.dialog_password_button_try_again)
    Button buttonTryAgain;
    @BindView(R.id.dialog_password_button_forgot_password)
    Button buttonForgotPassword;
    @BindView(R.id.dialog_password_button_cancel)
    Button buttonCancel;

    /**
     * May stay null; the click handlers check for that, so the dialog works without a listener.
     */
    private WrongPasswordDialogListener mListener;

    public static WrongPasswordDialog createInstance(Context context) {
        return new WrongPasswordDialog(context);
    }

    public WrongPasswordDialog(Context context) {
        super(context);
        // Has to come before setContentView, since Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sl_dialog_wrong_password);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        // animations
        ViewUtils.setOnClickBackgroundColorAnimation(buttonTryAgain,
                buttonForgotPassword, buttonCancel);

        // Starts both text views with empty strings, which the setters hide whenever
        // TextUtils.isEmpty holds.
        setTitle("");
        setMessage("");
    }

    public WrongPasswordDialog setTitle(String title) {
        txtTitle.setText(title);
        // For example, setTitle("Session expired") shows the title view, while an empty title
        // collapses it with GONE so it takes up no space.
        txtTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public WrongPasswordDialog setMessage(String message) {
        txtMessage.setText(message);
        txtMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    public WrongPasswordDialog setListener(WrongPasswordDialogListener listener) {
        mListener = listener;
        return this;
    }

    @OnClick(R.id.dialog_password_button_try_again)
    protected void onTryAgainButtonClick() {
        if(mListener != null) mListener.onTryAgainClick();
        dismiss();
    }

    @OnClick(R.id.dialog_password_button_forgot_password)
    protected void onForgotPasswordButtonClick() {
        if(mListener != null) mListener.onForgotPasswordClick();
        dismiss();
    }

    @OnClick(R.id.dialog_password_button_cancel)
    protected void onCancelButtonClick() {
        // cancel() fires any OnCancelListener set on the dialog and dismisses it, but the
        // WrongPasswordDialogListener is not told.
        cancel();
    }

    public interface WrongPasswordDialogListener {
        void onForgotPasswordClick();
        void onTryAgainClick();
    }
}
