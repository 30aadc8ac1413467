/*
 * Checks the greenDAO database behind SLMDB under Robolectric. setUp initialises the singleton
 * before each test, and the helpers at the bottom build user and message JSON. Building a Message
 * or User from that JSON stores it, as the later queries show, and the rows are then checked
 * through MessageDao queries, raw SQL or the model statics. The tests cover chat queries and
 * counts, a message fetched twice, translations applied anew to stored messages, a user's online
 * state surviving a JSON round trip, and Java serialization of the JSON wrappers.
 */
package de.norrebex.slmapi;

import android.app.Application;
import android.database.Cursor;

import de.norrebex.slmapi.json.EasyJSONArray;
import de.norrebex.slmapi.json.EasyJSONObject;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.MessageDao;
import de.norrebex.slmapi.models.Translation;
import de.norrebex.slmapi.models.TranslationDao;
import de.norrebex.slmapi.models.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * SLMDB under Robolectric: users and messages are stored as the API models store them and read
 * back with the queries of MessagesDB. User ids differ per test, as User keeps a static cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SLMDBTest {

    /**
     * The DAO of the session SLMDB holds after init, taken fresh in setUp for each test.
     */
    private MessageDao messageDao;

    @Before
    public void setUp() {
        SLMDB.getInstance().init(RuntimeEnvironment.getApplication());
        messageDao = SLMDB.getInstance().daoSession().getMessageDao();
    }

    @Test
    public void storesAndQueriesMessagesAndUsers() throws JSONException {
        // Anna sends m1 and m3 to Me, Me answers with m2, and Bob sends m4, each one second after
        // the last, so created_at orders them m1 to m4.
        JSONObject me = user("a-me", "Me");
        JSONObject anna = user("a-anna", "Anna");
        JSONObject bob = user("a-bob", "Bob");
        store(message("m1", anna, me, "hallo", "2017-03-01T10:00:01.000Z"));
        store(message("m2", me, anna, "hi", "2017-03-01T10:00:02.000Z"));
        Message toHide = store(message("m3", anna, me, "weg", "2017-03-01T10:00:03.000Z"));
        store(message("m4", bob, me, "hey", "2017-03-01T10:00:04.000Z"));

        // MessagesDB.deleteMessage
        toHide.setHidden(true);
        // Hiding only sets a flag and writes the row back, so m3 stays in the table but drops out
        // of every query below that filters on Hidden.
        messageDao.updateInTx(toHide);

        // MessagesDB.getMessagesFromChat("a-anna", desc) for the current user a-me
        QueryBuilder<Message> qb = messageDao.queryBuilder();
        // Messages in either direction between a-anna and a-me that are not hidden: m1 and m2
        // match, m3 is hidden, and m4 comes from a-bob.
        qb = qb.whereOr(qb.and(MessageDao.Properties.From_user_id.eq("a-anna"), MessageDao.Properties.To_user_id.eq("a-me"), MessageDao.Properties.Hidden.eq(0)),
                qb.and(MessageDao.Properties.From_user_id.eq("a-me"), MessageDao.Properties.To_user_id.eq("a-anna"), MessageDao.Properties.Hidden.eq(0)));
        // Newest first: m2 at 10:00:02 comes before m1 at 10:00:01.
        assertEquals(Arrays.asList("m2", "m1"), objectIds(qb.orderDesc(MessageDao.Properties.Created_at).list()));

        // MessagesDB.getUnreadMessagesCount and getLatestDate
        assertEquals(1, messageDao.queryBuilder().where(MessageDao.Properties.From_user_id.eq("a-anna"),
                MessageDao.Properties.Read.eq(false), MessageDao.Properties.Hidden.eq(0)).count());
        // The unread count above is 1 because m3, though unread, is hidden; the latest-date query
        // has no hidden filter and returns m4.
        assertEquals("m4", messageDao.queryBuilder().orderDesc(MessageDao.Properties.Created_at).limit(1).unique().get_id());

        // MessagesDB.getAllChats: the distinct pairs of non-hidden messages
        Cursor c = SLMDB.getInstance().daoSession().getDatabase().rawQuery("SELECT DISTINCT "
                + MessageDao.Properties.From_user_id.columnName + ", " + MessageDao.Properties.To_user_id.columnName
                + " FROM MESSAGE WHERE NOT " + MessageDao.Properties.Hidden.columnName, null);
        // The pairs are anna to me, me to anna and bob to me; m3 would only have repeated m1's
        // pair anyway.
        assertEquals(3, c.getCount());
        // A raw cursor holds database resources until it is closed.
        c.close();

        assertEquals("Anna", User.getUser("a-anna").getDisplay_name());
        List<String> names = new ArrayList<>();
        for (User u : User.getAllUsers()) names.add(u.getDisplay_name());
        // getAllUsers is expected to return the three users in name order, Anna, Bob, Me.
        assertEquals(Arrays.asList("Anna", "Bob", "Me"), names);
    }

    @Test
    public void fetchedAgainReplacesTheRow() throws JSONException {
        JSONObject me = user("b-me", "Me");
        JSONObject anna = user("b-anna", "Anna");
        Message first = store(message("m1", anna, me, "hallo", "2017-03-01T10:00:01.000Z"));
        // The same _id m1 arrives again with new content.
        Message again = store(message("m1", anna, me, "hallo welt", "2017-03-01T10:00:01.000Z"));

        assertEquals(1, messageDao.count());
        // The row is replaced under a new local key rather than updated in place, while the count
        // stays 1.
        assertFalse(first.getId().equals(again.getId()));
        assertEquals("hallo welt", messageDao.load(again.getId()).getContent());
        // The two users embedded in both messages still count as two rows.
        assertEquals(2, User.countAll());

        // WordsDB stores a page of translations with insertOrReplaceInTx; a page fetched again
        // replaces, and the messages holding the word are translated anew.
        TranslationDao translationDao = SLMDB.getInstance().daoSession().getTranslationDao();
        // t1 first translates hallo to hello, then the same id arrives again with hi.
        translationDao.insertOrReplaceInTx(Arrays.asList(translation("t1", "hallo", "hello")));
        List<Translation> page = Arrays.asList(translation("t1", "hallo", "hi"));
        translationDao.insertOrReplaceInTx(page);
        // The second page replaced t1 instead of adding a row.
        assertEquals(1, translationDao.count());

        Message.translateMessagesContainingTranslations(page, "de", false);
        // Clearing the session's identity scope makes load read the row from the database instead
        // of returning the Message object already held in memory.
        SLMDB.getInstance().daoSession().clear();
        // "hallo welt" with hallo mapped to hi becomes "hi welt": only the word is replaced and
        // the rest of the text is kept.
        assertEquals("hi welt", messageDao.load(again.getId()).getTranslated_content());
    }

    @Test
    public void userKeepsItsOnlineStateAndLeavesTheCacheWhenDeleted() throws JSONException {
        // online_state is nested JSON holding online and chat_id; toJSON followed by the
        // two-argument constructor must carry both back, and the result must not be invalid.
        User bob = new User(user("c-bob", "Bob").put("online_state", new JSONObject().put("online", true).put("chat_id", "c-me")));
        User again = new User(bob.toJSON(), false);
        assertFalse(again.isInvalid());
        assertTrue(again.getOnlineState().isOnline());
        assertEquals("c-me", again.getOnlineState().getChat_id());
        // the API may send last_online without an online_state
        assertFalse(new User(user("c-anna", "Anna").put("last_online", "2017-03-01T10:00:00.000Z"), false).isInvalid());

        // After deleteUser, getUser by the same id returns null, so the user is gone from the
        // cache too.
        User.deleteUser(User.getUser("c-bob"));
        assertNull(User.getUser("c-bob"));
    }

    @Test
    public void jsonWrappersSurviveSerialization() throws Exception {
        // A nested JSONArray and mixed value types check that serialization carries more than flat
        // strings.
        EasyJSONObject object = EasyJSONObject.createObject().put("text", "hallo").put("list", new JSONArray().put(1));
        EasyJSONArray array = EasyJSONArray.create().put("a").put(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        out.writeObject(array);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The objects read back are new, so they are compared by toString, in the order they were
        // written.
        assertEquals(object.toString(), in.readObject().toString());
        assertEquals(array.toString(), in.readObject().toString());
    }

    /**
     * isInvalid must be false, so JSON the model rejects fails the test here rather than in a
     * later query.
     */
    private static Message store(JSONObject json) {
        Message m = new Message(json);
        assertFalse(m.isInvalid());
        return m;
    }

    /**
     * Server _id values in query order, for comparison with an expected list.
     */
    private static List<String> objectIds(List<Message> messages) {
        List<String> ids = new ArrayList<>();
        for (Message m : messages) ids.add(m.get_id());
        return ids;
    }

    /**
     * The email address is built from the id, so each user gets a distinct one.
     */
    private static JSONObject user(String id, String name) throws JSONException {
        return new JSONObject().put("_id", id).put("display_name", name).put("provider", "email")
                .put("email_address", id + "@example.org").put("api_version", "2").put("preferred_language", "de")
                .put("updated_at", "2017-03-01T10:00:00.000Z").put("created_at", "2017-03-01T10:00:00.000Z")
                .put("verified", true);
    }

    /**
     * One date serves as created, updated and sent time; read false makes every message count as
     * unread.
     */
    private static JSONObject message(String id, JSONObject from, JSONObject to, String content, String date) throws JSONException {
        return new JSONObject().put("_id", id).put("content", content).put("language", "de")
                .put("updated_at", date).put("created_at", date).put("sent_at", date)
                .put("crypt", true).put("read", false).put("type", 0)
                .put("from_user", from).put("to_user", to);
    }

    /**
     * A German translation with translation_number 1 that is not deleted.
     */
    private static Translation translation(String id, String original, String text) throws JSONException {
        return new Translation(new JSONObject().put("_id", id).put("original", original).put("translation", text)
                .put("language", "de").put("translation_number", 1).put("deleted", false)
                .put("date_created", "2017-03-01T10:00:00.000Z").put("date_changed", "2017-03-01T10:00:00.000Z"));
    }
}
