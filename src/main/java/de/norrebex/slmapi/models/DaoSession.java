/*
 * Holds one greenDAO data-access object for each of the Message, NotificationMessage, Translation
 * and User entities within a single database session. The constructor clones each DAO's
 * configuration from the passed map and gives every clone an identity scope of the requested type.
 * It then builds the DAO on that clone and registers it by entity class. clear empties those
 * identity scopes, so cached entity instances are dropped and later loads come from the database.
 */
package de.norrebex.slmapi.models;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * {@hide}
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig messageDaoConfig;
    private final DaoConfig notificationMessageDaoConfig;
    private final DaoConfig translationDaoConfig;
    private final DaoConfig userDaoConfig;

    private final MessageDao messageDao;
    private final NotificationMessageDao notificationMessageDao;
    private final TranslationDao translationDao;
    private final UserDao userDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // The map must hold a config for each of the four DAO classes, otherwise get returns null
        // and the constructor fails; cloning keeps the identity scope set up here out of the
        // shared template.
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        messageDaoConfig.initIdentityScope(type);

        notificationMessageDaoConfig = daoConfigMap.get(NotificationMessageDao.class).clone();
        notificationMessageDaoConfig.initIdentityScope(type);

        translationDaoConfig = daoConfigMap.get(TranslationDao.class).clone();
        translationDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        messageDao = new MessageDao(messageDaoConfig, this);
        notificationMessageDao = new NotificationMessageDao(notificationMessageDaoConfig, this);
        translationDao = new TranslationDao(translationDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        // Registration maps each entity class to its DAO, so generic AbstractDaoSession calls such
        // as insert(entity) reach the right DAO.
        registerDao(Message.class, messageDao);
        registerDao(NotificationMessage.class, notificationMessageDao);
        registerDao(Translation.class, translationDao);
        registerDao(User.class, userDao);
    }

    public void clear() {
        messageDaoConfig.clearIdentityScope();
        notificationMessageDaoConfig.clearIdentityScope();
        translationDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public NotificationMessageDao getNotificationMessageDao() {
        return notificationMessageDao;
    }

    public TranslationDao getTranslationDao() {
        return translationDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
