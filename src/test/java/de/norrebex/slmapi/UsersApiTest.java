/*
 * Runs UsersAPI calls against ApiServer, which is started afresh for each test and reached through
 * the URL set in API.SERVER_URL_PROPERTY. Each call gets a listener that writes its result into a
 * Box. await then idles the main looper until the reply arrives, so each test reads as a sequence
 * of steps although Volley answers asynchronously. signUp registers a user and verifies it with
 * the SMS code that lastCode returns, which leaves that user's session current. A later sign-up
 * replaces the current session, so the messages test switches sessions through SessionCache.
 */
package de.norrebex.slmapi;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.models.Device;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.MessageDao;
import de.norrebex.slmapi.models.OnlineState;
import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.models.Translation;
import de.norrebex.slmapi.models.Update;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.calls.RefreshTokenHandler;
import de.norrebex.slmapi.request.calls.UsersAPI;
import de.norrebex.slmapi.request.listeners.LoginListener;
import de.norrebex.slmapi.request.listeners.MessageListener;
import de.norrebex.slmapi.request.listeners.MessagesListener;
import de.norrebex.slmapi.request.listeners.OnlineStateListener;
import de.norrebex.slmapi.request.listeners.RegisterDeviceListener;
import de.norrebex.slmapi.request.listeners.RegisterListener;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norrebex.slmapi.request.listeners.StringListener;
import de.norrebex.slmapi.request.listeners.TranslationsListener;
import de.norrebex.slmapi.request.listeners.UpdateListener;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norrebex.slmapi.request.listeners.UsersListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UsersAPI against the stand-in server (stubs/server) in-process: one test per group of calls.
 * Both chat partners share this one device here, so tests switch the current session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsersApiTest {

    /**
     * The earliest date in the server's format, so date-filtered fetches return every message.
     */
    private static final String EPOCH = "1970-01-01T00:00:00.000Z";
    private Application context;
    /**
     * The base URL returned by ApiServer.start; the picture test expects image URLs to begin with
     * it.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start(0);
        // Points API at this server; tearDown clears the property before stopping the server.
        System.setProperty(API.SERVER_URL_PROPERTY, server);
        context = RuntimeEnvironment.getApplication();
        // Models built from replies are stored, so the database must be ready before any call.
        SLMDB.getInstance().init(context);
    }

    @After
    public void tearDown() {
        System.clearProperty(API.SERVER_URL_PROPERTY);
        ApiServer.stop();
    }

    @Test
    public void authRegistersVerifiesAndLogsInWithSmsCodes() {
        SLMSession anna = signUp("+49 151 1000", "Anna");
        assertTrue(anna.getUser().isVerified());
        // Verification makes the new session current: the cached auth token is Anna's.
        assertEquals(anna.getAuthToken(), SessionCache.getAuthToken(context));

        Box<Object> unknown = new Box<>();
        // A number with no account gets 404.
        UsersAPI.sendLoginCode(context, "+49 999", simple(unknown));
        assertEquals(404, unknown.awaitFailure());
        Box<Object> sent = new Box<>();
        UsersAPI.sendLoginCode(context, "+49 151 1000", simple(sent));
        sent.await();
        Box<SLMSession> wrong = new Box<>();
        // A wrong code is rejected with 400.
        UsersAPI.loginWithCode(context, "+49 151 1000", "x", login(wrong));
        assertEquals(400, wrong.awaitFailure());
        Box<SLMSession> again = new Box<>();
        // Logging in with the code just issued returns the same user with a new auth token, and
        // the new refresh token is cached.
        UsersAPI.loginWithCode(context, "+49 151 1000", ApiServer.lastCode("+491511000"), login(again));
        SLMSession session = again.await();
        assertEquals(anna.getUser().get_id(), session.getUser().get_id());
        assertEquals(session.getRefreshToken(), SessionCache.getRefreshToken(context));
        assertNotEquals(anna.getAuthToken(), SessionCache.getAuthToken(context));
    }

    @Test
    public void usersReadRenameOnlineStatePictureAndDelete() {
        // Bob signs up last, so calls below that take no user id act as Bob.
        String annaId = signUp("+49 151 2000", "Anna").getUser().get_id();
        String bobId = signUp("+49 151 2001", "Bob").getUser().get_id();

        Box<User> got = new Box<>();
        UsersAPI.getUser(context, annaId, user(got));
        assertEquals("Anna", got.await().getDisplay_name());
        // The reply is also cached in User, with the phone number stored without spaces.
        assertEquals("+491512000", User.getUser(annaId).getPhone_number());

        Box<User> renamed = new Box<>();
        UsersAPI.updateUsername(context, "Bobby", user(renamed));
        assertEquals("Bobby", renamed.await().getDisplay_name());

        Box<User> online = new Box<>();
        // As Bob, mark him online in the chat with Anna; Bob's online state then reports annaId as
        // its chat_id.
        UsersAPI.setOnlineState(context, true, annaId, null, user(online));
        online.await();
        Box<OnlineState> state = new Box<>();
        UsersAPI.getOnlineState(context, bobId, onlineState(state));
        assertTrue(state.await().isOnline());
        assertEquals(annaId, state.await().getChat_id());

        Box<String> url = new Box<>();
        UsersAPI.getProfilePictureUrl(context, string(url));
        // The picture URL is the user's image URL followed by a query string.
        assertTrue(url.await().startsWith(renamed.await().getImageURL() + "?"));
        assertTrue(renamed.await().getImageURL().startsWith(server));

        Box<Object> deleted = new Box<>();
        UsersAPI.deleteAccount(context, simple(deleted));
        deleted.await();
        // 401, the refresh finds no account (404): the caller gets 0 and the app a broadcast
        Box<Object> after = new Box<>();
        UsersAPI.appOpens(context, simple(after));
        assertEquals(0, after.awaitFailure());
        // The last broadcast sent is RefreshTokenHandler's account-deleted action.
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        assertEquals(RefreshTokenHandler.BROADCAST_ACCOUNT_DELETED, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void messagesSendFetchReadAndDelete() throws Exception {
        SLMSession anna = signUp("+49 151 3000", "Anna");
        SLMSession bob = signUp("+49 151 3001", "Bob");
        String annaId = anna.getUser().get_id();
        String bobId = bob.getUser().get_id();

        // A draft addressed to Anna in SENDING state, with no server id yet.
        Message draft = new Message(null, null, "hallo welt", "de", null, null, null, Message.SentState.SENDING,
                new Date(), new Date(), true, false, false, 0, bobId, annaId);
        Box<Message> sent = new Box<>();
        UsersAPI.sendMessage(context, annaId, draft, message(sent));
        // The stored row is found by the server id from the reply; it must now be SENT and still
        // unread.
        Message stored = SLMDB.getInstance().daoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.ObjectId.eq(sent.await().get_id())).unique();
        assertEquals(Message.SentState.SENT, stored.getSent_state());
        assertFalse(stored.isRead());

        // Anna's session is needed to fetch her inbox and to mark the message read as its
        // recipient.
        SessionCache.setCurrentSession(context, anna);
        Box<List<Message>> inbox = new Box<>();
        UsersAPI.getAllMessages(context, EPOCH, messages(inbox));
        assertEquals(1, inbox.await().size());
        assertEquals("hallo welt", inbox.await().get(0).getContent());
        Box<Message> read = new Box<>();
        UsersAPI.messageSetRead(context, stored.get_id(), true, message(read));
        assertTrue(read.await().isRead());

        // Back as Bob, messagesSetRead marks the passed Message object itself as read, without a
        // reload.
        SessionCache.setCurrentSession(context, bob);
        Box<Object> states = new Box<>();
        UsersAPI.messagesSetRead(context, Collections.singletonList(stored), simple(states));
        states.await();
        assertTrue(stored.isRead());

        File picture = new File(context.getCacheDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A 4x4 JPEG in the cache dir; the draft's content becomes its file URI, which sendImage
        // uploads.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        draft.setContent(Uri.fromFile(picture).toString());
        Box<Message> image = new Box<>();
        UsersAPI.sendImage(context, draft, message(image));
        // The reply is an image message of type 1 whose content is a URL the server serves: at
        // least one byte can be read from it.
        assertEquals(1, image.await().getType());
        InputStream served = new URL(image.await().getContent()).openStream();
        assertTrue(served.read() >= 0);
        served.close();

        Box<Object> removed = new Box<>();
        // Deleting the text message leaves only the image in the chat with Anna.
        UsersAPI.deleteMessages(context, Collections.singletonList(stored), simple(removed));
        removed.await();
        Box<List<Message>> left = new Box<>();
        UsersAPI.getAllMessagesWithUser(context, annaId, EPOCH, messages(left));
        assertEquals(1, left.await().size());
        assertEquals(image.await().get_id(), left.await().get(0).get_id());
    }

    @Test
    public void translationsContactsDevicesAndUpdate() {
        String annaId = signUp("+49 151 4000", "Anna").getUser().get_id();
        signUp("+49 151 4001", "Bob");

        Box<List<User>> matched = new Box<>();
        // One known and one unknown number: only Anna matches, and the match is also cached in
        // User.
        UsersAPI.matchContacts(context, new JSONArray().put("+491514000").put("+49777"), users(matched));
        assertEquals(1, matched.await().size());
        assertEquals(annaId, matched.await().get(0).get_id());
        assertNotNull(User.getUser(annaId));

        Box<Object[]> page = new Box<>();
        // Five from offset 0, with hasMore true, so the server holds more than five translations.
        UsersAPI.getTranslations(context, "de", 0, 5, translations(page));
        assertEquals(5, ((List<?>) page.await()[0]).size());
        assertTrue((Boolean) page.await()[1]);
        Box<Object> word = new Box<>();
        // The added word comes back lowercased as the last of the remaining translations, after
        // which hasMore is false.
        UsersAPI.addWord(context, "Zauber", "de", simple(word));
        word.await();
        Box<Object[]> rest = new Box<>();
        // Offset 5 with a large limit fetches everything after the first page.
        UsersAPI.getTranslations(context, "de", 5, 5000, translations(rest));
        List<?> newer = (List<?>) rest.await()[0];
        assertEquals("zauber", ((Translation) newer.get(newer.size() - 1)).getOriginal());
        assertFalse((Boolean) rest.await()[1]);

        Box<Device> device = new Box<>();
        UsersAPI.registerDevice(context, "push-token", "google", "1.0", 1, device(device));
        // The device in the reply echoes the token that was sent.
        assertEquals("push-token", device.await().getDeviceToken());
        assertFalse(device.await().isInvalid());
        Box<Object> unregistered = new Box<>();
        UsersAPI.deleteDevice(context, simple(unregistered));
        unregistered.await();

        Box<Update> update = new Box<>();
        UsersAPI.getUpdate(context, update(update));
        assertFalse(update.await().isInvalid());
        // The update reply is valid and carries critical version 1.
        assertEquals(1, update.await().getCriticalVersion());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() {
        String annaId = signUp("+49 151 5000", "Anna").getUser().get_id();
        String oldRefresh = SessionCache.getRefreshToken(context);
        // After the tokens expire, getUser still succeeds, with the refresh and retry happening
        // inside UsersAPI; the cached refresh token changes as a result.
        ApiServer.expireTokens();

        Box<User> got = new Box<>();
        UsersAPI.getUser(context, annaId, user(got));
        assertEquals(annaId, got.await().get_id());
        assertNotEquals(oldRefresh, SessionCache.getRefreshToken(context));
    }

    /**
     * Registers an unverified user, then verifies it with the last code sent to the number; the
     * verified session becomes current.
     */
    private SLMSession signUp(String phone, String name) {
        Box<SLMSession> registered = new Box<>();
        UsersAPI.registerUser(context, null, phone, name, register(registered));
        assertFalse(registered.await().getUser().isVerified());
        Box<SLMSession> verified = new Box<>();
        UsersAPI.verifyNoAuth(context, phone, ApiServer.lastCode(phone), login(verified));
        return verified.await();
    }

    /** One listener result; waiting idles the main looper, where Volley delivers. */
    private static class Box<T> {
        T value;
        /**
         * Null until fail is called; 0 is a real failure code here, so null rather than a number
         * marks "no failure".
         */
        Integer failure;
        /**
         * Set by either callback; both await methods wait for it.
         */
        boolean done;

        void ok(T v) {
            value = v;
            done = true;
        }

        void fail(int code) {
            failure = code;
            done = true;
        }

        /**
         * Fails the test with the failure code when the call failed.
         */
        T await() {
            waitDone();
            assertNull("failed with " + failure, failure);
            return value;
        }

        /**
         * Fails the test when the call succeeded instead.
         */
        int awaitFailure() {
            waitDone();
            assertNotNull(failure);
            return failure;
        }

        private void waitDone() {
            // Idles the main looper every 5 ms for at most 10 s: Volley posts replies to that
            // looper, and Robolectric runs them only when it is idled.
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue("no reply", done);
        }
    }

    /**
     * Each listener helper routes onSuccess to ok and onFailure's code to fail; simple stores
     * TRUE, since it has no result.
     */
    private static SimpleRequestListener simple(final Box<Object> b) {
        return new SimpleRequestListener() {
            public void onSuccess() { b.ok(Boolean.TRUE); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static LoginListener login(final Box<SLMSession> b) {
        return new LoginListener() {
            public void onSuccess(SLMSession session) { b.ok(session); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static RegisterListener register(final Box<SLMSession> b) {
        return new RegisterListener() {
            public void onSuccess(SLMSession session) { b.ok(session); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static UserListener user(final Box<User> b) {
        return new UserListener() {
            public void onSuccess(User user) { b.ok(user); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static UsersListener users(final Box<List<User>> b) {
        return new UsersListener() {
            public void onSuccess(List<User> users) { b.ok(users); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static StringListener string(final Box<String> b) {
        return new StringListener() {
            public void onSuccess(String s) { b.ok(s); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static OnlineStateListener onlineState(final Box<OnlineState> b) {
        return new OnlineStateListener() {
            public void onSuccess(OnlineState state) { b.ok(state); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static MessageListener message(final Box<Message> b) {
        return new MessageListener() {
            public void onSuccess(Message message) { b.ok(message); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static MessagesListener messages(final Box<List<Message>> b) {
        return new MessagesListener() {
            public void onSuccess(List<Message> messages) { b.ok(messages); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static TranslationsListener translations(final Box<Object[]> b) {
        return new TranslationsListener() {
            // The two results are packed as {translations, hasMore} and read back at index 0 and
            // 1.
            public void onSuccess(List<Translation> translations, boolean hasMore) { b.ok(new Object[] {translations, hasMore}); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static RegisterDeviceListener device(final Box<Device> b) {
        return new RegisterDeviceListener() {
            // Records the registered device so the test can check its token and validity.
            public void onSuccess(Device device) { b.ok(device); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }

    private static UpdateListener update(final Box<Update> b) {
        return new UpdateListener() {
            // Records the update reply so the test can check its critical version.
            public void onSuccess(Update update) { b.ok(update); }
            public void onFailure(int code, String message) { b.fail(code); }
        };
    }
}
