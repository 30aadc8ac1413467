/*
 * Represents a chat message stored through greenDAO, with sender and recipient Users, the original
 * content and a copy translated by Translator for the message language. Building one from server
 * JSON parses the fields, builds both users, translates the content and then writes the row with
 * insertOrReplace, so construction has a database side effect.
 * translateMessagesContainingTranslations selects stored messages of one language, either all of
 * them or those containing an original from the given translations. It translates them again and
 * updates each selected group in one transaction. The user getters resolve and cache User objects
 * from the stored ids.
 */
package de.norrebex.slmapi.models;

import android.content.Context;
import android.util.Log;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.Translator;
import de.norrebex.slmapi.api_utils.JSONUtils;
import de.norrebex.slmapi.api_utils.ListUtils;
import de.norrebex.slmapi.cache.SessionCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.json.JSONObject;

public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "modelsMessage";

    /**
     * Values stored in sent_state; 0 is not one of them, and getSent_state reports it as SENT.
     */
    public static class SentState {
        public static final int RECEIVED = 1;
        public static final int SENT = 2;
        public static final int SENDING = 3;
        public static final int FAILED = 4;
    }

    /**
     * Handed to Translator by the JSON constructor and replaced with an empty list by
     * setRead(true); the other constructors leave it null.
     */
    private List<String> notTranslatedWords;
    /**
     * Local database row id returned by insertOrReplace; objectId separately holds the _id from
     * JSON.
     */
    private Long id;
    private String objectId;
    private String content;
    private String language;
    private String translated_content;
    private String imageEncryption;
    private String localPath;
    private int sent_state;
    private Date updated_at;
    private Date created_at;
    private Date sent_at;
    /**
     * Starts true; the JSON constructor overwrites it from crypt, and getReadText uses it to
     * choose translated over original text.
     */
    private boolean encrypted = true;
    private boolean read;
    private boolean hidden;
    private int type;
    private String from_user_id;
    private String to_user_id;

    private transient Long from_user__resolvedKey;
    private User from_user;
    private transient Long to_user__resolvedKey;
    private User to_user;

    private boolean invalid;

    public Message() {

    }

    /**
     * Sets the stored columns only: updated_at, notTranslatedWords and the cached Users stay null,
     * invalid stays false, and nothing is written to the database.
     */
    public Message(Long id, String objectId, String content, String language, String translated_content, String imageEncryption, String localPath, int sent_state, Date created_at, Date sent_at, boolean encrypted, boolean read, boolean hidden, int type, String from_user_id, String to_user_id) {
        this.id = id;
        this.objectId = objectId;
        this.content = content;
        this.language = language;
        this.translated_content = translated_content;
        this.imageEncryption = imageEncryption;
        this.localPath = localPath;
        this.sent_state = sent_state;
        this.created_at = created_at;
        this.sent_at = sent_at;
        this.encrypted = encrypted;
        this.read = read;
        this.hidden = hidden;
        this.type = type;
        this.from_user_id = from_user_id;
        this.to_user_id = to_user_id;
    }

    /**
     * The steps run in order inside one try, and the insert is last, so any missing key, bad date,
     * invalid user or translation error marks the message invalid before a row is written.
     */
    public Message(JSONObject json) {
        this.invalid = false;
        try {
            objectId = json.getString("_id");
            content = json.getString("content");
            updated_at = ModelUtils.parseISODate(json.getString("updated_at"));
            created_at = ModelUtils.parseISODate(json.getString("created_at"));
            sent_at = ModelUtils.parseISODate(json.getString("sent_at"));
            encrypted = json.getBoolean("crypt");
            read = json.getBoolean("read");
            type = json.getInt("type");
            language = json.getString("language");

            from_user = new User(json.getJSONObject("from_user"));
            // An invalid user is turned into an exception so it takes the same invalid path as a
            // JSON error, before its id is copied.
            if(from_user.isInvalid()) throw new Exception("From User is invalid!");
            from_user_id = from_user.get_id();
            to_user = new User(json.getJSONObject("to_user"));
            if(to_user.isInvalid()) throw new Exception("To User is invalid!");
            to_user_id = to_user.get_id();

            this.notTranslatedWords = new ArrayList<>();
            this.translated_content = new Translator(language).translateString(content, notTranslatedWords);

            sent_state = JSONUtils.getIntSave(json,"send_state",SentState.SENT);

            // Stores the row and keeps the returned row id, so later update calls target the same
            // row.
            this.id = SLMDB.getInstance().daoSession().getMessageDao().insertOrReplace(this);
        }catch (Exception e){
            Log.e(TAG, "Couldn't set up object! " + e.getMessage());
            invalid = true;
        }

    }

    public String toString() {
        return "Message " + this.get_id() + ": " + this.getContent() + " -> " + this.getTranslated_content();
    }

    /**
     * When updateAll is false, only messages in lang whose content contains an original from
     * translations are translated again. The originals are queried in batches of 50.
     */
    public static void translateMessagesContainingTranslations(List<Translation> translations, String lang, boolean updateAll) {
        if (!updateAll) {
            List<List<Translation>> batches = ListUtils.chopped(translations,50);
            for (List<Translation> batch : batches) {
                // values are bound as arguments instead of being written into the SQL
                List<String> args = new ArrayList<>();
                // The always-false 1 != 1 lets each translation be appended as " OR ... LIKE ?"
                // with no special first case. With originals "ab" and "cd" the clause reads
                // language = ? AND (1 != 1 OR content LIKE ? OR content LIKE ?) with arguments
                // lang, "%ab%", "%cd%". An empty batch matches nothing.
                String where = "WHERE " + MessageDao.Properties.Language.columnName + " = ? AND (1 != 1";
                args.add(lang);
                for (Translation translation : batch) {
                    where += " OR " + MessageDao.Properties.Content.columnName + " LIKE ?";
                    args.add("%" + translation.getOriginal() + "%");
                }
                where += ")";

                // queryRaw appends this WHERE clause to the DAO's select and binds args in order,
                // which is why lang is added first for the first placeholder.
                List<Message> matchingMessages = SLMDB.getInstance().daoSession().getMessageDao().queryRaw(where, args.toArray(new String[0]));

                reTranslateMessages(matchingMessages);

            }
        } else {
            // With updateAll every message in lang is translated again, whatever its content.
            List<Message> messages = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder().where(MessageDao.Properties.Language.eq(lang)).list();

            reTranslateMessages(messages);
        }
    }

    /**
     * Each message gets a Translator for its own language, and all are then written with
     * updateInTx in one transaction. Passing null instead of a list leaves notTranslatedWords as
     * it was.
     */
    private static void reTranslateMessages(List<Message> messages){
        for (Message m : messages) {
            m.translated_content = new Translator(m.getLanguage()).translateString(m.content, null);
        }
        SLMDB.getInstance().daoSession().getMessageDao().updateInTx(messages);
    }

    /**
     * Writes the current fields to the row identified by id, so id has to be set, as the JSON
     * constructor does.
     */
    public void update(){
        SLMDB.getInstance().daoSession().getMessageDao().update(this);
    }

    /**
     * Encrypted messages are shown by their translated text, plain ones by their original content.
     */
    public String getReadText(){
        return this.encrypted ? getTranslated_content() : getContent();
    }

    public String get_id() {
        return objectId;
    }

    public String getContent() {
        return content;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public Date getSent_at() {
        return sent_at;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Marking as read clears the list of untranslated words; marking unread keeps it.
     */
    public void setRead(boolean read) {
        if (read) {
            this.notTranslatedWords = new ArrayList<>();
        }
        this.read = read;
    }

    public String getImageEncryption(){
        return imageEncryption;
    }

    public void setImageEncryption(String enc){
        this.imageEncryption = enc;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public int getType() {
        return type;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTranslated_content() {
        return translated_content;
    }

    public void setTranslated_content(String translated_content) {
        this.translated_content = translated_content;
    }

    /**
     * Any value of 0 or below, such as the default 0 of a row built without a state, is reported
     * as SENT (2).
     */
    public int getSent_state() {
        return sent_state > 0 ? sent_state : Message.SentState.SENT;
    }

    public void setSent_state(int sent_state) {
        this.sent_state = sent_state;
    }

    /**
     * Whether this message was sent by the user of the current session.
     */
    public boolean fromMe(Context con) {
        boolean fromMe = false;
        try {
            // Any failure along the chain, such as no current session or an unresolved sender,
            // gives false rather than an exception.
            fromMe = this.getFrom_user().get_id().equals(SessionCache.getCurrentSession(con).getUser().get_id());
        } catch (Exception e) {
            //ignored
        }
        return fromMe;
    }

    public List<String> getNotTranslatedWords() {
        return notTranslatedWords;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void set_id(String _id) {
        this.objectId = _id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUpdated_at(java.util.Date updated_at) {
        this.updated_at = updated_at;
    }

    public void setCreated_at(java.util.Date created_at) {
        this.created_at = created_at;
    }

    public void setSent_at(java.util.Date sent_at) {
        this.sent_at = sent_at;
    }

    public boolean getEncrypted() {
        return this.encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean getRead() {
        return this.read;
    }

    public boolean getHidden() {
        return hidden;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** To-one relationship, resolved on first access. */
    public User getFrom_user() {
        String __key = this.from_user_id;
        // The cached User is reused only while its id still equals from_user_id. After the id
        // changes, the next call loads the matching User with User.getUser and caches it,
        // assigning under the same lock that setFrom_user uses.
        if (from_user != null && from_user.get_id().equals(from_user_id)) return from_user;

        User user = User.getUser(from_user_id);
        synchronized (this) {
            from_user = user;
        }

        return from_user;
    }

    /** To-one relationship, resolved on first access. */
    public User getTo_user() {
        String __key = this.to_user_id;
        // Same lookup and caching as getFrom_user, keyed by to_user_id.
        if (to_user != null && to_user.get_id().equals(to_user_id)) return to_user;

        User user = User.getUser(to_user_id);
        synchronized (this) {
            this.to_user = user;
        }

        return to_user;
    }

    /**
     * Rejects null with a DaoException; otherwise sets the User and its id together under the
     * lock, so getFrom_user sees them as a matching pair.
     */
    public void setFrom_user(User from_user) {
        if (from_user == null) {
            throw new DaoException("To-one property 'from_user_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.from_user = from_user;
            from_user_id = from_user.get_id();
        }
    }

    /**
     * Same rule as setFrom_user, applied to the recipient.
     */
    public void setTo_user(User to_user) {
        if (to_user == null) {
            throw new DaoException("To-one property 'to_user_id' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.to_user = to_user;
            to_user_id = to_user.get_id();
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    /**
     * Changing only the id makes the cached User stale; getFrom_user notices the mismatch and
     * reloads.
     */
    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getTo_user_id() {
        return to_user_id;
    }

    public void setTo_user_id(String to_user_id) {
        this.to_user_id = to_user_id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String path) {
        this.localPath = path;
    }
}
