/*
 * Shows the messages of one chat in a RecyclerView, newest first, from a map keyed by message _id
 * that is filled from MessagesDB and re-sorted on every position lookup. refreshMessages reads a
 * window of messages on a worker thread under messageListLock and marks unread incoming messages
 * read on the server while the activity is visible. It then notifies the view and the loading
 * callback on the UI thread, while putItem and removeItem change single entries directly. Rows are
 * incoming or outgoing text or image messages, plus one trailing load-more row whenever the
 * database holds more messages than the current limit. Image rows try Picasso's cache first and go
 * to the network on a miss or when the content still names a placeholder; once that network load
 * ends, the content is replaced with the full image URL. While setActivityVisible(true) is in
 * effect, the adapter listens to MessageChangedObserver and reloads on each change.
 */
package de.norsavex.sl.adapter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.MessageListener;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatMessagesActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.databases.MessagesDB;
import de.norsavex.sl.utils.ImageSaver;
import de.norsavex.sl.utils.MessageChangedObserver;
import de.norsavex.sl.utils.PermissionCompat;
import de.norsavex.sl.utils.PicassoHelper;
import de.norsavex.sl.utils.Preferences;
import de.norsavex.sl.utils.ViewUtils;
import de.norsavex.sl.views.AnimatedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * As a MessagesChangedListener it is registered only between setActivityVisible(true) and
 * setActivityVisible(false), so changes reported while hidden do not reload the list.
 */
public class ChatMessagesAdapter extends RecyclerView.Adapter<ChatMessagesAdapter.ChatMessageViewHolder> implements MessageChangedObserver.MessagesChangedListener {
    private static final String TAG = "ChatMessagesAdapter";

    /**
     * Values returned by getItemViewType; onCreateViewHolder picks the layout from them and
     * ChatMessageViewHolder picks which child views to look up.
     */
    public static final int VIEWTYPE_MESSAGE_OUT = 0;
    public static final int VIEWTYPE_IMAGE_OUT = 1;
    public static final int VIEWTYPE_MESSAGE_IN = 2;
    public static final int VIEWTYPE_IMAGE_IN = 3;
    public static final int VIEWTYPE_LOAD_MORE_MESSAGES_BUTTON = 4;
    /**
     * Object id of the last own message whose untranslated words were highlighted, read from a
     * preference keyed by "lastNTWordMessageID" plus the contact id, so each such message is
     * highlighted only once.
     */
    private String mLastNTWordMessageID = null;
    /**
     * Shown with the "no messages" text while the map is empty and hidden otherwise; see
     * initPlaceholder.
     */
    private TextView hintView;
    /**
     * The chat partner, looked up in the constructor; it may be null, and initPlaceholder looks it
     * up again in that case.
     */
    private User chatSlUser;
    private ChatMessagesAdapterCallback callback;

    /**
     * Receives the holder's current adapter position; it is called only for rows whose message is
     * not an image, since image rows handle clicks themselves.
     */
    public interface ChatMessagesItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * The TextView passed along is the holder's message_text, which image rows never look up, so
     * it is null for them.
     */
    public interface ChatMessagesItemLongClickListener {
        void onItemLongClicked(int position, TextView messageText);
    }

    /**
     * Decides between animated single-row notifications and full redraws in refreshMessages,
     * putItem and removeItem; when no hook is set, isScrolledDown returns true and full redraws
     * are used.
     */
    public interface ChatMessagesScrolledDownHook {
        boolean isScrolledDown();
    }

    private ChatMessagesScrolledDownHook mScrolledDownHook;
    private ChatMessagesItemClickListener mItemClickListener;
    private ChatMessagesItemLongClickListener mItemLongClickListener;

    /**
     * Together with mRefreshing this forms the loading state; the callback hears onLoadFinished
     * only when both are idle.
     */
    private boolean mNetworkLoading;
    // The number of refreshes under way.
    private int mRefreshing;

    /**
     * onLoading may be called several times in a row, once per started load; onLoadFinished comes
     * only after every started refresh has finished.
     */
    public interface ChatMessagesAdapterCallback {
        void onLoading();
        void onLoadFinished();
    }

    /**
     * Reloads the whole current window, from position 0 up to showMessagesLimit.
     */
    @Override
    public void onMessagesChanged() {
        refreshMessages();
    }

    /**
     * Holds only the child views that exist in the layout of its view type; the rest stay null, so
     * every setter below may be called only for matching row types. The bound message is kept here
     * because the Picasso targets read it when a load finishes.
     */
    public class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        TextView message_text;
        TextView message_when;
        ProgressBar message_sending;
        ImageView message_timeline_circle;
        View itemView;
        ImageView messageSendError;
        Message message;
        AnimatedImageView imageView;

