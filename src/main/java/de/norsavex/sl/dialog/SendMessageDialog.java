/*
 * Shows a yes/no confirmation dialog for a Message whose text shows the message content, switching
 * to its translated content while the user holds a finger on it. The static factory builds the
 * dialog, wires the touch handler and shows it. Each button dismisses the dialog first and then
 * notifies the listener given at construction.
 */
package de.norsavex.sl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.norrebex.slmapi.models.Message;
import de.norsavex.sl.R;
import de.norsavex.sl.utils.ViewUtils;

public class SendMessageDialog extends Dialog {

    @BindView(R.id.send_message_dialog_text)
    TextView text;
    @BindView(R.id.send_message_dialog_yes)
    Button buttonYes;
    @BindView(R.id.send_message_dialog_no)
    Button buttonNo;
    /**
     * Set only when the constructor receives a non-null listener; the click handlers call it
     * without a null check.
     */
    private SendMessageDialogListener listener;

    public static SendMessageDialog showSendMessageDialog(final Context context,final Message message, SendMessageDialogListener listener) {
        final SendMessageDialog dialog = new SendMessageDialog(context,listener);
        dialog.setText(message.getContent());
        // Touching the text previews the translation, and lifting the finger or cancelling the
        // gesture restores the original content.
        dialog.text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.6f);
                        dialog.setText(message.getTranslated_content());
                        // Returning true for ACTION_DOWN claims the gesture, which is what lets
                        // the later ACTION_UP or ACTION_CANCEL reach this listener.
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        dialog.setText(message.getContent());
                        return true;
                }
                // Moves and any other actions are left unhandled, and the text stays as it is.
                return false;
            }
        });
        dialog.show();
        return dialog;
    }

    public SendMessageDialog(Context context,SendMessageDialogListener listener) {
        super(context);
        // Must come before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (listener != null){
            this.listener = listener;
            setContentView(R.layout.sl_layout_send_message_dialog);
            ButterKnife.bind(this);
            ViewUtils.setOnClickBackgroundColorAnimation(buttonYes,buttonNo);
        } else {
            dismiss();
        }
    }

    public void setText(String text){
        this.text.setText(text);
    }

    public interface SendMessageDialogListener {
        void onYesClick();
        void onNoClick();
    }

    @OnClick(R.id.send_message_dialog_yes)
    protected void onYesClick(){
        // Dismissing before the callback means the dialog is already closed when the listener
        // runs.
        dismiss();
        listener.onYesClick();
    }

    @OnClick(R.id.send_message_dialog_no)
    protected void onNoClick(){
        dismiss();
        listener.onNoClick();
    }
}
