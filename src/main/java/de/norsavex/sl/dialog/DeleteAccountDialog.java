/*
 * A confirmation dialog that asks for the account password before deleting the account. The
 * constructor sets up the layout, binds the views and masks the password field. A confirm click
 * compares the typed text with the password stored in preferences. On a mismatch the dialog stays
 * open; on a match it closes and passes the password on. Cancel just closes it.
 */
package de.norsavex.sl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norsavex.sl.R;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;

public class DeleteAccountDialog extends Dialog {

    @BindView(R.id.delete_account_ok)
    Button buttonYes;
    @BindView(R.id.delete_account_cancel)
    Button buttonNo;
    @BindView(R.id.delete_account_et)
    EditText pwEt;

    private DeleteAccountListener listener;

    public DeleteAccountDialog(@NonNull Context context, DeleteAccountListener listener) {
        super(context);
        // Android requires window features to be requested before content is set, so this call has
        // to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a null listener the dialog is dismissed without inflating a layout or binding
        // views, so every bound field stays null.
        if (listener == null)
            this.dismiss();
        else {
            this.listener = listener;
            setContentView(R.layout.sl_delete_account_dialog);
            // Binding looks up views in the window, so it must follow setContentView. The two
            // lines below use the bound fields.
            ButterKnife.bind(this);
            ViewUtils.setOnClickBackgroundColorAnimation(new View[]{buttonYes, buttonNo});
            pwEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * Builds and shows the dialog in one call and returns it so the caller can dismiss it later.
     */
    public static DeleteAccountDialog showDeleteAccountDialog(Context context, DeleteAccountListener listener) {
        DeleteAccountDialog dialog = new DeleteAccountDialog(context, listener);
        dialog.show();
        return dialog;
    }

    @OnClick(R.id.delete_account_ok)
    protected void onYesClick() {
        String pw = pwEt.getText().toString();
        // An empty entry, or any text that differs from the stored preference, only triggers
        // onPasswordInvalid. The dialog stays open for another try. The comparison is exact and
        // untrimmed, so "abc " does not match "abc".
        if (TextUtils.isEmpty(pw) || !pw.equals(Preferences.getStringPreference(AppConstants.PREFS_KEY_PW, SLApplication.getAppContext())))
            listener.onPasswordInvalid();
        else {
            // The dialog is dismissed before the listener is told to delete. The password is read
            // again from the field.
            this.dismiss();
            listener.onDeleteClick(pwEt.getText().toString());
        }
    }

    @OnClick(R.id.delete_account_cancel)
    protected void onNoClick() {
        // Cancelling only dismisses the dialog. No listener method is called.
        this.dismiss();
    }

    public interface DeleteAccountListener {
        void onDeleteClick(String password);

        void onPasswordInvalid();
    }
}