        /**
         * The load-more row looks up only message_text, which serves as its clickable button text.
         */
        public ChatMessageViewHolder(View itemView, int viewtype) {
            super(itemView);
            this.message_sending = null;
            this.itemView = itemView;

            switch (viewtype) {
                case VIEWTYPE_MESSAGE_OUT:
                    this.message_sending = (ProgressBar) itemView.findViewById(R.id.chatmessage_timeline_circle_progress);
                    this.message_text = (TextView) itemView.findViewById(R.id.chatmessage_message_text);
                    this.messageSendError = (ImageView) itemView.findViewById(R.id.message_send_error);
                    // falls through: outgoing messages also need the incoming message views
                case VIEWTYPE_MESSAGE_IN:
                    this.message_when = (TextView) itemView.findViewById(R.id.chatmessage_message_when);
                    this.message_timeline_circle = (ImageView) itemView.findViewById(R.id.chatmessage_timeline_circle);
                    this.message_text = (TextView) itemView.findViewById(R.id.chatmessage_message_text);
                    break;
                case VIEWTYPE_IMAGE_OUT:
                    this.message_sending = (ProgressBar) itemView.findViewById(R.id.chatmessage_timeline_circle_progress);
                    this.message_when = (TextView) itemView.findViewById(R.id.chatmessage_message_when);
                    this.message_timeline_circle = (ImageView) itemView.findViewById(R.id.chatmessage_timeline_circle);
                    this.imageView = (AnimatedImageView) itemView.findViewById(R.id.chatimage_view);
                    this.messageSendError = (ImageView) itemView.findViewById(R.id.message_send_error);
                    break;
                case VIEWTYPE_IMAGE_IN:
                    this.message_sending = (ProgressBar) itemView.findViewById(R.id.chatmessage_timeline_circle_progress);
                    this.message_when = (TextView) itemView.findViewById(R.id.chatmessage_message_when);
                    this.message_timeline_circle = (ImageView) itemView.findViewById(R.id.chatmessage_timeline_circle);
                    this.imageView = (AnimatedImageView) itemView.findViewById(R.id.chatimage_view);
                    break;
                case VIEWTYPE_LOAD_MORE_MESSAGES_BUTTON:
                    this.message_text = (TextView) itemView.findViewById(R.id.chatmessage_message_text);
                    break;
            }
        }

        /**
         * message_text exists only in text rows and the load-more row; calling this on an image
         * row throws.
         */
        public void setMessageText(String messageText) {
            this.message_text.setText(messageText);
        }

        public void setMessage(Message message) {
            // Clears the image when a recycled holder is rebound to another image message, so the
            // old picture does not show while the new one loads. With && binding tighter than ||,
            // it clears when the new _id is null, or when both ids are set and differ. Example:
            // holder showed "a" and now gets "b", so it is cleared; rebinding "a" keeps the image.
            if(this.message != null && message.getType() == 1 && (message.get_id() == null || (message.get_id() != null && this.message.get_id() != null) && !this.message.get_id().equals(message.get_id()))) {
                this.imageView.setClearedView(true);
                this.imageView.setImageResource(android.R.color.transparent);
            }
            this.message = message;
        }

