package de.norsavex.sl.databases;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.MessageDao;
import de.norrebex.slmapi.models.User;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.SLDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Query helper for locally stored chat messages. Deleting only sets Hidden, so the chat queries
 * filter on Hidden = 0, while getLatestDate and deleteChat also see hidden rows.
 */
public class MessagesDB {
    private static MessagesDB msInstance;

    public interface LoadChatsInterface {
        void onLoaded(List<User> RUsers);
    }

    /***
     * Default Constructor
     * Use getInstance() to get the shared instance.
     ***/
    private MessagesDB() {
    }

    /***
     * Get the current instance of MessagesDB.
     *
     * @return MessagesDB
     ***/
    public static MessagesDB getInstance() {
        // The instance is created on first use. It keeps no fields, so every caller gets the same
        // behaviour from the shared instance.
        if (msInstance == null) {
            msInstance = new MessagesDB();
        }

        return msInstance;
    }

    /***
     * Get some messages between the current logged in user and the remote User with the RUserID.
     *
     * @param RUserID      The RUserID of the remote user on the server.
     * @param start        The start index in this list of messages.
     * @param length       The length of messages to get.
     * @param desc         Whether the messages should be sorted in descending order or not.
     * @return List<Message> A list of all messages with the specified users and the specified filters.
     */
    @NonNull
    public List<Message> getMessagesFromChat(@NonNull String RUserID, int start, int length, boolean desc) {
        List<Message> messages = null;
        try {
            QueryBuilder<Message> qb = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder();
            String userID = UserCache.getCurrentUser(SLApplication.getAppContext()).get_id();

            // A chat covers both directions: remote user to current user, or current user to
            // remote user. Each branch also requires Hidden = 0, so hidden messages never appear.
            qb = qb.whereOr(qb.and(MessageDao.Properties.From_user_id.eq(RUserID), MessageDao.Properties.To_user_id.eq(userID), MessageDao.Properties.Hidden.eq(0)),
                    qb.and(MessageDao.Properties.From_user_id.eq(userID), MessageDao.Properties.To_user_id.eq(RUserID), MessageDao.Properties.Hidden.eq(0)));

            // Paging applies only when both start and length differ from -1; otherwise the whole
            // chat is returned. For example, start 20 and length 10 return the 21st to 30th
            // message.
            if (start != -1 && length != -1) {
                qb = qb.offset(start).limit(length);
            }

            // SQL applies ORDER BY before OFFSET and LIMIT, so the page is cut from the sorted
            // result. With desc and start 0, the newest messages come first.
            if (desc) {
                qb = qb.orderDesc(MessageDao.Properties.Created_at);
            } else {
                qb = qb.orderAsc(MessageDao.Properties.Created_at);
            }
            messages = qb.list();
        } catch (Exception e) {
            messages = new ArrayList<>();
        }


        return messages;
    }

    /***
     * Get all messages between the current logged in user and the remote User with the RUserID.
     *
     * @param RUserID      The RUserID of the remote user on the server.
     * @param desc         Whether the messages should be sorted in descending order or not.
     * @return List<Message> A list of all messages with the specified users and the specified filters.
     */
    @NonNull
    public List<Message> getMessagesFromChat(@NonNull String RUserID, boolean desc) {
        List<Message> messages = null;

        try {
            QueryBuilder<Message> qb = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder();
            String userID = UserCache.getCurrentUser(SLApplication.getAppContext()).get_id();

            // This uses the same two-way, non-hidden filter as the paged variant, without offset
            // or limit.
            qb = qb.whereOr(qb.and(MessageDao.Properties.From_user_id.eq(RUserID), MessageDao.Properties.To_user_id.eq(userID), MessageDao.Properties.Hidden.eq(0)),
                    qb.and(MessageDao.Properties.From_user_id.eq(userID), MessageDao.Properties.To_user_id.eq(RUserID), MessageDao.Properties.Hidden.eq(0)));

            if (desc) {
                qb = qb.orderDesc(MessageDao.Properties.Created_at);
            } else {
                qb = qb.orderAsc(MessageDao.Properties.Created_at);
            }
            messages = qb.list();
        }catch (Exception e) {
            messages = new ArrayList<>();
        }

        return messages;
    }

    /***
     * Get the count of messages between the current logged in user and the remote User with the RUserID.
     *
     * @param RUserID The RUserID of the remote user on the server.
     * @return The count of messages between these two users.
     */
    public long getMessagesFromChatCount(String RUserID) {
        // Unlike the list variants, exceptions here reach the caller.
        QueryBuilder<Message> qb = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder();
        String userID = UserCache.getCurrentUser(SLApplication.getAppContext()).get_id();

        // The filter matches getMessagesFromChat, so the count equals the size of the unpaged
        // list.
        qb = qb.whereOr(qb.and(MessageDao.Properties.From_user_id.eq(RUserID), MessageDao.Properties.To_user_id.eq(userID), MessageDao.Properties.Hidden.eq(0)),
                qb.and(MessageDao.Properties.From_user_id.eq(userID), MessageDao.Properties.To_user_id.eq(RUserID), MessageDao.Properties.Hidden.eq(0)));

        return qb.count();
    }

    /***
     * Get the count of unread messages sent by the remote User with the RUserID.
     *
     * @param RUserID      The RUserID of the current remote user.
     * @return The count of unread messages.
     ***/
    public static long getUnreadMessagesCount(@NonNull String RUserID) {
        QueryBuilder<Message> qb = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder();

        // Only the sender is matched, not the receiver. Every unread, non-hidden message from
        // RUserID counts.
        return qb.where(MessageDao.Properties.From_user_id.eq(RUserID), MessageDao.Properties.Read.eq(false), MessageDao.Properties.Hidden.eq(0)).count();
    }

