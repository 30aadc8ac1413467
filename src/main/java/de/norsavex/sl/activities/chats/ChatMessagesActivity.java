/*
 * Runs a one-to-one chat screen with the user whose id arrives in EXTRA_CHAT_ID, showing the
 * conversation newest-at-bottom through ChatMessagesAdapter. A text or cropped image is first
 * built off the UI thread by buildMessage, with a local id and the SENDING state, and put into the
 * adapter. It is then sent to the server: on success the local entry is swapped for the server's
 * message, and on failure it is marked FAILED, stored and announced by a notification. Between
 * onResume and onPause a repeating timer reports the user's own online and typing state and shows
 * the partner's. onCreate must run init before initAdapter and initTutorial, because both read
 * chatSlUser.
 */
package de.norsavex.sl.activities.chats;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.Translator;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.ModelUtils;
import de.norrebex.slmapi.models.OnlineState;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.MessageListener;
import de.norrebex.slmapi.request.listeners.OnlineStateListener;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.ContactsActivity;
import de.norsavex.sl.adapter.ChatMessagesAdapter;
import de.norsavex.sl.adapter.ThreadSafeLinearLayoutManager;
import de.norsavex.sl.application.PermissionActivity;
import de.norsavex.sl.application.PushCallback;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.services.MessagePollingService;
import de.norsavex.sl.services.NotificationHelper;
import de.norsavex.sl.utils.DialogUtils;
import de.norsavex.sl.utils.KeyBoardUtils;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.Utils;
import de.norsavex.sl.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ChatMessagesActivity extends PermissionActivity implements PushCallback.PushListener {

    /**
     * Holds the partner's user id. init resolves it with User.getUser, and an unknown id leads to
     * the error dialog.
     */
    public static final String EXTRA_CHAT_ID = "extra.chat_id";
    /**
     * Key for a serialized Message. It is handed to ContactsActivity when forwarding, and read
     * back in onCreate so that a forwarded message arriving here is sent at once.
     */
    public static final String SEND_TO_MESSAGE = "send_to_message";
    /**
     * Request code for the forwarding screen. A RESULT_OK for it makes onActivityResult finish
     * this activity.
     */
    public static final int SEND_TO_MESSAGE_REQUEST = 12;

    @BindView(R.id.activity_chatmessages_progressbar)
    ProgressBar waitForAuthProgressBar;
    @BindView(R.id.activity_chatmessages_messages_list)
    RecyclerView message_list;
    /**
     * Handed to the adapter together with the partner id. This activity itself never changes it.
     */
    @BindView(R.id.activity_chatmessages_no_messages_hint)
    TextView hintView;

    /**
     * The input bar. It slides down and becomes GONE when the partner's account is deleted.
     */
    @BindView(R.id.activity_chatmessages_message_input)
    View message_input_view;
    @BindView(R.id.activity_chatmessages_actionbar)
    View actionbar;
    /**
     * Faded in and out by the adapter's onLoading and onLoadFinished callbacks.
     */
    @BindView(R.id.actionbar_text_right_progressbar)
    View actionbar_loading;

    /**
     * Visible only while the partner's last_typing timestamp is at most 3000 ms old.
     */
    @BindView(R.id.actionbar_text_right_bottom)
    TextView typingTextView;
    @BindView(R.id.actionbar_back)
    View actionbar_back_button;
    @BindView(R.id.actionbar_image)
    ImageView actionbar_profile_picture;
    /**
     * Shown by onConnectivityChanged while there is no connection.
     */
    @BindView(R.id.actionbar_offline_progressbar)
    ProgressBar actionbar_offline_progressbar;
    /**
     * Overlay drawn over the profile picture: green, orange or transparent, depending on the
     * partner's online state.
     */
    @BindView(R.id.actionbar_image_circle)
    ImageView actionbar_profile_picture_circle;
    @BindView(R.id.actionbar_text_right)
    TextView actionbar_text;
    @BindView(R.id.activity_chatmessages_message_input_send_button)
    TextView message_send_button;

    @BindView(R.id.activity_chatmessages_message_input_et)
    EditText message_input_et;

    /**
     * Opens the options dialog, and its drawable mirrors longText (active or inactive).
     */
    @BindView(R.id.activity_chatmessages_message_input_icon)
    ImageView message_input_icon;

    @BindView(R.id.activity_chatmessages_message_input_icon_progressbar)
    View message_input_icon_progressbar;


    /**
     * A fresh Timer is created on every onResume and cancelled in onPause. A cancelled Timer
     * cannot schedule again, so it is never reused.
     */
    private Timer onlineStateTimer;
    /**
     * Null when the id from the intent is unknown. In that case initAdapter does not run and
     * mAdapter stays null.
     */
    private User chatSlUser;
    /**
     * Set only by initAdapter, so it exists only when chatSlUser was found.
     */
    private ChatMessagesAdapter mAdapter;
    /**
     * Written by the text watcher on the UI thread and consumed by the timer thread. The atomic
     * getAndSet keeps a change from being lost between the two threads.
     */
    private final AtomicBoolean hasTyped = new AtomicBoolean(false);

    /**
     * Built with reverseLayout true, so position 0 is the bottom, newest row.
     */
    private ThreadSafeLinearLayoutManager mLayoutManager;
    /**
     * The encrypted flag given to every new text or image. It starts true, option 0 of the options
     * dialog flips it, and the input icon shows its value.
     */
    private boolean longText = true;
    /**
     * Created once in onCreate, stopped in onPause and shut down in onDestroy.
     */
    TextToSpeech textToSpeech;

    /**
     * Shows the chat partner's profile picture in the action bar; falls back to a network load if it is not cached.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            success(bitmap);
        }

        // Shows the small bitmap and makes it tappable. The full-screen viewer then loads the
        // partner's full image URL rather than this downscaled bitmap.
        private void success(Bitmap bitmap) {
            actionbar_profile_picture.setImageBitmap(bitmap);
            actionbar_profile_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new ImageViewer.Builder<>(ChatMessagesActivity.this, new String[] {chatSlUser.getImageURL()})
                            .setBackgroundColorRes(R.color.sl_black_trans50)
                            .show();
                }
            });
        }

        // init asked Picasso for the picture with NetworkPolicy.OFFLINE, so a failure here means
        // it was not cached locally. The retry fetches it from the network, skipping the memory
        // cache. If that also fails, the placeholder logo stays and the picture is not clickable.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            PicassoHelper.getPicassoInstance(mContext).load(chatSlUser.getImageURL()).memoryPolicy(MemoryPolicy.NO_CACHE).centerCrop().resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small).placeholder(R.drawable.ic_sl_logo).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    success(bitmap);
                }
                @Override
                public void onBitmapFailed(Drawable errorDrawable) {}
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {}
            });
        }

        // Shows the placeholder (the app logo) while the load runs.
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            actionbar_profile_picture.setImageDrawable(placeHolderDrawable);
        }
    };

    /**
     * True when the newest row, position 0, is fully visible. It is refreshed when scrolling comes
     * to rest and by scrollDown. The adapter reads it through the scrolled-down hook.
     */
    private boolean mScrolledDown = true;
    /**
     * Callbacks run by onPermissionsGranted. Entries are added and removed through the two public
     * methods below.
     */
    private List<OnPermissionGranted> grantedList = new ArrayList<>();

    /**
     * ButterKnife.bind must come before init, because init touches the bound views and registers
     * listeners on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatmessages);
        ButterKnife.bind(this);
        init();
        // Without a partner init() has shown the error dialog, and there is no list to fill.
        if (chatSlUser != null) initAdapter();
        initTutorial();
        // The engine starts out with German once it is ready. The play option later switches it to
        // each message's own language before speaking.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.GERMANY);
                }
            }
        });

        if(getIntent() != null && getIntent().getExtras() != null) {
            // A message handed over under SEND_TO_MESSAGE is sent right away with its own
            // encrypted flag. init() has already run, so chatSlUser is the recipient from
            // EXTRA_CHAT_ID.
            Message messageToSend = (Message) getIntent().getExtras().getSerializable(SEND_TO_MESSAGE);
            if(messageToSend != null) {

                sendMessage(messageToSend.getEncrypted(), messageToSend);
            }
        }
    }
    /**
     * Dims the picture to 40 % opacity and shows the offline spinner while disconnected. It also
     * clears the online circle, which the next successful timer poll sets again. The offline
     * walkthrough is shown at most once, guarded by a stored preference flag.
     */
    @Override
    protected void onConnectivityChanged(boolean isConnected, boolean isRoaming, boolean isWifi) {
        super.onConnectivityChanged(isConnected, isRoaming, isWifi);
        actionbar_profile_picture.setAlpha(isConnected ? 1f : 0.4f);
        actionbar_offline_progressbar.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        actionbar_profile_picture_circle.setImageResource(android.R.color.transparent);

        if (!isConnected && !Preferences.getBooleanPreference("tutorial_offline_played", mContext)) {

            String tutorialText = getResources().getString(R.string.tutorial_offline_title)
                    + getResources().getString(R.string.tutorial_offline);
            new ShowcaseView.Builder(this)
                    .setTarget(new ViewTarget(actionbar_profile_picture))
                    .setContentTitle(R.string.tutorial_title)
                    .setContentText(tutorialText)
                    .setStyle(R.style.ShowcaseViewTutorial)
                    .withMaterialShowcase().build().show();
            Preferences.setBooleanPreference("tutorial_offline_played", true, mContext);
        }
    }
    /**
     * A two-step walkthrough: the second step, pointing at the send button, is built when the
     * first one hides. The flag is stored as soon as the first step is shown, so the walkthrough
     * does not come back even if it is dismissed early. It is skipped when there is no valid
     * partner.
     */
    private void initTutorial() {
        if (chatSlUser == null || chatSlUser.isInvalid() || Preferences.getBooleanPreference("tutorial_chat_messages_activity_played", mContext)) return;

        String firstStepText = getResources().getString(R.string.tutorial_chat_messages_activity_1_title)
                + getResources().getString(R.string.tutorial_chat_messages_activity_1).replace("%%NAME%%", chatSlUser.getDisplay_name());
        new ShowcaseView.Builder(this)
                .setContentTitle(R.string.tutorial_title)
                .setContentText(firstStepText)
                .setStyle(R.style.ShowcaseViewTutorial)
                .withMaterialShowcase()
                .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {

                        String secondStepText = getResources().getString(R.string.tutorial_chat_messages_activity_3_title)
                                + getResources().getString(R.string.tutorial_chat_messages_activity_3).replace("%%NAME%%", chatSlUser.getDisplay_name());
                        new ShowcaseView.Builder(ChatMessagesActivity.this)
                                .setTarget(new ViewTarget(message_send_button))
                                .setContentTitle(R.string.tutorial_title)
                                .setContentText(secondStepText)
                                .setStyle(R.style.ShowcaseViewTutorial)
                                .withMaterialShowcase().build().show();
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                    }

                    @Override
                    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                    }
                }).build().show();

        Preferences.setBooleanPreference("tutorial_chat_messages_activity_played", true, mContext);
    }
    /**
     * Instead of updating this instance in place, the activity starts a copy of itself with the
     * new extras, so onCreate and init run again for the new chat id. finish then drops the old
     * screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // recreate and set extras!
        Intent newIntent = new Intent(this, ChatMessagesActivity.class);
        newIntent.putExtras(intent);
        startActivity(newIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.setActivityVisible(true);
            mAdapter.refreshMessages();
        }

        if (chatSlUser != null)
            NotificationHelper.clearMessageInbox(getApplicationContext(), chatSlUser.get_id());

        PushCallback.registerListener(this);
        startOnlineStateTimer();

        Intent intent = new Intent(mContext, MessagePollingService.class);
        bindService(intent, MessagePollingService.MESSAGE_POLLING_SERVICE_CONNECTION, BIND_AUTO_CREATE);



    }

    /**
     * Returns true only while this window has focus and the message is from the current partner,
     * clearing that partner's notifications first. It returns false otherwise, including when
     * chatSlUser is null.
     */
    @Override
    public boolean newMessage(String fromUserId) {
        boolean interceptEvent = false;
        if (hasWindowFocus() && chatSlUser != null && fromUserId.equals(chatSlUser.get_id())) {

            NotificationHelper.clearMessageInbox(getApplicationContext(), chatSlUser.get_id());
            interceptEvent = true;
        }
        return interceptEvent;
    }

    /**
     * Sets up the views, loads the partner and sets up the action bar. It returns early, leaving
     * the title and picture unset, when the partner is unknown.
     */
    private void init() {

        ViewUtils.setOnClickBackgroundColorAnimation(new View[]{message_send_button});
        actionbar_back_button.setVisibility(View.VISIBLE);
      // The input is empty at this point, so the button starts disabled at 40 % opacity.
      setSendButton();

        // load user
        String chatId = getIntent().getStringExtra(EXTRA_CHAT_ID);

        chatSlUser = User.getUser(chatId);

        if (chatSlUser == null) {
            // The dialog's button takes the same path as the back button, to ChatsActivity.
            DialogUtils.showAlertDialog(this, SLApplication.getAppString(R.string.login_errorstring_general_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onActionbarBackClick();
                }
            });
            return;
        }

        actionbar_text.setVisibility(View.VISIBLE);
        actionbar_text.setText(chatSlUser.getDisplay_name());

        String profilePictureUrl =  chatSlUser.getImageURL();


        // Loads only from local storage. A cache miss reaches the target's onBitmapFailed, which
        // retries over the network.
        PicassoHelper.getPicassoInstance(this).
                load(profilePictureUrl).
                networkPolicy(NetworkPolicy.OFFLINE).
                centerCrop().
                resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small).
                placeholder(R.drawable.ic_sl_logo).
                into(target);

        // A deleted partner cannot receive messages. The input bar is animated down by its own
        // height over 200 ms and then hidden, and an indefinite snackbar naming the partner
        // explains why.
        if (chatSlUser.getAccount_deleted()) {
            message_input_view.animate().setDuration(200).translationY(message_input_view.getHeight()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}
                @Override
                public void onAnimationEnd(Animator animation) {
                    message_input_view.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            }).start();

            final Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.activity_chat_messages_account_deleted).replace("%%NAME%%", chatSlUser.getDisplay_name()), Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.dialog_string_okay, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
            snackbar.show();
        }

        // Any edit marks typing for the next timer tick, including the field being cleared after a
        // send.
        message_input_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                hasTyped.set(true);
            }
        });
    }

    /**
     * Must only run while chatSlUser is non-null, because every tick reads its id.
     */
    private void startOnlineStateTimer() {
        // every 3 seconds: report own online/typing state and fetch the chat partner's
        onlineStateTimer = new Timer("timer_getOnlineState", true);
        // The first run is immediate (delay 0), then every 3000 ms. The Timer is a daemon, so it
        // does not keep the process alive. It is started in onResume and cancelled in onPause.
        onlineStateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject typing_info = new JSONObject();
                    // Typing info is attached only if the input text changed since the previous
                    // tick. hasTyped is read and reset at once, so each burst of typing is reported
                    // once per tick, and typing during the request counts for the next one.
                    boolean typed = hasTyped.getAndSet(false);
                    if(typed)
                    {
                        // The current time as an ISO string. The partner's side compares it
                        // against a 3000 ms window.
                        typing_info.put("last_typing",ModelUtils.ISODateToString(new Date(System.currentTimeMillis())));
                        typing_info.put("chat_id", chatSlUser.get_id());
                    }

                    // Always reports the user as online and in this chat. Typing info is sent only
                    // on ticks after an edit, and null otherwise.
                    UsersAPI.setOnlineState(SLApplication.getAppContext(), true,chatSlUser.get_id(),typed?typing_info:null, new UserListener() {
                        @Override
                        public void onSuccess(User user) {}
                        @Override
                        public void onFailure(int statusCode, String errorMessage) {}
                    });
                } catch (Exception e) {}
                try {
                    UsersAPI.getOnlineState(SLApplication.getAppContext(), chatSlUser.get_id(), new OnlineStateListener() {
                        @Override
                        public void onSuccess(OnlineState onlineState) {

                            try {
                                // Worked cases: if the partner is online with chat_id equal to the
                                // user's own id, the circle is green, and last_typing 1200 ms ago
                                // shows the typing hint while 3500 ms ago hides it. If the partner
                                // is online but in another chat, or chat_id is null, the circle is
                                // orange and the hint is hidden. If the partner is offline or an
                                // exception occurs, control falls through to fallback.
                                if (onlineState.isOnline()) {
                                    User curUser = UserCache.getCurrentUser(mContext);
                                    String onlineStateChatId = onlineState.getChat_id();
                                    if(curUser!=null && onlineStateChatId!=null && onlineStateChatId.equals(curUser.get_id())) {
                                        actionbar_profile_picture_circle.setImageResource(R.drawable.sl_chat_circle_green);
                                        if(onlineState.getLast_typing()!=null && (System.currentTimeMillis() - onlineState.getLast_typing().getTime()) <= 3000){
                                            typingTextView.setVisibility(View.VISIBLE);
                                        }
                                        else{
                                            typingTextView.setVisibility(View.GONE);
                                        }



                                    }
                                    else {
                                        actionbar_profile_picture_circle.setImageResource(R.drawable.sl_chat_circle_orange);
                                        typingTextView.setVisibility(View.GONE);
                                    }
                                    return;
                                }
                            } catch (Exception e) {}
                            fallback();
                        }

                        // Clears the circle and hides the typing hint. It is used both when the
                        // partner is offline and when the request fails.
                        private void fallback() {
                            actionbar_profile_picture_circle.setImageResource(android.R.color.transparent);
                            typingTextView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage) {
                            fallback();
                        }
                    });
                } catch (Exception e) {}
            }
        }, 0, 3000);

    }

    /**
     * Creates the list and its adapter. It requires a non-null chatSlUser, whose id scopes the
     * adapter to this conversation.
     */
    private void initAdapter() {

        message_list.setHasFixedSize(false);
        mLayoutManager = new ThreadSafeLinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        message_list.setLayoutManager(mLayoutManager);
        message_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only checked once scrolling has settled, so mid-fling positions do not count.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mScrolledDown = mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0;
                }
            }
        });

        // The loading callbacks post their view changes through runOnUiThread, so the adapter may
        // call them from any thread.
        mAdapter = new ChatMessagesAdapter(this, chatSlUser.get_id(), hintView, new ChatMessagesAdapter.ChatMessagesAdapterCallback() {
            @Override
            public void onLoading() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionbar_loading.setVisibility(View.VISIBLE);
                        actionbar_loading.animate().alpha(1f).setDuration(200).start();
                    }
                });
            }

            @Override
            public void onLoadFinished() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only fades to alpha 0. The view stays VISIBLE, so the next onLoading
                        // just fades it back in.
                        actionbar_loading.animate().alpha(0f).setDuration(200).start();
                    }
                });
            }
        });
        mAdapter.setScrolledDownHook(new ChatMessagesAdapter.ChatMessagesScrolledDownHook() {
            @Override
            public boolean isScrolledDown() {
                return mScrolledDown;
            }
        });
        // A tap flips the item's encrypted flag in memory and redraws that row. Nothing is written
        // to the database here.
        mAdapter.setItemClickListener(new ChatMessagesAdapter.ChatMessagesItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition) {
                try {
                    Message item = mAdapter.getItem(itemPosition);

                    if (item != null) {
                        boolean encrypted = item.isEncrypted();
                        item.setEncrypted(!encrypted);
                        mAdapter.notifyItemChanged(itemPosition);
                    }
                } catch (Exception e) {}
            }
        });
        // Type 1 marks an image. Text messages get the action menu. Images get a resend-only menu
        // when their send failed, and otherwise open in the viewer.
        mAdapter.setItemLongClickListener(new ChatMessagesAdapter.ChatMessagesItemLongClickListener() {
            @Override
            public void onItemLongClicked(final int position, TextView tv) {

                final Message item = mAdapter.getItem(position);
                if (item != null){
                    if(item.getType() != 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChatMessagesActivity.this);

                        // Menu indices map to the switch below: 0 copy, 1 send to, 2 delete, 3
                        // play, and 4 resend when present.
                        String[] items;
                        items =new String[]{getResources().getString(R.string.copy), getResources().getString(R.string.send_to), getResources().getString(R.string.delete),getResources().getString(R.string.play)};
                        // Only FAILED messages get the fifth entry, resend, which is
                        // handled as case 4.
                        if(item.getSent_state() == Message.SentState.FAILED) {
                            items = new String[]{getResources().getString(R.string.copy), getResources().getString(R.string.send_to), getResources().getString(R.string.delete), getResources().getString(R.string.play), getResources().getString(R.string.resend_message)};
                        }

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        try {
                                            // Each case looks the item up again by position at
                                            // click time, rather than reusing the item captured
                                            // when the menu opened.
                                            Message item = mAdapter.getItem(position);
                                            if (item != null) {
                                                // For an encrypted message the translated text is
                                                // passed first, otherwise the plain content. The
                                                // original content is always the second argument.
                                                Utils.copySLTextToClipboard(mContext, item.isEncrypted() ? item.getTranslated_content() : item.getContent() , item.getContent() );
                                            }

                                        } catch (Exception e) {}
                                        break;
                                    case 1:
                                        try {
                                            final Message item = mAdapter.getItem(position);
                                            if (item != null) {
                                                Intent intent = new Intent(mContext, ContactsActivity.class);
                                                // The forwarding screen receives the whole Message.
                                                // If it returns RESULT_OK, onActivityResult finishes
                                                // this chat.
                                                startActivityForResult(intent.putExtra(SEND_TO_MESSAGE, item), SEND_TO_MESSAGE_REQUEST);
                                                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_left);
                                            }


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 2:
                                        try {
                                            final Message item = mAdapter.getItem(position);
                                            if (item != null) {
                                                // Removes the message locally, on the server and
                                                // from the list, through removeItem.
                                                removeItem(item);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 3:
                                        try {
                                            Message item = mAdapter.getItem(position);
                                            if (item != null && textToSpeech != null) {

                                                // The message's language string becomes the speech
                                                // locale. For example "de" gives Locale("de", "").
                                                textToSpeech.setLanguage(stringToLocale(item.getLanguage()));
                                                // QUEUE_FLUSH stops anything currently being spoken
                                                // before starting this message.
                                                textToSpeech.speak(item.isEncrypted()?item.getTranslated_content():item.getContent(), TextToSpeech.QUEUE_FLUSH, null);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 4:
                                        try {
                                            Message item = mAdapter.getItem(position);
                                            if (item != null && textToSpeech != null) {
                                                // The item is still FAILED here, so a successful
                                                // resend takes the path that deletes the stored
                                                // failed copy.
                                                dismissSendFailedNotification();
                                                sendMessageToServer(item, mAdapter);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;

                                }
                            }
                        });
                        builder.show();
                    }
                    else
                    {
                        if(item.getSent_state() == Message.SentState.FAILED) {
                            // image failed to send before
                            AlertDialog.Builder builder = new AlertDialog.Builder(ChatMessagesActivity.this);


                            String[] items = new String[]{getResources().getString(R.string.resend_message)};
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            try {
                                                Message item = mAdapter.getItem(position);
                                                if (item != null && textToSpeech != null) {

                                                    // Retries the upload through the same adapter. The
                                                    // FAILED state makes a success replace the stored
                                                    // failed entry.
                                                    sendImageToServer(item, mAdapter);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            break;

                                    }
                                }
                            });
                            builder.show();
                        }
                        else {
                            // a sent image's content is JSON ("placeholder", "image") until its
                            // full image has loaded: the viewer takes the image URL from it
                            String imageUrl = item.getContent();
                            try {
                                // Content that is not JSON, such as a plain local URI, makes the
                                // parse throw. The raw content is then used as the URL.
                                imageUrl = new JSONObject(imageUrl).getString("image");
                            } catch (Exception e) {}
                            new ImageViewer.Builder<>(ChatMessagesActivity.this, new String[] {imageUrl})
                                    .setBackgroundColorRes(R.color.sl_black_trans50)
                                    .show();
                        }

                    }
                }
            }

        });


        message_list.setAdapter(mAdapter);
    }

    /**
     * Deletes a message in three places: the local database, the server (as a one-element list),
     * and the adapter. A server failure is only logged, and the local and list removals still
     * happen.
     */
    private void removeItem(final Message item) {
        if(item != null) {
            MessagesDB.deleteMessage(item);

            List<Message> list = new ArrayList<>();
            list.add(item);
            UsersAPI.deleteMessages(getApplicationContext(), list, new SimpleRequestListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    Log.e("ChatsActivity", "error deleting chats: " + errorMessage + " (" + statusCode + ")");
                }
            });

            // The adapter attached to the list, which is the same object initAdapter stored in
            // mAdapter.
            ChatMessagesAdapter ad = (ChatMessagesAdapter) message_list.getAdapter();
            ad.removeItem(item);
        }
    }

    /**
     * Splits on commas into language and country. For example "en,US" gives Locale("en","US"),
     * "de" gives Locale("de",""), and an empty string gives Locale("",""). A null string makes
     * StringTokenizer throw.
     */
    public Locale stringToLocale(String string) {
        StringTokenizer tokenizer = new StringTokenizer(string, ",");
        String language = "";
        String country = "";
        if (tokenizer.hasMoreTokens())
            language = (String) tokenizer.nextElement();
        if (tokenizer.hasMoreTokens())
            country = (String) tokenizer.nextElement();
        return new Locale(language, country);
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.setActivityVisible(false);
        }

        if (onlineStateTimer != null) {
            onlineStateTimer.cancel();
        }

        PushCallback.unregisterListener(this);

        try {
            unbindService(MessagePollingService.MESSAGE_POLLING_SERVICE_CONNECTION);
        } catch (Exception e) {}
        if(textToSpeech != null) {
            textToSpeech.stop();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // made once in onCreate, so it is shut down only when the screen goes
        if(textToSpeech != null) {
            textToSpeech.shutdown();
        }
    }
    /**
     * Runs the registered granted callbacks, then has the adapter save and switch its image. This
     * needs mAdapter, which exists only once initAdapter has run.
     */
    @Override
    protected void onPermissionsGranted() {
        super.onPermissionsGranted();
        // Null listeners are skipped. saveAndSwitchImage() runs after all listeners.
        // A copy is walked: each listener removes itself from grantedList.
        for (OnPermissionGranted listener : new ArrayList<>(grantedList)) {
            if (listener != null) {
                listener.granted();
            }
        }
        mAdapter.saveAndSwitchImage();
    }

    /**
     * Backed by a List, so the same listener can be added twice and is then called twice.
     */
    public void addPermissionGrantedListener(OnPermissionGranted listener) {
        grantedList.add(listener);
    }

    /**
     * Removes only the first matching entry.
     */
    public void removeOnPermissionGrantedListener(OnPermissionGranted listener){
        grantedList.remove(listener);
    }

    /**
     * Back always goes to ChatsActivity with a left slide and finishes this screen, instead of
     * returning to whatever screen came before.
     */
    @OnClick(R.id.actionbar_back)
    protected void onActionbarBackClick() {
        KeyBoardUtils.hideKeyboard(this, message_input_et);
        startActivity(new Intent(this, ChatsActivity.class));
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onBackPressed() {
        onActionbarBackClick();
    }

    /**
     * The button is enabled only when no message is being built, the device is connected, and the
     * trimmed input is non-empty. For example, input "   " trims to length 0 and disables it.
     */
    private void setSendButton() {
        boolean isEnabled = true;
        if(mSettingUpMessage
                || !isConnected()
                || message_input_et.getText().toString().trim().length() <= 0){
            isEnabled = false;
        }
        setVisibleViewEnabled(message_send_button,isEnabled);
    }

    /**
     * Disabled views fade to 40 % opacity and enabled views to full, each over 200 ms.
     */
    private void setVisibleViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if(enabled){
            view.animate().alpha(1f).setDuration(200).start();
        } else {
            view.animate().alpha(0.4f).setDuration(200).start();
        }
    }

    /**
     * True while an AsyncTask is building a message. It keeps the send button disabled, so a
     * second tap cannot start another build before the input is cleared.
     */
    private boolean mSettingUpMessage;
    private void setSettingUpMessageObject(boolean mSettingUpMessage) {
        this.mSettingUpMessage = mSettingUpMessage;
        setSendButton();
    }

    /**
     * With blank input only entries 0 (toggle length mode) and 1 (send image) exist. With text,
     * entries 2 (copy) and 3 (share) are added, both working on the trimmed input.
     */
    @OnClick(R.id.activity_chatmessages_message_input_icon)
    protected void onLautsprecherClick() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatMessagesActivity.this);

        String textLengthOptionLabel = longText ? getResources().getString(R.string.send_as_long_text) : getResources().getString(R.string.send_as_short_text);
        String[] items;
        if (message_input_et.getText().toString().trim().length() > 0) {

            items = new String[]{ textLengthOptionLabel, getResources().getString(R.string.send_image), getResources().getString(R.string.copy), getResources().getString(R.string.send_to)};
        }
        else {

            items = new String[]{ textLengthOptionLabel, getResources().getString(R.string.send_image)};
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        try {
                            // Affects every message and image built afterwards, because both pass
                            // longText as their encrypted flag.
                            longText = !longText;

                            message_input_icon.setImageResource(longText ? R.drawable.lautsprecher_active : R.drawable.lautsprecher_inactive);
                        } catch (Exception e) {}
                        break;
                    case 1:
                        try {

                            // Starts a square (1:1) crop. The cropped file comes back in
                            // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                            CropImage.activity()
                                    .setGuidelines(CropImageView.Guidelines.ON)
                                    .setAspectRatio(1, 1)
                                    .start(ChatMessagesActivity.this);

                        } catch (Exception e) {}
                        break;
                    case 2:
                        try {

                            String text = message_input_et.getText().toString().trim();
                            // Translates with the app's language setting. The null word list means
                            // unknown words are not collected here.
                            Translator t = new Translator(Translator.getLanguage(ChatMessagesActivity.this));
                            Utils.copySLTextToClipboard(mContext, t.translateString(text, null), text);

                        } catch (Exception e) {}
                        break;
                    case 3:
                        try {
                            String text = message_input_et.getText().toString().trim();

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");

                            Translator t = new Translator(Translator.getLanguage(ChatMessagesActivity.this));

                            share.putExtra(Intent.EXTRA_TEXT, t.translateString(text, null));
                            // Shares only the translated text, through the system chooser.
                            startActivity(Intent.createChooser(share, "Share Text"));

                        } catch (Exception e) {}
                        break;

                }
            }
        });
        builder.show();
    }

    /**
     * A successful crop becomes an image message using the current longText flag. A successful
     * forward closes this chat. Cancelled crops and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                sendImage(longText, resultUri);
            }
        }
        else if (requestCode == SEND_TO_MESSAGE_REQUEST && resultCode == RESULT_OK) {
            finish();
        }
    }

    @OnClick(R.id.activity_chatmessages_message_input_send_button)
    protected void onSendMessageClick() {

        sendMessage(longText);
    }

    private void sendMessage(final boolean encrypted) {
        sendMessage(encrypted, null);
    }

    /**
     * The message is built off the UI thread and then shown and sent. When messageToSend is given,
     * its content replaces the input text.
     */
    private void sendMessage(final boolean encrypted, final Message messageToSend) {
        setSettingUpMessageObject(true);

        new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... params) {

                return buildMessage(encrypted, null, messageToSend);
            }
            @Override
            protected void onPostExecute(Message m) {
                super.onPostExecute(m);
                ChatMessagesAdapter a = null;
                try {
                    // The order is: re-enable the button, jump to the newest row, add the message,
                    // clear the input. sendMessageToServer runs even if this block threw, in which
                    // case the adapter is null and its callbacks skip all list updates.
                    setSettingUpMessageObject(false);
                    scrollDown();
                    a = (ChatMessagesAdapter) message_list.getAdapter();
                    a.putItem(m);
                    message_input_et.getText().clear();
                } catch (Exception e) {
                    Log.e("ChatMessagesActivity", "layout not accessible " + e.getMessage());
                }
                sendMessageToServer(m ,a);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Position 0 is the bottom in the reversed layout, so this shows the newest message and marks
     * the list as scrolled down.
     */
    private void scrollDown(){
        // scroll down
        message_list.scrollToPosition(0);
        mScrolledDown = true;
    }

    /**
     * Same flow as sendMessage, but for a cropped image URI. The text input is not cleared.
     */
    private void sendImage(final boolean encrypted, final Uri imageUri) {
        setSettingUpMessageObject(true);

        new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... params) {

                return buildMessage(encrypted, imageUri.toString(), null);
            }
            @Override
            protected void onPostExecute(Message m) {
                super.onPostExecute(m);
                ChatMessagesAdapter a = null;
                try {
                    setSettingUpMessageObject(false);
                    scrollDown();
                    a = (ChatMessagesAdapter) message_list.getAdapter();
                    a.putItem(m);

                } catch (Exception e) {
                    Log.e("ChatMessagesActivity", "layout not accessible " + e.getMessage());
                }
                sendImageToServer(m ,a);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a SENDING message with a temporary id "Local_Id:" plus the current milliseconds, the
     * device language, the cached current user as sender and the partner as recipient. An image
     * gets type 1 and its URI as content. The translation is always made from the text content,
     * which for an image is the input field's text.
     */
    private Message buildMessage(final boolean encrypted, String imageUri, Message messageToSend) {

        String content_original = message_input_et.getText().toString().trim();
        if(messageToSend != null) {
            content_original = messageToSend.getContent();
        }
        Message m = new Message();

        m.setCreated_at(new Date());
        if(imageUri != null) {
            // image to send!
            m.setType(1);
            m.setContent(imageUri);
        } else {
            m.setContent(content_original);
        }
        m.set_id("Local_Id:" + System.currentTimeMillis());
        m.setLanguage(Locale.getDefault().getLanguage());
        m.setFrom_user(UserCache.getCurrentUser(SLApplication.getAppContext()));
        m.setTo_user(chatSlUser);
        m.setEncrypted(encrypted);

        // Every newly built message starts in the SENDING state until a server callback replaces or
        // fails it.
        m.setSent_state(Message.SentState.SENDING);

        ArrayList<String> wordsArrayList = new ArrayList<String>();
        Translator t = new Translator(Translator.getLanguage(this));

        m.setTranslated_content(t.translateString(content_original, wordsArrayList));

        // Each word the Translator collected is reported to the server with the message's
        // language, and no listener waits for the result.
        if (wordsArrayList.size() > 0) {
            for (String word : wordsArrayList) {
                UsersAPI.addWord(getApplicationContext(), word, m.getLanguage(), null);
            }
        }


        return m;
    }

    /**
     * Uploads an image message. On success the server's copy replaces the local one in the list,
     * and on failure the local one is marked and stored as FAILED.
     */
    private void sendImageToServer(final Message newMessage, final ChatMessagesAdapter adapter) {
        UsersAPI.sendImage(this, newMessage, new MessageListener() {
            @Override
            public void onSuccess(final Message message) {
                if (adapter != null) {
                    try {
                        try {
                            // The stored content becomes JSON holding the local URI as
                            // "placeholder" and the server's image content as "image", which the
                            // long-press viewer later reads.
                            JSONObject jObj = new JSONObject();
                            String placeholder  = newMessage.getContent();
                            jObj.put("placeholder",placeholder);
                            jObj.put("image",message.getContent());
                            // The server's copy takes over the local message's encrypted flag and
                            // image encryption setting.
                            message.setEncrypted(newMessage.getEncrypted());
                            message.setImageEncryption(newMessage.getImageEncryption());
                            message.setContent(jObj.toString());

                        } catch (Exception e) {
                            Log.e("ChatMessagesActivity", "error parsing Content Object: " + e.getMessage());
                        }

                        message.update();
                        // A FAILED message had failed before and was stored. On success
                        // it is deleted from the local DB, from the server and from the adapter
                        // through removeItem(). A first-time send is only removed from the
                        // adapter.
                        if (newMessage.getSent_state() == Message.SentState.FAILED) {
                            removeItem(newMessage);
                        }
                        else {
                            adapter.removeItem(newMessage);
                            // A first-time send is removed from the adapter before its id changes
                            // to the server id.
                            newMessage.set_id(message.get_id());
                        }

                        adapter.putItem(message);
                    } catch (Exception e) {
                        Log.e("ChatMessagesActivity", "error replacing chatMessageItem in adapter: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                if (adapter != null) {
                    try {

                        // Marks the message FAILED and inserts it into the database when it has no
                        // database id yet, using the returned row id. It is then updated and the
                        // whole list redrawn. The notification is shown even when there is no
                        // adapter.
                        newMessage.setSent_state(Message.SentState.FAILED);
                        if (newMessage.getId() == null) {
                            newMessage.setId(SLMDB.getInstance().daoSession().getMessageDao().insertOrReplace(newMessage));
                        }
                        newMessage.update();
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("ChatMessagesActivity", "error replacing chatMessageItem in adapter: " + e.getMessage());
                    }
                }
                showSendFailedNotification();
            }
        });
    }

    /**
     * The text counterpart of sendImageToServer. It uses the same success and failure handling,
     * but keeps the server's content unchanged.
     */
    private void sendMessageToServer(final Message newMessage, final ChatMessagesAdapter adapter) {
        UsersAPI.sendMessage(SLApplication.getAppContext(), newMessage, new MessageListener() {
            @Override
            public void onSuccess(final Message message) {
                try {
                    if (adapter != null) {
                        // Same replacement rule as for images: a message resent after failure
                        // (FAILED) is purged locally and on the server, and any other message is
                        // only swapped in the adapter.
                        if (newMessage.getSent_state() == Message.SentState.FAILED) {
                            removeItem(newMessage);
                        }
                        else {
                            adapter.removeItem(newMessage);
                            newMessage.set_id(message.get_id());
                        }

                        adapter.putItem(message);
                    }
                } catch (Exception e) {
                    Log.e("ChatMessagesActivity", "error replacing chatMessageItem in adapter: " + e.getMessage());
                }
            }
            @Override
            public void onFailure(int statusCode, String errorMessage) {
                if (adapter != null) {
                    try {

                        // FAILED marks a send failure. It adds the resend entry to the long-press
                        // menu and triggers the purge path on a later success.
                        newMessage.setSent_state(Message.SentState.FAILED);
                        if (newMessage.getId() == null) {
                            // insertOrReplace returns the row id, which is stored so that later
                            // update calls hit the same row.
                            newMessage.setId(SLMDB.getInstance().daoSession().getMessageDao().insertOrReplace(newMessage));
                        }
                        newMessage.update();
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("ChatMessagesActivity", "error replacing chatMessageItem in adapter: " + e.getMessage());
                    }
                }
                showSendFailedNotification();
            }
        });
    }


    /**
     * Passes the partner id so the notification can refer to this chat, or null when there is no
     * partner.
     */
    private void showSendFailedNotification() {
        NotificationHelper.showSendFailedNotification(mContext, chatSlUser != null ? chatSlUser.get_id() : null);
    }
    private void dismissSendFailedNotification(){NotificationHelper.dismissSendFailedNotification(mContext);}
    /**
     * Fires after every edit, so the send button follows the input at once.
     */
    @OnTextChanged(value = R.id.activity_chatmessages_message_input_et, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
    protected void onMessageInputTextChanged(CharSequence sc) {
        setSendButton();
    }


    /**
     * Callbacks kept in grantedList. onPermissionsGranted invokes only granted.
     */
    public interface OnPermissionGranted {
        public abstract void granted();

        public abstract void denied();
    }
}
