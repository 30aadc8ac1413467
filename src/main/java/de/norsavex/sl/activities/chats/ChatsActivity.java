/*
 * Shows the list of recent chats and keeps the signed-in user marked online while the screen is in
 * the foreground. onCreate binds the views, sets the registration-complete and logged-in flags in
 * preferences and calls init, which builds the chat list and its click handling. onResume binds
 * the polling service, clears stored notification messages, starts a repeating online-state
 * request and listens for loading-state broadcasts. onPause cancels that timer, unregisters the
 * receiver and listener, and unbinds the service. The loading spinner follows the shared
 * MessagePollingState singleton. Opening a chat, settings or contacts starts that screen and
 * finishes this one.
 */
package de.norsavex.sl.activities.chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.ContactsActivity;
import de.norsavex.sl.activities.settings.SettingsActivity;
import de.norsavex.sl.adapter.ChatsAdapter;
import de.norsavex.sl.adapter.ChatsAdapterItemDivider;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.databases.NotificationNewMessagesDB;
import de.norsavex.sl.dialog.EnterPasswordDialog;
import de.norsavex.sl.dialog.WrongPasswordDialog;
import de.norsavex.sl.models.ChatPreviewObject;
import de.norsavex.sl.services.MessagePollingService;
import de.norsavex.sl.services.MessagePollingState;
import de.norsavex.sl.services.NotificationHelper;
import de.norsavex.sl.services.RegisterDeviceIntentService;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.DialogUtils;
import de.norsavex.sl.utils.Encryptor;
import de.norsavex.sl.utils.MessageChangedObserver;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class ChatsActivity extends PermissionActivity implements MessageChangedObserver.MessagesChangedListener {

    /**
     * Created once in init during onCreate. onResume checks it for null before refreshing, but
     * onMessagesChanged relies on it already being set.
     */
    private ChatsAdapter adapter = null;

    @BindView(R.id.activity_chats_progress) ProgressBar chatsLoadingIndicator;
    @BindView(R.id.activity_chats_chat_recyclerview) RecyclerView chatsRecyclerView;
    @BindView(R.id.actionbar_settings) View actionbarSettings;
    @BindView(R.id.actionbar_contacts) View actionbarContacts;
    @BindView(R.id.actionbar_text_left) TextView actionbarText;
    @BindView(R.id.activity_chats_no_last_chats_hint) TextView no_last_chats_hint;
    @BindView(R.id.actionbar_background) RelativeLayout actionbarBackground;
    @BindView(R.id.actionbar_image) ImageView actionbarImage;
    @BindView(R.id.actionbar_offline_progressbar) ProgressBar actionbarOfflineProgressbar;

    /**
     * A new Timer is created on every onResume and cancelled in onPause. A cancelled Timer cannot
     * be scheduled again, so each resume needs a fresh one.
     */
    private Timer mSetOnlineStateTimer;

    /**
     * Registered in onResume and unregistered in onPause. It updates the spinner only when the
     * singleton reports that loading has stopped. A broadcast that arrives while loading is still
     * running changes nothing here; the delayed check in onResume or a message change shows the
     * spinner instead.
     */
    private final BroadcastReceiver BROADCAST_MESSAGES_LOADING_STATE = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!MessagePollingState.getInstance().isLoadingMessages())
                initMessagesLoadingState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);
        ButterKnife.bind(this);

        UsersAPI.appOpens(this, null);

        // Both extras must be present. A critical message without a title, or a title without a
        // message, shows no dialog. The key is spelled 'critical_titel', and the sender of the
        // intent must use the same spelling.
        if(getIntent().hasExtra("critical_message") && getIntent().hasExtra("critical_titel"))
            DialogUtils.showAlertDialogWithTitle(this, getIntent().getStringExtra("critical_message"), getIntent().getStringExtra("critical_titel"), null);

        // Reaching this screen counts as finished registration and login, so both flags are
        // written on every create.
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_REGISTRATION_COMPLETE, true, SLApplication.getAppContext());
        Preferences.setBooleanPreference(AppConstants.PREFS_KEY_SUCCESSFULLY_LOGGED_IN, true, SLApplication.getAppContext());

        init();
    }

    /**
     * While offline the actionbar image drops to 40% opacity and the offline spinner shows. The
     * offline tutorial runs at most once: the method returns early when there is a connection or
     * when 'tutorial_offline_played' is already true, and it sets that flag right after showing
     * the tutorial.
     */
    @Override
    protected void onConnectivityChanged(boolean hasInternetConnection, boolean isRoaming, boolean isWifiConnected) {
        super.onConnectivityChanged(hasInternetConnection, isRoaming, isWifiConnected);

        actionbarImage.setAlpha(hasInternetConnection ? 1.0f : 0.4f);
        actionbarOfflineProgressbar.setVisibility(hasInternetConnection ? View.GONE : View.VISIBLE);

        if(hasInternetConnection || Preferences.getBooleanPreference("tutorial_offline_played", mContext))
            return;

        // Title and body are joined with no separator, so any line break or spacing must come from
        // the string resources.
        String message = getResources().getString(R.string.tutorial_offline_title) + getResources().getString(R.string.tutorial_offline);

        // tutorial for offline state
        new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(actionbarImage))
                .setContentTitle(R.string.tutorial_title)
                .setContentText(message)
                .setStyle(R.style.ShowcaseViewTutorial)
                .withMaterialShowcase()
                .build().show();

        Preferences.setBooleanPreference("tutorial_offline_played", true, mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with removeListener in onPause, so onMessagesChanged is called only while the
        // screen is resumed.
        MessageChangedObserver.registerListener(this);

        Intent pollingService = new Intent(mContext, MessagePollingService.class);
        // BIND_AUTO_CREATE creates the service if needed. The same static connection object is
        // passed to unbindService in onPause.
        bindService(pollingService, MessagePollingService.MESSAGE_POLLING_SERVICE_CONNECTION, Context.BIND_AUTO_CREATE);

        // remove notification-messages from inbox
        checkNotificationInbox();

        // set online status
        scheduleTimer();

        // rebuild notification
        NotificationHelper.rebuildNotification(mContext);

        // The registration service is started on every resume for as long as the registered flag
        // in preferences stays false.
        if(!Preferences.getBooleanPreference(AppConstants.PREFS_KEY_GCM_REGISTERED, SLApplication.getAppContext()))
            startService(new Intent(this, RegisterDeviceIntentService.class));

        // refresh chats
        if(adapter != null)
            adapter.refreshLastChats();

        // Registered again on each resume because onPause unregisters it.
        IntentFilter filter = new IntentFilter(MessagePollingState.MESSAGE_STATE_CHANGED_INTENT_FILTER);
        registerReceiver(BROADCAST_MESSAGES_LOADING_STATE, filter);

        // Reads the loading state once, 750 ms after resume, whether or not a broadcast arrives.
        // This sets the spinner to the current state even if no broadcast is sent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initMessagesLoadingState();
            }
        }, 750);
    }


    /** show progressbar if messages are loading **/
    private void initMessagesLoadingState(){
        try {
            // post queues the visibility change on the view's UI thread, so any thread can call
            // this method. The state is read when the runnable runs, not when it is posted. Any
            // exception thrown while posting is ignored.
            chatsLoadingIndicator.post(new Runnable() {
                @Override
                public void run() {
                    chatsLoadingIndicator.setVisibility(MessagePollingState.getInstance().isLoadingMessages() ? View.VISIBLE : View.GONE);
                }
            });
        }catch (Exception e){}
    }

    /** init activity **/
    private void init(){

        actionbarText.setVisibility(View.VISIBLE);

        // set recyclerview
        chatsRecyclerView.setHasFixedSize(true);
        chatsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        chatsRecyclerView.addItemDecoration(new ChatsAdapterItemDivider(mContext, 10, 6));
        chatsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ChatsAdapter(mContext, no_last_chats_hint, this, chatsRecyclerView, actionbarBackground);
        adapter.setItemClickListener(new ChatsAdapter.ChatClickListener() {
            @Override
            public void onItemClicked(final int position) {

                // While an action mode is active, a tap only flips the row's checked state and
                // never opens the chat.
                if(adapter == null || adapter.mActionMode != null){

                    if(adapter.isChecked(position))
                        adapter.onChecked(position, false);
                    else
                        adapter.onChecked(position, true);

                    return;
                }

                // If getItem returns null, the tap does nothing.
                ChatPreviewObject chatPreviewObject = adapter.getItem(position);
                if(chatPreviewObject == null)
                    return;

                final String RUserID = chatPreviewObject.getUser().get_id();
                boolean has_password;
                // Any exception from User.getUser or isSecured_chat leaves has_password false, so
                // the chat then opens with no password prompt.
                try{
                    has_password = User.getUser(RUserID).isSecured_chat();
                }catch (Exception e){
                    has_password = false;
                }
                if(!has_password){
                    openChatInChatMessagesActivity(RUserID);
                }else{
                    // The password is checked only on submit. A match opens the chat; a mismatch
                    // opens WrongPasswordDialog instead.
                    EnterPasswordDialog.createInstance(mContext, false)
                            .setTitle(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_password))
                            .setMessage(mContext.getResources().getString(R.string.dialog_enter_password_string_enter_password_description))
                            .setSubmitButtonText(mContext.getResources().getString(R.string.dialog_enter_password_string_open_chat))
                            .setListener(new EnterPasswordDialog.PasswordDialogListener() {
                                @Override
                                public void onSubmit(String pw) {
                                    if(Encryptor.checkPasswordSlEncryption(pw)){
                                        openChatInChatMessagesActivity(RUserID);
                                    }else{
                                        WrongPasswordDialog.createInstance(mContext)
                                                .setTitle(getResources().getString(R.string.dialog_enter_password_string_wrong_password))
                                                .setMessage(getResources().getString(R.string.dialog_enter_password_string_wrong_password_description))
                                                .setListener(new WrongPasswordDialog.WrongPasswordDialogListener() {
                                                    @Override
                                                    public void onTryAgainClick() {
                                                        // Try again calls onItemClicked again with the same
                                                        // position. This reruns the selection-mode and
                                                        // secured-chat checks and shows a new password
                                                        // dialog.
                                                        onItemClicked(position);
                                                    }

                                                    @Override
                                                    public void onForgotPasswordClick() {
                                                        // Recovery is handed to Encryptor, and the chat is
                                                        // not opened from here.
                                                        Encryptor.handleSlEncryptionRecovery(mContext);
                                                    }
                                                }).show();
                                    }
                                }
                            }).show();
                }
            }

            // Passes the user id as the chat-id extra, slides the new screen in from the right and
            // finishes this activity, so it does not stay on the back stack.
            private void openChatInChatMessagesActivity(String RUserID){
                Intent openChatWithUserId = new Intent(mContext, ChatMessagesActivity.class);
                openChatWithUserId.putExtra(ChatMessagesActivity.EXTRA_CHAT_ID, RUserID);
                startActivity(openChatWithUserId);
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                finish();
            }
        });
        chatsRecyclerView.setAdapter(adapter);

        // set onclick animation
        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{actionbarSettings, actionbarContacts});

        // set the visibility for the actionbar images to visible
        ViewUtils.setViewsVisibility(new View[]{actionbarSettings, actionbarContacts}, View.VISIBLE);

        // The two-step tutorial runs once. Its flag is set as soon as the first step is shown, so
        // if the app closes midway the tutorial is not replayed.
        if(Preferences.getBooleanPreference("tutorial_chats_activity_played", mContext))
            return;

        String message = getResources().getString(R.string.tutorial_chats_activity_contacts_item_title) + getResources().getString(R.string.tutorial_chats_activity_contacts_item);

        // tutorial for contacts item
        new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(actionbarContacts))
                .setContentTitle(R.string.tutorial_title)
                .setContentText(message)
                .setStyle(R.style.ShowcaseViewTutorial)
                .withMaterialShowcase()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    // Hiding the contacts tutorial leads straight into the settings tutorial. The
                    // second step has no listener and no flag of its own.
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {

                        String message = getResources().getString(R.string.tutorial_chats_activity_settings_item_title) + getResources().getString(R.string.tutorial_chats_activity_settings_item);

                        // tutorial for settings item
                        new ShowcaseView.Builder(ChatsActivity.this)
                                .setTarget(new ViewTarget(actionbarSettings))
                                .setContentTitle(R.string.tutorial_title)
                                .setContentText(message)
                                .setStyle(R.style.ShowcaseViewTutorial)
                                .withMaterialShowcase()
                                .build().show();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {}

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {}

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {}
                }).build().show();

        Preferences.setBooleanPreference("tutorial_chats_activity_played", true, mContext);
    }

    /** removes messages from notifications-inbox **/
    private void checkNotificationInbox() {
        // Deletes every stored new-message entry each time the screen resumes. In onResume this
        // runs before NotificationHelper.rebuildNotification.
        new NotificationNewMessagesDB().deleteAll();
    }


    /** set user online state **/
    private void scheduleTimer(){
        // The second argument makes this a daemon timer. The first tick runs at once (delay 0),
        // then one every 3000 ms, which is about 20 requests a minute while resumed. With a fixed
        // rate, a late tick is followed by catch-up runs.
        mSetOnlineStateTimer = new Timer("chatsActivity_setOnlineStateTimer", true);
        mSetOnlineStateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Success is ignored and failure is only logged. The next tick sends the request
                // again anyway.
                UsersAPI.setOnlineState(SLApplication.getAppContext(), true, null, null, new UserListener() {
                    @Override
                    public void onSuccess(User user) {
                    }

                    @Override
                    public void onFailure(int statusCode, String error) {
                        Log.e("ChatsActivity", "error setting online state: " + error + " " + statusCode);
                    }
                });
            }
        }, 0, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel online-state-timer
        if(mSetOnlineStateTimer != null)
            mSetOnlineStateTimer.cancel();

        // unregister broadcastreceiver
        unregisterReceiver(BROADCAST_MESSAGES_LOADING_STATE);

        MessageChangedObserver.removeListener(this);

        // unbindService throws if the connection is not bound; that exception is ignored.
        try {
            unbindService(MessagePollingService.MESSAGE_POLLING_SERVICE_CONNECTION);
        }catch (Exception e){}
    }

    /**
     * Bound through ChatsActivity_ViewBinding and also called from the options menu. It finishes
     * this activity after starting settings.
     */
    @OnClick(R.id.actionbar_settings)
    protected void onSettingsClick(){
        startActivity(new Intent(mContext, SettingsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        finish();
    }

    /**
     * Same pattern as onSettingsClick, for the contacts screen.
     */
    @OnClick(R.id.actionbar_contacts)
    protected void onContactsClick(){
        startActivity(new Intent(mContext, ContactsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_chats, menu);
        return true;
    }

    /**
     * The two menu items reuse the actionbar click handlers. Any other item is passed to super,
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_contacts:
                onContactsClick();
                break;
            case R.id.action_settings:
                onSettingsClick();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * moveTaskToBack(false) moves the task back only when this activity is the task's root. When
     * it returns false, the process is ended with System.exit(0).
     */
    @Override
    public void onBackPressed() {
        if(!moveTaskToBack(false))
            System.exit(0);
    }

    /**
     * Called through MessageChangedObserver while resumed. It refreshes the chat list and then
     * reads the loading state again.
     */
    @Override
    public void onMessagesChanged() {
        adapter.refreshLastChats();
        initMessagesLoadingState();
    }
}
