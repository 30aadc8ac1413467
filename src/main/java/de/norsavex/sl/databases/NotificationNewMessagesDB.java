package de.norsavex.sl.databases;

import android.support.annotation.NonNull;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.models.NotificationMessage;
import de.norrebex.slmapi.models.NotificationMessageDao;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Store for notifications of messages that are shown when the app is opened. It holds no state, so
 * all instances work on the same table.
 */
public class NotificationNewMessagesDB {
    /**
     * Adds a message to the database, which will be shown later, when the user opens the app.
     *
     * @param notifyMsg The message to store in the database.
     */
    public void addNotificationMessage(NotificationMessage notifyMsg) {
        // This is a plain insert, so a notification with a key that already exists is rejected
        // instead of replacing the stored one.
        SLMDB.getInstance().daoSession().getNotificationMessageDao().insert(notifyMsg);
    }

    /**
     * Deletes all stored notification messages.
     */
    public void deleteAll() {
        SLMDB.getInstance().daoSession().getNotificationMessageDao().deleteAll();
    }

    /**
     * Deletes all Notifications with a specific user id in the remote column.
     *
     * @param userID The user ID to delete the notifications with.
     */
    public void deleteNotificationMessagesWithUserID(String userID) {
        // Matching rows are loaded first and then deleted in one transaction. If nothing matches,
        // the table stays unchanged.
        SLMDB.getInstance().daoSession().getNotificationMessageDao().deleteInTx(
                SLMDB.getInstance().daoSession().getNotificationMessageDao().queryBuilder()
                        .where(NotificationMessageDao.Properties.RUserID.eq(userID)).list());
    }

    /**
     * Gets all stored notification messages.
     *
     * @return Returns a list of all stored notification messages.
     */
    public List<NotificationMessage> getAllNotificationMessages() {
        return SLMDB.getInstance().daoSession().getNotificationMessageDao().loadAll();
    }

    /**
     * Loads the count of all notifications we have stored.
     *
     * @return The amount of stored notification messages.
     */
    public long getNewMessagesCount() {
        return SLMDB.getInstance().daoSession().getNotificationMessageDao().count();
    }

    /**
     * This counts only the notifications for one remote user, whereas the instance method counts
     * all of them.
     */
    public static long getNewMessagesCount(@NonNull final String userID) {
        QueryBuilder<NotificationMessage> qb = SLMDB.getInstance().daoSession().getNotificationMessageDao().queryBuilder();
        return qb.where(NotificationMessageDao.Properties.RUserID.eq(userID)).count();
    }
}
