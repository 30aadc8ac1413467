/*
 * Shows a small reply screen for one user, opened with a 'userId' extra and without the usual
 * enter and exit animations. It fetches that user's name and picture for the header, and enables
 * the send button only while the trimmed input is non-empty. On send, from the button or the
 * keyboard's send action, it broadcasts the trimmed text and the user id to
 * NotificationReplyReceiver and then closes. Errors while fetching the header are ignored, so
 * sending still works without a name or picture.
 */
package de.norsavex.sl.activities.chats;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norsavex.sl.R;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.utils.CircleTransform;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.ViewUtils;

public class NotificationReplyActivity extends PermissionActivity {

    @BindView(R.id.notification_reply_input) EditText messageInput;
    @BindView(R.id.notification_reply_send_button) TextView sendButton;
    @BindView(R.id.notification_reply_text) TextView userName;
    @BindView(R.id.notification_reply_image) ImageView profileImage;

    /**
     * Read from the 'userId' extra and null if that extra is absent. In that case
     * onSendButtonClick refuses to send.
     */
    private String mUserId;

    @Override
    protected boolean canUseSelectedTheme() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove default transitions
        overridePendingTransition(0,0);

        setContentView(R.layout.activity_notification_reply);
        ButterKnife.bind(this);

        // If there is no intent, the screen closes right away.
        if(getIntent() != null){
            mUserId = getIntent().getStringExtra("userId");
            init();
        }else
            finishActivity();
    }

    private void init(){

        // The button starts disabled because the input starts empty; the watcher below keeps it in
        // step with the text.
        ViewUtils.setButtonViewEnabled(sendButton, false);

        // set animation for send button
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{sendButton});

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                ViewUtils.setButtonViewEnabled(sendButton, checkInput());
            }
        });

        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action is handled here. Returning false for any other
                // action leaves it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    onSendButtonClick();
                    return true;
                }
                return false;
            }
        });

        try {
            // Fills the header from the user lookup. A failure leaves the name and picture empty.
            UsersAPI.getUser(mContext, mUserId, new UserListener() {
                @Override
                public void onSuccess(final User user) {
                    try {
                        userName.setText(user.getDisplay_name());
                        // Tries the picture from Picasso's caches only (NetworkPolicy.OFFLINE). If
                        // that fails, onError loads it again with NO_CACHE, skipping the memory
                        // cache.
                        PicassoHelper.getPicassoInstance(mContext)
                                .load(user.getImageURL())
                                .networkPolicy(NetworkPolicy.OFFLINE)
                                .resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small)
                                .transform(new CircleTransform())
                                .into(profileImage, new Callback() {
                                    @Override
                                    public void onSuccess() {}

                                    @Override
                                    public void onError() {
                                        PicassoHelper.getPicassoInstance(mContext)
                                                .load(user.getImageURL())
                                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                                .resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small)
                                                .transform(new CircleTransform())
                                                .into(profileImage);
                                    }
                                });
                    }catch (Exception e){}
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {}
            });
        } catch (Exception e) {}
    }

    private boolean checkInput(){
        // Counts the trimmed length, as the text is sent trimmed.
        return messageInput.getText().toString().trim().length() > 0;
    }

    /**
     * Both the button and the keyboard send action end up here. Empty or whitespace-only input, or
     * a null user id, does nothing and keeps the screen open.
     */
    @OnClick(R.id.notification_reply_send_button)
    protected void onSendButtonClick(){
        if(checkInput() && mUserId != null)
            sendMessage(messageInput.getText().toString().trim());
    }

    private void sendMessage(@NonNull String message){
        try {
            // This explicit intent names NotificationReplyReceiver, so only that receiver gets it.
            // sendBroadcast returns without waiting for delivery.
            Intent broadcastIntent = new Intent(mContext, NotificationReplyReceiver.class);
            broadcastIntent.putExtra("userId", mUserId)
                    .putExtra("message", message);
            sendBroadcast(broadcastIntent);
        }catch (Exception e){
            Log.e("NotificationReply", "failed to start broadcast receiver: " + e.getLocalizedMessage());
        }
        // Runs whether or not the broadcast was sent.
        finishActivity();
    }

    /**
     * Called by the close button, after sending, and when the intent is missing. Calling
     * overridePendingTransition(0, 0) right after finish turns off the exit animation.
     */
    @OnClick(R.id.notification_reply_close_button)
    protected void finishActivity(){
        try {

            finish();
            // disable the closing transition animation
            overridePendingTransition(0, 0);
        }catch (Exception e){}
    }
}
