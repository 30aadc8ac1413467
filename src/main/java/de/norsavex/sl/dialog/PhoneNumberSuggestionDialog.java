/*
 * A dialog that offers a suggested phone number, which the user can accept or skip. It can only be
 * created through showDialog, which builds and shows it at once. The constructor puts the
 * suggestion into a string resource for the text view and keeps it for the accept callback. Either
 * button first dismisses the dialog and then notifies the optional listener.
 */
package de.norsavex.sl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norsavex.sl.R;
import de.norsavex.sl.utils.ViewUtils;

public class PhoneNumberSuggestionDialog extends Dialog {

    private String mSuggestion;
    private PhoneSuggestionButtonListener mListener;

    @BindView(R.id.text) TextView text;
    @BindView(R.id.button_accept) View buttonAccept;
    @BindView(R.id.button_skip) View buttonSkip;

    /**
     * Private, so every instance comes from showDialog and is already showing when returned.
     */
    private PhoneNumberSuggestionDialog(@NonNull Context context, @NonNull String phoneSuggestion,
                                        PhoneSuggestionButtonListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sl_dialog_phone_number_suggestion);
        ButterKnife.bind(this);
        mListener = listener;
        mSuggestion = phoneSuggestion;
        // The suggestion is passed as a format argument to the string resource, so the resource
        // decides where the number appears.
        text.setText(context.getResources().getString(R.string.login_phone_suggestion_text, phoneSuggestion));
        init();
    }

    public static PhoneNumberSuggestionDialog showDialog(Context context, String phoneSuggestion,
                                                         PhoneSuggestionButtonListener listener) {
        PhoneNumberSuggestionDialog dialog = new PhoneNumberSuggestionDialog(context, phoneSuggestion, listener);
        dialog.show();
        return dialog;
    }

    private void init() {
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{buttonAccept, buttonSkip});
    }

    @OnClick(R.id.button_accept)
    protected void onButtonAcceptClick() {
        // The dialog is dismissed before the callback, so the listener can open other UI without
        // this dialog still showing.
        dismiss();
        // The listener may be null, in which case a click only dismisses the dialog.
        if (mListener != null) {
            // The number handed over is the one given at construction, not text read back from the
            // view.
            mListener.onAccept(mSuggestion);
        }
    }

    @OnClick(R.id.button_skip)
    protected void onButtonSkipClick() {
        dismiss();
        if (mListener != null) {
            mListener.onSkip();
        }
    }

    /**
     * Callbacks for the two buttons. onAccept receives the suggested number.
     */
    public interface PhoneSuggestionButtonListener {
        void onAccept(String phoneNumber);

        void onSkip();
    }
}
