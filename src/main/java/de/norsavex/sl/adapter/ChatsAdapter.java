package de.norsavex.sl.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.OnlineState;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.OnlineStateListener;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.activities.chats.RowController;
import de.norsavex.sl.application.ContactsCache;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.application.theme.SLTheme;
import de.norsavex.sl.application.theme.SLThemeManager;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.dialog.EnterPasswordDialog;
import de.norsavex.sl.dialog.PasswordRecoveryDialog;
import de.norsavex.sl.dialog.WrongPasswordDialog;
import de.norsavex.sl.models.ChatPreviewObject;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.AppConstants;
import de.norsavex.sl.utils.DialogUtils;
import de.norsavex.sl.utils.Encryptor;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.TextUtils;
import de.norsavex.sl.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatsAdapter extends ChoiceCapableAdapter<RowController> implements ActionMode.Callback {
    private static final String TAG = "chatsadapter";

    private final Object chatRefreshLock = new Object();
    private List<ChatPreviewObject> chatItems = new ArrayList<>();
    private RelativeLayout actionbarBackground;
    private RecyclerView chatsRecyclerView;
    private ChatClickListener mItemClickListener;
    private ChatsActivity chatsActivity;
    private Context mAdapterContext;
    private Set<Integer> mSelectedItems = new HashSet<>();
    public ActionMode mActionMode = null;
    private View hintView;
    /** The online-state loop of each chat's latest bind, by user id. */
    private final Map<String, Runnable> presenceLoops = new HashMap<>();

    public interface ChatClickListener {
        void onItemClicked(int position);
    }

    public ChatsAdapter(Context context, View hintView, ChatsActivity chatsActivity, RecyclerView recyclerView, RelativeLayout actionbarBackground) {
        super(new MultiChoiceMode());
        this.mAdapterContext = context;
        this.hintView = hintView;
        this.chatsActivity = chatsActivity;
        this.chatsRecyclerView = recyclerView;
        this.actionbarBackground = actionbarBackground;
        refreshLastChats();
    }

    public void setItemClickListener(final @Nullable ChatClickListener listener) {
        mItemClickListener = listener;
    }

    public void refreshLastChats() {
        MessagesDB.getInstance().getAllChats(new MessagesDB.LoadChatsInterface() {
            @Override
            public void onLoaded(final List<User> users) {

                Log.e("Log", "All Chats size = " + users.size());
                for (User user : users) {
                    if (user != null) {
                        Log.e("User", "User Name = " + user.getDisplay_name());
                    } else {
                        Log.e("User", "User is NULLLLLL!!!! ");
                    }
                }


                new AsyncTask<Void, Void, List<ChatPreviewObject>>() {
                    @Override
                    protected void onPostExecute(final List<ChatPreviewObject> chatPreviewObjects) {
                        super.onPostExecute(chatPreviewObjects);
                        synchronized (chatRefreshLock) {
                            chatItems.clear();
                            chatItems.addAll(chatPreviewObjects);
                            try {
                                chatsRecyclerView.stopScroll();
                                chatsRecyclerView.getRecycledViewPool().clear();
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            hintView.setVisibility((getItemCount() == 0 ? View.VISIBLE : View.GONE));
                        }
                    }

                    @Override
                    protected List<ChatPreviewObject> doInBackground(Void... params) {
                        final List<ChatPreviewObject> loadedItems = new ArrayList<>();
                        for (final User user : users) {
                            if (user != null) {
                                try {
                                    loadedItems.add(new ChatPreviewObject(user, MessagesDB.getInstance().
                                            getMessagesFromChat(user.get_id(), 0, 1,
                                                    true).get(0)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("chatsadapter_refresh", "known slUser " + e.getMessage());
                                }
                                    if (Preferences.getBooleanPreference(AppConstants.PREFS_KEY_FIRST_START, mAdapterContext)) {
                                        try {
                                            final String userId = user.get_id();
                                            final String imageUrl = user.getImageURL();
                                            PicassoHelper.getPicassoInstance(mAdapterContext).load(imageUrl).networkPolicy(NetworkPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_CACHE).fetch(new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    update();
                                                }

                                                @Override
                                                public void onError() {

                                                }

                                                private void update() {
                                                    PicassoHelper.getPicassoInstance(mAdapterContext).invalidate(imageUrl);
                                                    invalidateItem(userId);
                                                    final ImagePipeline imagePipeline = Fresco.getImagePipeline();
                                                    imagePipeline.evictFromCache(Uri.parse(imageUrl));
                                                    Fresco.getImagePipelineFactory().getMainFileCache().remove(new SimpleCacheKey(imageUrl));
                                                    Fresco.getImagePipelineFactory().getSmallImageFileCache().remove(new SimpleCacheKey(imageUrl));
                                                }
                                            });
                                        } catch (Exception e) {
                                            Log.e("chatsadapter_refresh", "known slUser " + e.getMessage());
                                        }
                                    }
                            }
                        }
                            Preferences.setBooleanPreference(AppConstants.PREFS_KEY_FIRST_START, false, mAdapterContext);
                        //Sort newest chats first
                        Collections.sort(loadedItems, new Comparator<ChatPreviewObject>() {
                            @Override
                            public int compare(ChatPreviewObject lhs, ChatPreviewObject rhs) {
                                int result = -1;
                                if (hasChatData(lhs)) {
                                    if (hasChatData(rhs)) {
                                        try {
                                            Date t1 = lhs.getLastChatMessageDate();
                                            Date t2 = rhs.getLastChatMessageDate();
                                            if (t1 != null) {
                                                if (t2 == null) {
                                                    return 1;
                                                }
                                                result = t2.compareTo(t1);
                                            } else if (t2 == null) {
                                                result = 0;
                                            }
                                        } catch (Exception e) {
                                            Log.e("chatsadapter_sortChats", "Error: " + e.getMessage());
                                            Log.d("chatsadapter_sortChats", "Comparator returns 0.");
                                            result = 0;
                                        }
                                    } else {
                                        //records with user = null will go to the end
                                        return -1;
                                    }
                                } else {
                                    // lhs goes to the end, or is equal to an rhs without user too
                                    result = hasChatData(rhs) ? 1 : 0;
                                }
                                return result;
                            }
                        });
                        return loadedItems;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    // A preview with a last message and a user; the sort puts any other at the end.
    private static boolean hasChatData(ChatPreviewObject item) {
        return item != null && item.getLastChatMessageObject() != null && item.getUser() != null;
    }

    @Nullable
    public ChatPreviewObject getItem(int position) {
        ChatPreviewObject chatPreviewObject = null;
        try {
            chatPreviewObject =  chatItems.get(position);
        } catch (Exception e) {
            //No Item found
        }
        return chatPreviewObject;
    }


    private void invalidateItem(final String userId) {
        for (int i = 0; i < getItemCount(); i++) {
            ChatPreviewObject item = getItem(i);
            try {
                if (item.getUser().get_id().equalsIgnoreCase(userId)) {
                    notifyItemChanged(i);
                    break;
                }
            } catch (Exception e) {
                //Ignore Errors
            }
        }
    }

    @Override
    public RowController onCreateViewHolder(final ViewGroup viewGroup, int i) {
        final View root = LayoutInflater.from(mAdapterContext).inflate(R.layout.sl_chatitem_cardview, viewGroup, false);
        ChatPreviewObject chatPreviewObject = getItem(i);
        if (chatPreviewObject != null && chatPreviewObject.getUser() != null && chatPreviewObject.getUser().get_id() != null) {
            return new RowController(root, chatPreviewObject.getUser().getObjectId());
        } else {
            return new RowController(root, null);
        }
    }

    @Override
    public void onBindViewHolder(final RowController chatViewHolder, final int position) {
        final ChatPreviewObject chatItem = getItem(position);
        if (chatItem == null) {
            if (chatViewHolder != null) {
                chatViewHolder.itemView.setVisibility(View.GONE);
            }
            return;
        } else {
            chatViewHolder.itemView.setVisibility(View.VISIBLE);
        }
        ViewUtils.setOnClickBackgroundColorAnimation(chatViewHolder.itemView);
        chatViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = chatViewHolder.getAdapterPosition();
                        if (mActionMode != null) {
                            onChecked(pos, !isItemChecked(pos));
                        } else if (mItemClickListener != null) {
                            mItemClickListener.onItemClicked(pos);
                        }
            }
        });
        chatViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Start ActionMode
                int pos = chatViewHolder.getAdapterPosition();
                onChecked(pos, !isItemChecked(pos));
                return true;
            }
        });
        try {
            String lastMessageFrom;
            if (chatItem.getLastChatMessageObject().fromMe(SLApplication.getAppContext())) {
                lastMessageFrom = SLApplication.getAppString(R.string.chat_preview_me_string);
            } else {
                lastMessageFrom = chatItem.getUserName();
            }
            chatViewHolder.mRUserID = chatItem.getUser().get_id();
            //Update Selected Highlight
            chatViewHolder.setSelected(mAdapterContext, isItemChecked(chatViewHolder.getAdapterPosition()));
            chatViewHolder.chatName.setText(chatItem.getUserName());
            if (chatItem.getUser().getAccount_deleted()) {
                chatViewHolder.chatName.setPaintFlags(chatViewHolder.chatName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                chatViewHolder.chatName.setTextColor(SLThemeManager.getThemedColorByAttr(mAdapterContext, R.attr.colorGreyPrimary));
            } else {
                // a recycled row may still be struck through
                chatViewHolder.chatName.setPaintFlags(chatViewHolder.chatName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                chatViewHolder.chatName.setTextColor(SLThemeManager.getThemedColorByAttr(mAdapterContext, R.attr.textColor));
            }
            chatViewHolder.chatWhen.setText(chatItem.getLastChatMessageWhen());
            String lastMessage;
            if (chatItem.getLastChatMessageObject().getType() == 1) {
                lastMessage = mAdapterContext.getResources().getString(R.string.image);
            } else {
                lastMessage = chatItem.getLastChatMessage();
            }
            chatViewHolder.chatMessagePreview.setText((chatItem.getLastChatMessageObject().fromMe(SLApplication.getAppContext()) ? lastMessageFrom + ": " : "") + lastMessage);
        } catch (Exception e) {
            //Ignore Error for preview because message might be deleted
        }
        if (chatItem.getLastChatMessageObject().fromMe(SLApplication.getAppContext()) || chatItem.getLastChatMessageObject().isRead()) {
            //Normal View for this chat
            chatViewHolder.chatName.setTypeface(null, Typeface.NORMAL);
            chatViewHolder.chatWhen.setTypeface(null, Typeface.NORMAL);
            chatViewHolder.chatMessagePreview.setTypeface(null, Typeface.NORMAL);
            chatViewHolder.chatMessagePreview.setTextSize(12f);
            chatViewHolder.chatMessagePreview.setTextColor(SLThemeManager.getThemedColorByAttr(mAdapterContext, R.attr.textColorHint));
            //Hide badge
            chatViewHolder.badgeLayout.setVisibility(View.GONE);
        } else {
            chatViewHolder.chatName.setTypeface(null, Typeface.BOLD);
            chatViewHolder.chatWhen.setTypeface(null, Typeface.BOLD);
            chatViewHolder.chatMessagePreview.setTypeface(null, Typeface.NORMAL);
            chatViewHolder.chatMessagePreview.setTextSize(14f);
            chatViewHolder.chatMessagePreview.setTextColor(SLThemeManager.getThemedColorByAttr(mAdapterContext, R.attr.textColor));
            //Update Badge counter
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    chatViewHolder.badgeLayout.setVisibility(View.GONE);
                    chatViewHolder.badge.setText(null);
                }
                @Override
                protected void onPostExecute(Long unreadCountNew) {
                    super.onPostExecute(unreadCountNew);
                    // the row may show another chat by now
                    if (unreadCountNew != null && unreadCountNew > 0 && getItem(chatViewHolder.getAdapterPosition()) == chatItem) {
                        chatViewHolder.badgeLayout.setVisibility(View.VISIBLE);
                        chatViewHolder.badge.setText("" + unreadCountNew);
                    }
                }
                @Override
                protected Long doInBackground(Void... params) {
                    Long unreadCount;
                    try {
                        unreadCount = MessagesDB.getUnreadMessagesCount(chatItem.getUser().get_id());
                    } catch (Exception e) {
                        unreadCount = 0L;
                    }
                    return unreadCount;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        switch (chatItem.getOnlineState()) {
            case ChatPreviewObject.ONLINE_STATE_OFFLINE:
                chatViewHolder.profilePictureCircle.setVisibility(View.GONE);
                break;
            case ChatPreviewObject.ONLINE_STATE_ONLINE:
                chatViewHolder.profilePictureCircle.setImageResource(R.drawable.sl_chat_circle_orange);
                chatViewHolder.profilePictureCircle.setVisibility(View.VISIBLE);
                break;
            case ChatPreviewObject.ONLINE_STATE_IN_CHAT:
                chatViewHolder.profilePictureCircle.setImageResource(R.drawable.sl_chat_circle_green);
                chatViewHolder.profilePictureCircle.setVisibility(View.VISIBLE);
                break;
            default:
                chatViewHolder.profilePictureCircle.setVisibility(View.GONE);
                break;
        }
        try {
            PicassoHelper.getPicassoInstance(mAdapterContext).load(chatItem.getUser().getImageURL()).networkPolicy(NetworkPolicy.OFFLINE).centerCrop().placeholder(R.drawable.ic_sl_logo).resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small).into(chatViewHolder.profilePicture, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    PicassoHelper.getPicassoInstance(mAdapterContext).load(chatItem.getUser().getImageURL()).memoryPolicy(MemoryPolicy.NO_CACHE).centerCrop().placeholder(R.drawable.ic_sl_logo).resizeDimen(R.dimen.user_image_small, R.dimen.user_image_small).into(chatViewHolder.profilePicture);
                }
            });
        } catch (Exception ignore) {

        }
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            final String userId = chatItem.getUser().get_id();
            Runnable presenceLoop = new Runnable() {
                public void run() {
                    // each bind starts a loop: the one of an earlier bind of this chat ends here
                    if (presenceLoops.get(userId) != this) return;
                    try {
                        UsersAPI.getOnlineState(SLApplication.getAppContext(), userId, new OnlineStateListener() {
                            @Override
                            public void onSuccess(OnlineState onlineState) {
                                try {
                                    //Check if ViewHolder is still binded to the same slUser and not already recycled
                                    if (!chatViewHolder.mRUserID.equals(userId)) {
                                        return;
                                    }
                                } catch (Exception ignore) {
                                    return;
                                }
                                if (onlineState.isOnline()) {
                                    chatViewHolder.profilePictureCircle.setVisibility(View.VISIBLE);
                                    try {
                                        String openChatId = onlineState.getChat_id();
                                        String currentUserId = UserCache.getCurrentUser(SLApplication.getAppContext()).get_id();
                                        if (openChatId.equals(currentUserId)) {
                                            //This chat is actually open
                                            chatItem.setOnlineState(ChatPreviewObject.ONLINE_STATE_IN_CHAT);
                                            chatViewHolder.profilePictureCircle.setImageResource(R.drawable.sl_chat_circle_green);
                                        } else {
                                            //This chat is not open, but slUser is online
                                            chatItem.setOnlineState(ChatPreviewObject.ONLINE_STATE_ONLINE);
                                            chatViewHolder.profilePictureCircle.setImageResource(R.drawable.sl_chat_circle_orange);
                                        }
                                    } catch (Exception ignore) {
                                        //This chat is not open, but slUser is online
                                        chatItem.setOnlineState(ChatPreviewObject.ONLINE_STATE_ONLINE);
                                        chatViewHolder.profilePictureCircle.setImageResource(R.drawable.sl_chat_circle_orange);
                                    }
                                } else {
                                    chatItem.setOnlineState(ChatPreviewObject.ONLINE_STATE_OFFLINE);
                                    chatViewHolder.profilePictureCircle.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String response) {
                            }
                        });
                    } catch (Exception ignore) {

                    }
                    if (chatsActivity.isActivityVisible()) {
                        handler.postDelayed(this, 3000L);
                    }
                }
            };
            presenceLoops.put(userId, presenceLoop);
            handler.post(presenceLoop);
        } catch (Exception ignore) {

        }
    }

    @Override
    public int getItemCount() {
        return chatItems == null ? 0 : chatItems.size();
    }

    public boolean isItemChecked(int position) {
        return mSelectedItems.contains(position);
    }

    // ActionMode
    // --------------------------------------------------------

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setFillAfter(true);
        anim.setDuration(250);
        actionbarBackground.startAnimation(anim);
        // Inflate a menu resource providing context menu items
        chatsActivity.getMenuInflater().inflate(R.menu.context, menu);
        //Color Menu Items for Grey Style
        if (SLThemeManager.getInstance().getCurrentTheme(mAdapterContext).equals(SLTheme.GREY)) {
            //Rewrite Drawable
            MenuItem itemIcon = menu.findItem(R.id.remove);
            Drawable icon = itemIcon.getIcon();
            icon.mutate().setColorFilter(mAdapterContext.getResources().getColor(R.color.sl_black_dark), PorterDuff.Mode.SRC_IN);
            itemIcon.setIcon(icon);

            MenuItem secureIcon = menu.findItem(R.id.secure);
            Drawable secure = secureIcon.getIcon();
            secure.mutate().setColorFilter(mAdapterContext.getResources().getColor(R.color.sl_black_dark), PorterDuff.Mode.SRC_IN);
            secureIcon.setIcon(secure);
        }
        mActionMode = actionMode;
        updateTitle(mActionMode);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.remove:
                final ArrayList<Integer> positions = new ArrayList<>();
                visitChecks(new ChoiceMode.Visitor() {
                    @Override
                    public void onCheckedPosition(int position) {
                        positions.add(position);
                    }
                });
                Collections.sort(positions, Collections.reverseOrder());
                String confirmation;
                if (positions.size() > 1) {
                    confirmation = AndroidUtils.getFormattedResourceString(mAdapterContext, R.string.activity_chat_actionbar_string_delete_more_chats, positions.size());
                } else {
                    confirmation = AndroidUtils.getFormattedResourceString(mAdapterContext, R.string.activity_chat_actionbar_string_delete_chat, null);
                }

                DialogUtils.showConfirmationDialog(mAdapterContext, confirmation, new DialogUtils.DialogListener() {
                    @Override
                    public void onAccepted() {

                        new AsyncTask<Void, Void, List<Message>>() {
                            private ProgressDialog progressDialog;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = ProgressDialog.show(mAdapterContext, null, null, true, false);
                            }

                            @Override
                            protected void onPostExecute(List<Message> messages) {
                                super.onPostExecute(messages);
                                UsersAPI.deleteMessages(mAdapterContext.getApplicationContext(), messages, new SimpleRequestListener() {
                                    @Override
                                    public void onSuccess() {
                                        progressDialog.dismiss();
                                        refreshLastChats();
                                        ContactsCache.syncPhoneNumbers(null);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, String response) {
                                        progressDialog.dismiss();
                                        ContactsCache.syncPhoneNumbers(null);
                                        Log.e("ChatsActivity", "error deleting chats: " + response + " (" + statusCode + ")");
                                    }
                                });
                            }

                            @Override
                            protected List<Message> doInBackground(Void... params) {
                                final List<Message> allMessages = new ArrayList<>();
                                for (int position : positions) {
                                    SLMDB.getInstance().daoSession().getUserDao().delete(getItem(position).getUser());
                                    try {
                                        allMessages.addAll(MessagesDB.getInstance().getMessagesFromChat(getItem(position).getUser().get_id(), false));
                                    } catch (Exception e) {
                                        Log.e("SLM-159", "onAccepted(): "+e.getLocalizedMessage());
                                    }
                                    mSelectedItems.remove(position);
                                }
                                for (Message mes: allMessages) {
                                    MessagesDB.deleteMessage(mes);
                                }
                                return allMessages;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onDenied() {
                        mSelectedItems.removeAll(positions);
                        ChatsAdapter.this.notifyDataSetChanged();
                    }
                });
                mActionMode.finish();
                result = true;
                break;
            case R.id.secure:

                //Toggle the security state of each checked chat
                visitChecks(new ChoiceMode.Visitor() {
                    @Override
                    public void onCheckedPosition(int position) {
                        try {
                            String userID = getItem(position).getUser().get_id();
                            boolean secured = User.getUser(userID).isSecured_chat();
                            if (secured) {
                                unsecureChat(userID);
                            } else {
                                secureChat(userID);
                            }
                        } catch (Exception e) {
                            Log.e("SLM-159", "secure/unsecure chats: "+e.getLocalizedMessage());
                        }
                    }
                });

                mActionMode.finish();
                result = true;
                break;
            default:
                mActionMode.finish();
                return false;
        }
        if (mActionMode != null) {
            updateTitle(mActionMode);
        }
        return result;
    }

    private void secureChat(final String userId) {
        //check if the slUser entered the password before
        if (TextUtils.isEmpty(Encryptor.getPasswordSlEncryption())) {
            EnterPasswordDialog.createInstance(mAdapterContext, true)
                    .setTitle(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_enter_new_password))
                    .setMessage(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_enter_new_password_chat_description))
                    .setSubmitButtonText(mAdapterContext.getResources().getString(R.string.dialog_string_submit))
                    .setListener(new EnterPasswordDialog.PasswordDialogListener() {
                        @Override
                        public void onSubmit(String password) {
                            //send password into class - will be valued for future encryption, recovering and decryption
                            Encryptor.setPasswordSlEncryption(password);
                            //now try again to secure the chat
                            secureChat(userId);
                            //Show note to slUser
                            PasswordRecoveryDialog.createInstance(mAdapterContext)
                                    .applyCancelable(false)
                                    .setTitle(mAdapterContext.getResources().getString(R.string.dialog_password_recovery_string_change_timespan))
                                    .setMessage(mAdapterContext.getResources().getString(R.string.dialog_password_recovery_string_description))
                                    .setListener(new PasswordRecoveryDialog.PasswordRecoveryDialogListener() {
                                        @Override
                                        public void onTimespanInstantClick() {
                                            Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.INSTANT);
                                        }

                                        @Override
                                        public void onTimespan5minClick() {
                                            Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.MIN5);
                                        }

                                        @Override
                                        public void onTimespan15minClick() {
                                            Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.MIN15);
                                        }

                                        @Override
                                        public void onTimespan1hClick() {
                                            Encryptor.setSlEncryptionRecoveryTimespan(Encryptor.SlEncryptionTimespan.H1);
                                        }
                                    })
                                    .show();
                        }
                    })
                    .show();
        } else {
            //slUser has entered his password before
            boolean success = true;
            try {
                User.getUser(userId).setSecured_chat(true);
                User.getUser(userId).update();
            } catch (Exception e) {
                success = false;
            }
            if (success) {
                EnterPasswordDialog.createInstance(mAdapterContext, false)
                        .setTitle(mAdapterContext.getResources().getString(R.string.dialog_string_success))
                        .setMessage(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_chat_is_now_secured))
                        .setSubmitButtonText(mAdapterContext.getResources().getString(R.string.dialog_string_got_it))
                        .setInput(false)
                        .show();
            }
        }
    }

    //unsecure an encrypted chat (only when password is known)
    private void unsecureChat(final String userId) {
        EnterPasswordDialog.createInstance(mAdapterContext, false)
                .setTitle(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_enter_password))
                .setMessage(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_enter_password_description))
                .setSubmitButtonText(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_unsecure_chat))
                .setListener(new EnterPasswordDialog.PasswordDialogListener() {
                    @Override
                    public void onSubmit(String password) {
                        //check if the password is correct
                        if (Encryptor.checkPasswordSlEncryption(password)) {
                            //password is correct - unsecure chat
                            boolean success = true;
                            try {
                                User.getUser(userId).setSecured_chat(false);
                                User.getUser(userId).update();
                            } catch (Exception e) {
                                success = false;
                            }
                            if (success) {
                                //its not secured anymore
                                EnterPasswordDialog.createInstance(mAdapterContext, false)
                                        .setTitle(mAdapterContext.getResources().getString(R.string.dialog_string_success))
                                        .setMessage(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_chat_is_now_not_secured))
                                        .setSubmitButtonText(mAdapterContext.getResources().getString(R.string.dialog_string_got_it))
                                        .setInput(false)
                                        .show();
                            }
                        } else {
                            //password is not correct - try again or recover
                            WrongPasswordDialog.createInstance(mAdapterContext)
                                    .setTitle(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_wrong_password))
                                    .setMessage(mAdapterContext.getResources().getString(R.string.dialog_enter_password_string_wrong_password_description))
                                    .setListener(new WrongPasswordDialog.WrongPasswordDialogListener() {
                                        @Override
                                        public void onTryAgainClick() {
                                            unsecureChat(userId);
                                        }

                                        @Override
                                        public void onForgotPasswordClick() {
                                            Encryptor.handleSlEncryptionRecovery(mAdapterContext);
                                        }
                                    })
                                    .show();
                        }
                    }
                }) 
                .show();
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        clearChecks();
        mActionMode = null;
        mSelectedItems.clear();
        notifyDataSetChanged();
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setFillAfter(false);
        anim.setDuration(250);
        actionbarBackground.startAnimation(anim);
    }

    @Override
    public void onChecked(int position, boolean checked) {
        super.onChecked(position, checked);
        if (checked) {
            mSelectedItems.add(position);
        } else {
            mSelectedItems.remove(position);
        }
        notifyDataSetChanged();
        if (mActionMode != null) {
            if (getCheckedCount() > 1) {
                mActionMode.getMenu().getItem(0).setVisible(false);
            } else {
                mActionMode.getMenu().getItem(0).setVisible(true);
            }
        }
        if (checked) {
            if (mActionMode == null) {
                mActionMode = chatsActivity.startActionMode(this);
            } else {
                updateTitle(mActionMode);
            }
        } else if (mActionMode != null) {
            updateTitle(mActionMode);
        }
        if (getCheckedCount() == 0 && mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void updateTitle(final ActionMode mode) {
        //Check for single state
        if (getCheckedCount() == 1) {
            //Check for security state (secured,unsecured)
            visitChecks(new ChoiceMode.Visitor() {
                @Override
                public void onCheckedPosition(int position) {
                    try {
                        String userID = getItem(position).getUser().get_id();
                        boolean secured = User.getUser(userID).isSecured_chat();
                        if (secured) {
                            if (SLThemeManager.getInstance().getCurrentTheme(mAdapterContext).equals(SLTheme.GREY)) {
                                Drawable drawable = ContextCompat.getDrawable(mAdapterContext, R.drawable.ic_lock_open_wht_24dp);
                                drawable.mutate().setColorFilter(mAdapterContext.getResources().getColor(R.color.sl_black_dark), PorterDuff.Mode.SRC_IN);
                                mActionMode.getMenu().getItem(0).setIcon(drawable);
                            } else {
                                mActionMode.getMenu().getItem(0).setIcon(R.drawable.ic_lock_open_wht_24dp);
                            }
                        } else {
                            if (SLThemeManager.getInstance().getCurrentTheme(mAdapterContext).equals(SLTheme.GREY)) {
                                Drawable drawable = ContextCompat.getDrawable(mAdapterContext, R.drawable.ic_lock_outline_wht_24dp);
                                drawable.mutate().setColorFilter(mAdapterContext.getResources().getColor(R.color.sl_black_dark), PorterDuff.Mode.SRC_IN);
                                mActionMode.getMenu().getItem(0).setIcon(drawable);
                            } else {
                                mActionMode.getMenu().getItem(0).setIcon(R.drawable.ic_lock_outline_wht_24dp);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SLM-159", "onCheckedPosition() updateTitle(): "+e.getLocalizedMessage());
                    }
                }
            });
        }
        mode.setTitle(String.valueOf(getCheckedCount()));
    }

}