    /***
     * Get the unread messages sent by the remote User with the RUserID.
     *
     * @param RUserID      The RUserID of the current remote user.
     * @return unreadMessages     unread Messages.
     ***/
    public static List<Message> getUnreadMessages(@NonNull String RUserID) {
        QueryBuilder<Message> qb = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder();

        return qb.where(MessageDao.Properties.From_user_id.eq(RUserID), MessageDao.Properties.Read.eq(false), MessageDao.Properties.Hidden.eq(0)).list();
    }

    /***
     * Hide all messages sent from or to the given RUserID.
     *
     * @param RUserID      The RUserID of the remote user on the server.
     */
    public static void deleteChat(String RUserID) {
        // This selects every message with RUserID on either side, already hidden or not. The
        // current user ID is not part of the filter.
        List<Message> messages = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder()
                .whereOr(MessageDao.Properties.From_user_id.eq(RUserID), MessageDao.Properties.To_user_id.eq(RUserID)).list();

        for (Message m : messages) {
            m.setHidden(true);
        }

        // Rows are kept and only flagged. All of them are written back in one transaction.
        SLMDB.getInstance().daoSession().getMessageDao().updateInTx(messages);
    }

    /***
     * Delete a single Message from our Chat by hiding it in the local database.
     *
     * @param message The Message to delete from our Chat.
     ***/
    public static void deleteMessage(Message message) {
        message.setHidden(true);
        // The row stays in the table. Chat queries skip it from now on because Hidden is no longer
        // 0.
        SLMDB.getInstance().daoSession().getMessageDao().updateInTx(message);
    }

    /**
     * Get the last time any message was created.
     *
     * @return The date of the last message.
     */
    public static String getLastUpdated() {
        // A null user ID means no filter, so this returns the newest message over all chats.
        return getLastUpdated(null);
    }

    /**
     * Get the last time a message was created to communicate with a remote account.
     *
     * @param userID The ID of the remote user, can be null.
     * @return The date of the last message.
     */
    public static String getLastUpdated(@Nullable String userID) {
        Date date = MessagesDB.getInstance().getLatestDate(userID);

        // With no stored message, the epoch (new Date(0)) is formatted, so callers always get a
        // date string.
        if (date == null) {
            return SLDateUtils.getUTCDateFormatted(new Date(0));
        }

        return SLDateUtils.getUTCDateFormatted(date);
    }

    /**
     * Get the date of the last message, that was created to communicate with a remote account.
     *
     * @param userID The ID of the remote user, can be null.
     * @return The date of the last message.
     */
    public Date getLatestDate(@Nullable String userID) {
        QueryBuilder<Message> qb = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder();

        // A null userID matches every message. Hidden messages count in both cases.
        if (userID != null) {
            qb = qb.whereOr(MessageDao.Properties.From_user_id.eq(userID), MessageDao.Properties.To_user_id.eq(userID));
        }

        // This picks the newest message by Created_at. unique() yields null when nothing matches.
        Message msg = qb.orderDesc(MessageDao.Properties.Created_at).limit(1).unique();

        if (msg == null) {
            return null;
        } else {
            return msg.getCreated_at();
        }
    }

    /***
     * Load all possible chats for the logged in user.
     *
     * @param callback loadChatInterface for getting back a list of all user which have chatted with this user.
     ***/
    public void getAllChats(final LoadChatsInterface callback) {
        // The query and the user lookups run off the main thread, one refresh after another, so
        // that the latest refresh lands last. onPostExecute hands the result to the callback on
        // the main thread.
        new AsyncTask<Void, Void, List<User>>() {
            @Override
            protected List<User> doInBackground(Void... params) {
                // DISTINCT works on (sender, receiver) pairs, so a two-way chat gives up to two
                // rows, one per direction. The loop below merges them.
                String SQL_DISTINCT_NAME = "SELECT DISTINCT "
                        + MessageDao.Properties.From_user_id.columnName + ", "
                        + MessageDao.Properties.To_user_id.columnName
                        + " FROM MESSAGE"
                        + " WHERE NOT " + MessageDao.Properties.Hidden.columnName;

                List<String> userIDs = new ArrayList<>();
                Cursor c = SLMDB.getInstance().daoSession().getDatabase()
                        .rawQuery(SQL_DISTINCT_NAME, null);

                try {
                    if (c.moveToFirst()) {
                        do {
                            String senderID = c.getString(0);
                            String targetID = c.getString(1);

                            // Keep the ID of the other chat partner.
                            if (UserCache.getCurrentUser(SLApplication.getAppContext()).get_id().equals(senderID)) {
                                // The contains checks keep each partner once, even when both
                                // directions of a chat are returned.
                                if (!userIDs.contains(targetID)) {
                                    userIDs.add(targetID);
                                }
                            } else if (!userIDs.contains(senderID)) {
                                userIDs.add(senderID);
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }

                List<User> users = new ArrayList<>();
                for (String id : userIDs) {
                    try {
                        // A user whose lookup throws is skipped, so the list can be shorter than
                        // the number of partners. The order follows first appearance in the query.
                        users.add(User.getUser(id));
                    } catch (Exception e) {/*ignore*/}
                }

                return users;
            }

            @Override
            protected void onPostExecute(List<User> result) {
                callback.onLoaded(result);
            }
        }.execute();
    }
}