        /**
         * Both targets are cancelled first, so a load started for the previous message of a
         * recycled holder cannot fill it. The content is JSON with a "placeholder" or an "image"
         * URL, both unescaped; if parsing fails or the key is missing, the raw content is used as
         * the URL. This load reads only the cache; offlineTarget decides whether to go to the
         * network.
         */
        public void setMessageImage(final String imageURL) {
            PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).cancelRequest(offlineTarget);
            PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).cancelRequest(onlineTarget);
            try {
                JSONObject imageObject = new JSONObject(imageURL);
                if (imageObject.has("placeholder")) {
                    String placeholder = StringEscapeUtils.unescapeJson(imageObject.getString("placeholder"));
                    PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).load(placeholder).networkPolicy(NetworkPolicy.OFFLINE).noPlaceholder().into(offlineTarget);
                } else {
                    final String image = StringEscapeUtils.unescapeJson(imageObject.getString("image"));
                    PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).load(image).networkPolicy(NetworkPolicy.OFFLINE).noPlaceholder().into(offlineTarget);
                }
            } catch (Exception ex) {
                PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).load(imageURL).networkPolicy(NetworkPolicy.OFFLINE).noPlaceholder().into(offlineTarget);
            }
        }

        /**
         * Target for network loads. When the message content still holds a placeholder, success or
         * failure alike replace the content with the plain image URL and store it via putItem, so
         * later binds skip the placeholder step.
         */
        private Target onlineTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    JSONObject imageObject = new JSONObject(ChatMessageViewHolder.this.message.getContent());
                    if(imageObject.has("placeholder")) {
                        ChatMessageViewHolder.this.message.setContent(StringEscapeUtils.unescapeJson(imageObject.getString("image")));
                        ChatMessagesAdapter.this.putItem(ChatMessageViewHolder.this.message);
                    }
                } catch (Exception ex) {
                    Log.e("MessageImage", "Could not get message image content: " + ex.getMessage());
                }
                // Called after the content rewrite, so setBitmap hands the updated message to the
                // image view.
                ChatMessageViewHolder.this.setBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // Stops the progress indicator, unless the message is still SENDING; see
                // setMessageSending.
                ChatMessageViewHolder.this.setMessageSending(false);
                try {
                    JSONObject imageObject = new JSONObject(ChatMessageViewHolder.this.message.getContent());
                    if(imageObject.has("placeholder")) {
                        ChatMessageViewHolder.this.message.setContent(StringEscapeUtils.unescapeJson(imageObject.getString("image")));
                        ChatMessagesAdapter.this.putItem(ChatMessageViewHolder.this.message);
                    }
                } catch (Exception ex) {
                    Log.e("MessageImage", "Could not get message image content: " + ex.getMessage());
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                ChatMessageViewHolder.this.setMessageSending(true);
                if(!ChatMessageViewHolder.this.message.fromMe(SLApplication.getAppContext())) {
                    ChatMessageViewHolder.this.imageView.setClearedView(true);
                    ChatMessageViewHolder.this.imageView.setOriginalImage(null);
                    ChatMessageViewHolder.this.imageView.setImageResource(android.R.color.transparent);
                }
            }
        };

        /**
         * Target for cache-only loads, the first step for every image row.
         */
        private Target offlineTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // A cached placeholder is shown as the original image at once, and the full image
                // is then fetched from the network into onlineTarget. Any other content, or
                // content that is not JSON, is final and goes straight to setBitmap.
                try {
                    JSONObject imageObject = new JSONObject(ChatMessageViewHolder.this.message.getContent());
                    if(imageObject.has("placeholder")) {
                        ChatMessageViewHolder.this.imageView.setMessage(ChatMessageViewHolder.this.message);
                        ChatMessageViewHolder.this.imageView.setOriginalImage(bitmap);
                        ChatMessageViewHolder.this.loadOnlineOriginalImage();
                    } else {
                        ChatMessageViewHolder.this.setBitmap(bitmap);
                    }
                } catch (Exception e) {
                    ChatMessageViewHolder.this.setBitmap(bitmap);
                }
            }

            // A cache miss moves to the network: the "image" URL of a placeholder message, the
            // "image" URL of a plain JSON message, or the raw content when it is not JSON. JSON
            // that has neither key loads nothing further.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                try {
                    JSONObject imageObject = new JSONObject(ChatMessageViewHolder.this.message.getContent());
                    if (imageObject.has("placeholder")) {
                        ChatMessageViewHolder.this.loadOnlineOriginalImage();
                    } else if(imageObject.has("image")){
                        final String image = StringEscapeUtils.unescapeJson(imageObject.getString("image"));
                        PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).load(image).noPlaceholder().into(onlineTarget);
                    }
                } catch (Exception ex) {
                    Log.e("MessageImage", "Could not get message image content: " + ex.getMessage());
                    PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).load(ChatMessageViewHolder.this.message.getContent()).noPlaceholder().into(onlineTarget);
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                ChatMessageViewHolder.this.setMessageSending(true);
                if(!ChatMessageViewHolder.this.message.fromMe(SLApplication.getAppContext())) {
                    ChatMessageViewHolder.this.imageView.setClearedView(true);
                    ChatMessageViewHolder.this.imageView.setImageResource(android.R.color.transparent);
                }
            }
        };

        /**
         * Needs JSON content with an "image" key; otherwise it only logs and the row keeps what it
         * shows.
         */
        private void loadOnlineOriginalImage() {
            try {
                JSONObject imageObject = new JSONObject(this.message.getContent());
                final String image = StringEscapeUtils.unescapeJson(imageObject.getString("image"));
                PicassoHelper.getPicassoInstance(SLApplication.getAppContext()).load(image).noPlaceholder().into(onlineTarget);
            } catch (Exception ex) {
                Log.e("MessageImage", "Could not get message image content: " + ex.getMessage());
            }
        }

        private void setBitmap(Bitmap bitmap) {
            // Own messages in the SENDING state keep the progress indicator after the image loads.
            // Every other case shows the read state instead.
            if(message.fromMe(SLApplication.getAppContext()) && message.getSent_state() == Message.SentState.SENDING)
                this.setMessageSending(true);
            else {
                this.setMessageSending(false);
                this.setMessageRead(this.message.isRead());
            }
            this.imageView.setMessage(this.message);
            this.imageView.setOriginalImage(bitmap);
        }

        /**
         * Called from the row click handler in every image branch, whether or not the image gets
         * saved.
         */
        public void switchImage() {
            this.imageView.switchImage(true);
        }

        public void setMessageWhen(String message_when) {
            this.message_when.setText(message_when);
        }

        /**
         * Read messages get the grey circle and unread ones the accent circle; rows without a
         * timeline circle, such as the load-more row, must not call this.
         */
        public void setMessageRead(boolean messageRead) {
            if(messageRead)
                this.message_timeline_circle.setImageResource(R.drawable.sl_chatitem_circle_grey);
            else
                this.message_timeline_circle.setImageResource(R.drawable.sl_chatitem_circle_accent);
        }

        /**
         * Only the views found for this view type are set. Incoming text rows have no progress
         * bar, so this does nothing for them. In the SENDING state, a request to hide the progress is
         * ignored.
         */
        public void setMessageSending(boolean messageSending) {
            if(this.message_sending != null) {
                if (messageSending) {
                    this.message_sending.setVisibility(View.VISIBLE);
                    // The progress bar and the timeline circle take turns: one is visible while
                    // the other is hidden.
                    this.message_timeline_circle.setVisibility(View.INVISIBLE);
                } else if (this.message.getSent_state() != Message.SentState.SENDING){
                    this.message_sending.setVisibility(View.GONE);
                    this.message_timeline_circle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The hosting activity, used for inflation, resources, preferences, runOnUiThread and
     * permission callbacks.
     */
    private ChatMessagesActivity mContext;
    /**
     * Id of the chat partner; it keys the database queries, the preference for highlighted words
     * and the fallback name in the empty-chat hint.
     */
    private String mRUserID;

    /**
     * While false, setMessageRead sends no read marks; it is set by setActivityVisible.
     */
    private boolean mActivityVisible = false;

    public ChatMessagesAdapter(ChatMessagesActivity context, String RUserID, TextView hintView, ChatMessagesAdapterCallback callback) {
        super();
        this.mContext = context;
        this.mRUserID = RUserID;
        this.hintView = hintView;
        this.chatSlUser = User.getUser(RUserID);
        this.callback = callback;
        // Null when no message has been highlighted yet for this chat, which lets the first
        // qualifying message be highlighted.
        this.mLastNTWordMessageID = Preferences.getStringPreference("lastNTWordMessageID" + this.mRUserID, this.mContext);
    }

    public void setItemClickListener(@Nullable ChatMessagesItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(@Nullable ChatMessagesItemLongClickListener itemLongClickListener) {
        this.mItemLongClickListener = itemLongClickListener;
    }

    /**
     * Reports loading when either source is active. Example: two refreshes overlap, so mRefreshing
     * goes 1 then 2 and onLoading is called twice.
     */
    private void setCallbackLoading() {
        if(this.callback != null && (this.mNetworkLoading || this.mRefreshing > 0)) {
            this.callback.onLoading();
        }
    }

    /**
     * Reports the end only when both sources are idle. Continuing the example, the first refresh
     * to finish leaves mRefreshing at 1 and nothing is sent; the second brings it to 0 and
     * onLoadFinished follows.
     */
    private void setCallbackFinishedLoading() {
        if(this.callback != null && !this.mNetworkLoading && this.mRefreshing == 0) {
            this.callback.onLoadFinished();
        }
    }

    /**
     * Every call with true must be matched by one with false; otherwise the counter never returns
     * to zero and onLoadFinished is not sent again.
     */
    private void setRefreshing(boolean refreshing) {
        this.mRefreshing += refreshing ? 1 : -1;
        if(refreshing) {
            this.setCallbackLoading();
        } else {
            this.setCallbackFinishedLoading();
        }
    }

    private void setNetworkLoading(boolean networkLoading) {
        this.mNetworkLoading = networkLoading;
        if(networkLoading) {
            this.setCallbackLoading();
        } else {
            this.setCallbackFinishedLoading();
        }
    }

    public void refreshMessages() {
        this.refreshMessages(0, this.showMessagesLimit);
    }

    /**
     * The database window starts at max(0, start) and its length is min(end, total) - max(0,
     * start). Example: 120 stored messages and showMoreMessages moving the limit from 50 to 100
     * gives offset 50 and 50 messages; with 70 stored it gives 20. Loaded messages are only added
     * or replaced in the map, never removed, so a refresh cannot shrink the list.
     */
    private void refreshMessages(final int start, final int end) {
        this.setRefreshing(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Serializes overlapping refresh threads; putItem and removeItem do not take this
                // lock.
                synchronized (ChatMessagesAdapter.this.messageListLock) {
                    List<Message> messages = MessagesDB.getInstance().getMessagesFromChat(ChatMessagesAdapter.this.mRUserID, Math.max(0, start), Math.min(end, (int)ChatMessagesAdapter.this.getMessagesCount()) - Math.max(0, start), true);
                    final List<Message> newMessages = new ArrayList<>();
                    for (Message message : messages) {
                        // Only ids not already in the map count as new, and that count decides how
                        // the UI is notified below; known ids are still replaced with the fresh
                        // copy.
                        if (!ChatMessagesAdapter.this.messageList.containsKey(message.get_id()))
                            newMessages.add(message);
                        ChatMessagesAdapter.this.messageList.put(message.get_id(), message);
                        // Unread incoming messages are marked read on the server as they are
                        // loaded, but only while the activity is visible; see setMessageRead.
                        if (!message.fromMe(SLApplication.getAppContext()) && !message.isRead()) {
                            setMessageRead(message);
                        }
                    }
                    final int count = newMessages.size();

                    // RecyclerView notifications and the loading callback must run on the UI
                    // thread, so both happen in this posted runnable. The lock is released once
                    // the runnable is posted, before it runs.
                    ChatMessagesAdapter.this.mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // New rows are animated in at the top only when the list is not
                            // scrolled down and the window starts at the newest message. Older
                            // messages loaded with "load more" sort to the end, so the whole list
                            // is redrawn then, as it is when scrolled down. With no hook set, the
                            // list counts as scrolled down.
                            if (start <= 0 && !ChatMessagesAdapter.this.isScrolledDown() && count > 0) {
                                if (count == 1) {
                                    ChatMessagesAdapter.this.notifyItemInserted(0);
                                } else if (count > 1) {
                                    ChatMessagesAdapter.this.notifyItemRangeInserted(0, count);
                                }
                            } else {
                                ChatMessagesAdapter.this.notifyDataSetChanged();
                            }

                            // Runs after the notification so the hint matches the map's new size.
                            ChatMessagesAdapter.this.initPlaceholder();

                            // Pairs with the setRefreshing(true) at the start of this method.
                            ChatMessagesAdapter.this.setRefreshing(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The hint text replaces "%%NAME%%" in the string resource with the partner's display name, or
     * with the raw contact id when no user can be found.
     */
    private void initPlaceholder() {
        if(this.messageList.size() > 0) {
            this.hintView.setVisibility(View.GONE);
        } else {
            if(this.chatSlUser == null) {
                this.chatSlUser = User.getUser(this.mRUserID);
            }
            this.hintView.setText(this.mContext.getResources().getString(R.string.activity_chat_messages_no_messages).replace("%%NAME%%", this.chatSlUser == null ? this.mRUserID : this.chatSlUser.getDisplay_name()));
            this.hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must be called with true for observer reloads and read marks to happen, and with false to
     * stop both.
     */
    public void setActivityVisible(boolean visible) {
        mActivityVisible = visible;

        if(visible) {
            MessageChangedObserver.registerListener(this);
        } else {
            MessageChangedObserver.removeListener(this);
        }
    }

    /**
     * Messages whose object id contains "Local_Id:" are not sent to the server. On success the
     * message returned by the server replaces the stored one through putItem, so the row updates;
     * failures are only logged.
     */
    private void setMessageRead(@NonNull Message message) {
        if(mActivityVisible && !message.getObjectId().contains("Local_Id:")) {
            UsersAPI.messageSetRead(SLApplication.getAppContext(), message.getObjectId(), true, new MessageListener() {
                @Override
                public void onSuccess(Message message) {
                    ChatMessagesAdapter.this.putItem(message);
                }

                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    Log.e("MESSAGE_SET_READ", statusCode + " " + errorMessage);
                }
            });
        }
    }

    // Synchronized: the refresh thread writes it while the UI thread reads and changes it.
    private Map<String, Message> messageList = Collections.synchronizedMap(new HashMap<String, Message>());
    /**
     * Used only by refresh threads; see refreshMessages.
     */
    private final Object messageListLock = new Object();

    /**
     * Page size: showMessagesLimit starts at 50 and grows by 50 for each showMoreMessages call.
     */
    private final int MORE_MESSAGES_INTERVAL = 50;
    private int showMessagesLimit = MORE_MESSAGES_INTERVAL;

    /**
     * Builds and sorts a fresh copy of the map's values on every call, so getItem, getItemId and
     * getIndex each cost a full sort.
     */
    private List<Message> getSortedList() {
        List<Message> list = new ArrayList<>(this.messageList.values());
        // The list is sorted newest first (date2 before date1), so position 0 is the most recent
        // message. Every notifyItemInserted(0) in this class relies on this order. A message with
        // a null date is ordered before one with a date; two without are equal.
        Collections.sort(list, new Comparator<Message>() {
            @Override
            public int compare(Message message1, Message message2) {
                int compareResult = -1;
                try {
                    if (message1 == null) {
                        return compareResult;
                    }
                    if (message2 == null) {
                        return 1;
                    }
                    Date date1 = message1.getCreated_at();
                    Date date2 = message2.getCreated_at();
                    if (date1 != null) {
                        return date2 == null ? 1 : date2.compareTo(date1);
                    } else {
                        return date2 == null ? 0 : compareResult;
                    }
                } catch (Exception e) {
                    Log.e(ChatMessagesAdapter.TAG, "Error sorting list: " + e.getMessage());
                }
                return 0;
            }
        });

        return list;
    }

    /**
     * Out-of-range positions give null instead of throwing, which is how the extra last row
     * becomes the load-more button. Example: 50 stored messages with more in the database give 51
     * rows, and getItem(50) is null.
     */
    public Message getItem(int pos) {
        Message item = null;
        try{
            item = getSortedList().get(pos);
        } catch (Exception ex) {}
        return item;
    }

    /**
     * Returns -1 for positions without a message, such as the load-more row.
     */
    @Override
    public long getItemId(int position) {
        long id = -1;
        try{
            id = getSortedList().get(position).getId();
        } catch (Exception ex) {}
        return id;
    }

    public int getIndex(Message item) {
        return this.getIndex(item.get_id());
    }

    /**
     * Returns the position in the newest-first order, or -1 when the id is not in the map.
     */
    public int getIndex(String id) {
        int index = -1;
        try {
            if(this.messageList.containsKey(id)) {
                index = getSortedList().indexOf(this.messageList.get(id));
            }
        } catch (Exception ex) {
        }
        return index;
    }

    public void setScrolledDownHook(ChatMessagesScrolledDownHook hook) {
        this.mScrolledDownHook = hook;
    }

    private boolean isScrolledDown() {
        return this.mScrolledDownHook != null ? this.mScrolledDownHook.isScrolledDown() : true;
    }

    /**
     * Adds or replaces by _id. A new message with the list not scrolled down is animated in at
     * position 0, which relies on it being the newest; every other case redraws everything. It
     * notifies RecyclerView, so it belongs on the UI thread.
     */
    public void putItem(Message item) {
        boolean containsItem = this.messageList.containsKey(item.get_id());
        this.messageList.put(item.get_id(), item);

        if(!containsItem && !isScrolledDown()) {
            notifyItemInserted(0);
        } else {
            notifyDataSetChanged();
        }
        initPlaceholder();
    }

    public void removeItem(Message item) {
        // The index is taken before removal because getIndex returns -1 once the id is gone.
        int index = getIndex(item);
        this.messageList.remove(item.get_id());
        if(!isScrolledDown()) {
            notifyItemRemoved(index);
        } else {
            notifyDataSetChanged();
        }
        initPlaceholder();
    }

    /**
     * Example: the limit goes from 50 to 100 and the refresh loads window 50 to 100, appending
     * older messages while keeping the ones already loaded.
     */
    public void showMoreMessages() {
        int oldLimit = this.showMessagesLimit;
        this.showMessagesLimit += MORE_MESSAGES_INTERVAL;

        this.refreshMessages(oldLimit, this.showMessagesLimit);
    }

    /**
     * Queries the database on each call, and getItemCount calls it through moreMessagesAvailable.
     */
    public long getMessagesCount() {
        return MessagesDB.getInstance().getMessagesFromChatCount(this.mRUserID);
    }

    /**
     * Example: 120 stored messages and a limit of 50 give true, so a load-more row is added.
     */
    public boolean moreMessagesAvailable() {
        return this.getMessagesCount() > this.showMessagesLimit;
    }

    /**
     * Message type 1 is handled as an image everywhere in this adapter; any other type is shown as
     * text. A null item, the row after the last message, becomes the load-more button.
     */
    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);

        if(message == null)
            return VIEWTYPE_LOAD_MORE_MESSAGES_BUTTON;

        if(message.fromMe(SLApplication.getAppContext())) {
            if(message.getType() == 1)
                return VIEWTYPE_IMAGE_OUT;
            return VIEWTYPE_MESSAGE_OUT;
        }

        if(message.getType() == 1)
            return VIEWTYPE_IMAGE_IN;

        return VIEWTYPE_MESSAGE_IN;
    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // Each view type has its own layout, and the holder constructor looks up the matching
        // views by the same type.
        switch (viewType) {
            case VIEWTYPE_MESSAGE_OUT:
                view = LayoutInflater.from(mContext).inflate(R.layout.sl_chatmessage_out, parent, false);
                break;
            case VIEWTYPE_IMAGE_OUT:
                view = LayoutInflater.from(mContext).inflate(R.layout.sl_chatimage_out, parent, false);
                break;
            case VIEWTYPE_MESSAGE_IN:
                view = LayoutInflater.from(mContext).inflate(R.layout.sl_chatmessage_in, parent, false);
                break;
            case VIEWTYPE_IMAGE_IN:
                view = LayoutInflater.from(mContext).inflate(R.layout.sl_chatimage_in, parent, false);
                break;
            case VIEWTYPE_LOAD_MORE_MESSAGES_BUTTON:
                view = LayoutInflater.from(mContext).inflate(R.layout.sl_chatmessage_load_more_messages_button, parent, false);
                break;
            default:
                return null;
        }

        return new ChatMessageViewHolder(view, viewType);
    }

    /**
     * checkCallingOrSelfPermission also grants when the calling process holds the permission, not
     * only this app.
     */
    private boolean checkWriteExternalPermission()
    {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = mContext.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }


    public void saveAndSwitchImage() {

    }

    /**
     * Three cases: the extra last row (position equals the map size and has no message) becomes
     * the load-more button; any other position without a message is hidden; every other position
     * is bound to its message.
     */
    @Override
    public void onBindViewHolder(final ChatMessageViewHolder holder, int position) {
        final Message message = getItem(position);

        if(position == this.messageList.size() && message == null) {
            ViewUtils.setOnClickBackgroundColorAnimation(new View[]{holder.message_text});
            holder.message_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMessagesAdapter.this.showMoreMessages();
                }
            });
        } else if(message == null){
            if(holder != null && holder.itemView != null) {
                holder.itemView.setVisibility(View.GONE);
            }
        } else {
            if(holder.messageSendError != null) {
                // The FAILED state shows the error icon and disables the progress bar. Only outgoing
                // layouts have messageSendError.
                if(message.getSent_state() == Message.SentState.FAILED) {
                    holder.messageSendError.setVisibility(View.VISIBLE);
                    holder.message_sending.setEnabled(false);
                } else {
                    holder.messageSendError.setVisibility(View.INVISIBLE);
                }
            }

            // Image rows handle clicks themselves. With SAVE_IMAGES on (default true), an incoming
            // image without a local path is saved through ImageSaver, or saved once storage
            // permission is granted; every image branch then calls switchImage. Other rows report
            // the holder's current adapter position, which stays right after rows shift, unlike
            // the bound position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(message.getType() == 1) {
                        if (Preferences.getBooleanPreference(Preferences.SAVE_IMAGES, true, SLApplication.getAppContext())) {
                            if (message.getLocalPath() == null && !message.fromMe(SLApplication.getAppContext())) {
                                if (checkWriteExternalPermission()) {
                                    new ImageSaver(mContext, message);
                                    holder.switchImage();
                                } else {
                                    Log.e("Log", "CLicked on Imege");
                                    holder.switchImage();
                                    // The listener removes itself on grant and on denial, so one
                                    // click saves at most once and leaves no listener behind.
                                    mContext.addPermissionGrantedListener(new ChatMessagesActivity.OnPermissionGranted() {
                                        @Override
                                        public void granted() {
                                            new ImageSaver(SLApplication.getAppContext(), message);
                                            mContext.removeOnPermissionGrantedListener(this);
                                        }

                                        @Override
                                        public void denied() {
                                            mContext.removeOnPermissionGrantedListener(this);
                                        }
                                    });
                                    String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    PermissionCompat.requestPermissionMultiple(mContext, permission);
                                }
                            } else {
                                holder.switchImage();
                            }
                        } else {
                            holder.switchImage();
                        }
                    }else if(mItemClickListener != null) {
                        mItemClickListener.onItemClicked(holder.getAdapterPosition());
                    }
                }
            });
            // The long click is consumed only when a listener is set; otherwise it returns false.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    boolean retVal = false;
                    if(mItemLongClickListener != null) {
                        mItemLongClickListener.onItemLongClicked(holder.getAdapterPosition(), holder.message_text);
                        retVal = true;
                    }
                    return retVal;
                }
            });
            // Clears touch listeners left on the recycled views before the new message is bound.
            try {
                if(holder.message_text != null)
                    holder.message_text.setOnTouchListener(null);
                if(holder.imageView != null)
                    holder.imageView.setOnTouchListener(null);

                // Must come before setMessageImage: the image-clear check compares with the
                // previous message, and the Picasso targets read holder.message when loads finish.
                holder.setMessage(message);

                try {
                    // getWhen throws when there is no creation date, since SimpleDateFormat.format
                    // does not accept null; the row then shows an empty time.
                    holder.setMessageWhen(getWhen(true, message.getCreated_at()));
                } catch (Exception ex) {
                    holder.setMessageWhen("");
                }

                if (message.getType() == 1) {
                    holder.setMessageImage(message.getContent());
                } else {
                    holder.setMessageText(message.getReadText());
                }

                // Read and sending state are set here only for text rows; image rows get them from
                // setBitmap and the Picasso targets.
                if(message.getType() != 1) {
                    // Briefly highlight the not translated words of the newest own encrypted message
                    if (message.fromMe(mContext) && message.isEncrypted() && message.getNotTranslatedWords() != null && message.getNotTranslatedWords().size() > 0 && holder.getAdapterPosition() == 0 && !message.getObjectId().equals(mLastNTWordMessageID)) {
                        holder.message_text.setText(message.getReadText(), TextView.BufferType.SPANNABLE);
                        Spannable spannable = (Spannable) holder.message_text.getText();
                        for (String nTWord : message.getNotTranslatedWords()) {
                            // indexOf finds only the first occurrence, so a word repeated in the
                            // message is coloured once.
                            int idx = holder.message_text.getText().toString().indexOf(nTWord);
                            if (idx >= 0) spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.sl_orange)), idx, idx + nTWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        // After 2500 ms the colour spans are removed and this message's id is
                        // stored in memory and in the preference, so a later bind does not
                        // highlight it again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Spannable spannable = (SpannableString) holder.message_text.getText();
                                ForegroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
                                for (ForegroundColorSpan span : spans) {
                                    spannable.removeSpan(span);
                                }
                                mLastNTWordMessageID = message.getObjectId();
                                Preferences.setStringPreference("lastNTWordMessageID" + mRUserID, message.getObjectId(), mContext);
                            }
                        }, 2500);
                    }

                    holder.setMessageRead(message.isRead());
                    if (message.fromMe(SLApplication.getAppContext())) {
                        // For own messages, the progress indicator is hidden only in the states SENT
                        // and FAILED. All other states show it.
                        if (message.getSent_state() != Message.SentState.SENT && message.getSent_state() != Message.SentState.FAILED)
                            holder.setMessageSending(true);
                        else
                            holder.setMessageSending(false);
                    } else {
                        holder.setMessageSending(false);
                    }
                }
            } catch (Exception e) {};
        }
    }

    /**
     * Formats both the date and now with one pattern, then compares them as integers:
     * year*10000+month*100+day for the day and hour*10000+minute*100+second for the clock. The
     * shown time is " HH:mm" with a leading space.
     */
    public static String getWhen(boolean inChat, Date date)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String when = sdf.format(date);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

        int dateIntNow = Integer.parseInt(now.substring(0, 4)) * 10000 + Integer.parseInt(now.substring(5, 7)) * 100 + Integer.parseInt(now.substring(8, 10));
        int dateIntWhen = Integer.parseInt(when.substring(0, 4)) * 10000 + Integer.parseInt(when.substring(5, 7)) * 100 + Integer.parseInt(when.substring(8, 10));

        int clockIntNow = Integer.parseInt(now.substring(11, 13)) * 10000 + Integer.parseInt(now.substring(14, 16)) * 100 + Integer.parseInt(now.substring(17, 19));
        int clockIntWhen = Integer.parseInt(when.substring(11, 13)) * 10000 + Integer.parseInt(when.substring(14, 16)) * 100 + Integer.parseInt(when.substring(17, 19));

        String time = " " + when.substring(11, 16);

        if (dateIntNow == dateIntWhen) {
            // A clock difference above 13000 means more than 1 h 30 min. Example: now 143005 and
            // message 125900 give 17105, so outside the chat it reads "today" plus the time;
            // inside the chat only the time is shown.
            if (clockIntNow-clockIntWhen>13000 && !inChat)
            {
                return SLApplication.getAppString(R.string.chat_when_today) + time;
            }
            else {
                return time;
            }
        }
        else if (dateIntNow - dateIntWhen == 1)
        {
            return SLApplication.getAppString(R.string.chat_when_yesterday) + (inChat?time:"");
        }
        else if (dateIntNow - dateIntWhen < 7)
        {
            // Calendar's DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting the day
            // difference and wrapping by 7 gives the message's weekday. Example: on a Tuesday (3),
            // a message 3 days old gives 0, which wraps to 7, Saturday.
            int dayOfWeek = Calendar.getInstance(Locale.getDefault()).get(Calendar.DAY_OF_WEEK) + dateIntWhen - dateIntNow;
            if (dayOfWeek < 1) {
                dayOfWeek+=7;
            }
            switch (dayOfWeek) {
                case 1:
                    return SLApplication.getAppString(R.string.chat_when_sunday) + (inChat?time:"");
                case 2:
                    return SLApplication.getAppString(R.string.chat_when_monday) + (inChat?time:"");
                case 3:
                    return SLApplication.getAppString(R.string.chat_when_tuesday) + (inChat?time:"");
                case 4:
                    return SLApplication.getAppString(R.string.chat_when_wednesday) + (inChat?time:"");
                case 5:
                    return SLApplication.getAppString(R.string.chat_when_thursday) + (inChat?time:"");
                case 6:
                    return SLApplication.getAppString(R.string.chat_when_friday) + (inChat?time:"");
                case 7:
                    return SLApplication.getAppString(R.string.chat_when_saturday) + (inChat?time:"");
            }
        }

        // Older dates use the form dd.MM.yyyy followed by the time.
        return when.substring(8, 10) + "." + when.substring(5, 7) + "." + when.substring(0, 4) + time;
    }

    @Override
    public int getItemCount() {
        // One extra row for the load-more button is added while the database holds more than
        // showMessagesLimit messages. Example: 120 stored, a limit of 50 and 50 loaded give 51
        // rows.
        return messageList == null ? 0 : (this.moreMessagesAvailable() ? messageList.size() + 1 : messageList.size());
    }
}
