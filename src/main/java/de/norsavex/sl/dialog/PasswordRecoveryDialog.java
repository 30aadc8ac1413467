package de.norsavex.sl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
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

public class PasswordRecoveryDialog extends Dialog {

    @BindView(R.id.dialog_password_title)
    TextView txtTitle;
    @BindView(R.id.dialog_password_message)
    TextView txtMessage;
    @BindView(R.id.dialog_password_button_timespan_instant)
    Button buttonTimespanInstant;
    @BindView(R.id.dialog_password_button_timespan_5min)
    Button buttonTimespan5min;
    @BindView(R.id.dialog_password_button_timespan_15min)
    Button buttonTimespan15min;
    @BindView(R.id.dialog_password_button_timespan_1h)
    Button buttonTimespan1h;
    @BindView(R.id.dialog_password_button_cancel)
    Button buttonCancel;

    private PasswordRecoveryDialogListener mListener;

    public PasswordRecoveryDialog(@NonNull Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sl_dialog_password_recovery);
        ButterKnife.bind(this);
        init();
    }

    /**
     * Create a new instance of this class.
     *
     * @param context A Context for inflating the layout of this dialog.
     * @return An instance of this class, needed to invoke the public methods.
     */
    public static PasswordRecoveryDialog createInstance(Context context) {
        return new PasswordRecoveryDialog(context);
    }

    /**
     * Sets up the button animations and clears title and message.
     */
    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{
                buttonTimespanInstant, buttonTimespan5min, buttonTimespan15min, buttonTimespan1h, buttonCancel
        });

        setTitle("");
        setMessage("");
    }

    /**
     * Sets the title of this dialog.
     *
     * @param title The title text.
     * @return This class, needed for invoking further public methods.
     */
    public PasswordRecoveryDialog setTitle(String title) {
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
    public PasswordRecoveryDialog setMessage(String message) {
        txtMessage.setText(message);
        txtMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Sets the listener to invoke on clicking a timespan button.
     *
     * @param listener The PasswordRecoveryDialogListener.
     * @return This class, needed for invoking further public methods.
     */
    public PasswordRecoveryDialog setListener(PasswordRecoveryDialogListener listener) {
        mListener = listener;

        return this;
    }

    public PasswordRecoveryDialog applyCancelable(boolean cancelable) {
        setCancelable(cancelable);
        buttonCancel.setVisibility((cancelable) ? View.VISIBLE : View.GONE);
        return this;
    }

    @OnClick(R.id.dialog_password_button_timespan_instant)
    protected void onTimespanInstantButtonClick() {
        if (mListener != null) {
            mListener.onTimespanInstantClick();
        }
        dismiss();
    }

    @OnClick(R.id.dialog_password_button_timespan_5min)
    protected void onTimespan5minButtonClick() {
        if (mListener != null) {
            mListener.onTimespan5minClick();
        }
        dismiss();
    }

    @OnClick(R.id.dialog_password_button_timespan_15min)
    protected void onTimespan15minButtonClick() {
        if (mListener != null) {
            mListener.onTimespan15minClick();
        }
        dismiss();
    }

    @OnClick(R.id.dialog_password_button_timespan_1h)
    protected void onTimespan1hButtonClick() {
        if (mListener != null) {
            mListener.onTimespan1hClick();
        }
        dismiss();
    }

    @OnClick(R.id.dialog_password_button_cancel)
    protected void onCancelButtonClick() {
        cancel();
    }

    /**
     * Listener-Interface for handling the different timespan button clicks.
     */
    public interface PasswordRecoveryDialogListener {
        /**
         * Called on button 'Instant' click.
         */
        void onTimespanInstantClick();

        /**
         * Called on button '5min' click.
         */
        void onTimespan5minClick();

        /**
         * Called on button '15min' click.
         */
        void onTimespan15minClick();

        /**
         * Called on button '1h' click.
         */
        void onTimespan1hClick();
    }
}
