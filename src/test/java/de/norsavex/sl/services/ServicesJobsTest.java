package de.norsavex.sl.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.app.Service;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.MessageDao;
import de.norrebex.slmapi.models.Translation;
import de.norrebex.slmapi.models.TranslationDao;
import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatMessagesActivity;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.activities.login.EnterCodeActivity;
import de.norsavex.sl.activities.login.LoginActivity;
import de.norsavex.sl.application.SLApplication;
import de.norsavex.sl.utils.Preferences;
import standin.api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services of issue 9, started the way Android starts them: bound by the chat screens, by the
 * push broadcast, by an alarm or by a service intent. Two users: "me" logs in through the app's
 * screens, "the other" talks to the stand-in server over plain HTTP.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesJobsTest extends AppTestBase {

    private static final String ME = "+491702222222";
    private static final String OTHER = "+491701111111";

    /** The screens opened, and the one in front, which Android pauses when the next one comes up. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private ActivityController<? extends Activity> front;

    @Before
    public void bindRealServices() {
        // Robolectric creates and binds a service only when asked to, as Android always does
        System.setProperty("robolectric.bindRealServices", "true");
        launcherWithBadges();
    }

    @After
    public void leaveApp() {
        // the screens close as Android would close them, so that none works on into the next test
        if (front != null) front.pause();
        for (int i = screens.size() - 1; i >= 0; i--) {
            try { screens.get(i).stop(); } catch (RuntimeException alreadyStopped) { }
            try { screens.get(i).destroy(); } catch (RuntimeException alreadyDestroyed) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
    }

    // ---- job 1: polling

    @Test
    public void pollingFetchesNewMessagesAndOwnReadStates() throws Exception {
        JSONObject other = account(OTHER, "Other User");
        ChatsActivity chats = loginAs(ME, "Me Myself");
        final RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        assertEquals(0, list.getAdapter().getItemCount());

        // the other user writes; the next poll, 10 s on, fetches it and the list shows the chat
        send(other, myId(), "hello world");
        advance(10_000);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // the user opens the chat and answers; the other user reads the answer on their phone
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        ChatMessagesActivity chat = next(ChatMessagesActivity.class);
        ((EditText) chat.findViewById(R.id.activity_chatmessages_message_input_et)).setText("i love you");
        tap(chat.findViewById(R.id.activity_chatmessages_message_input_send_button));
        final String answer = serverMessage(other, myId(), "i love you").getString("_id");
        waitFor(() -> stored(answer) != null);
        call("PUT", "/messages/" + answer, other, new JSONObject().put("read", true));
        assertFalse(stored(answer).getRead());
        // the read states of the own messages are asked for every 3 s
        advance(3_000);
        waitFor(() -> stored(answer).getRead());
    }

    // ---- job 2: push and the inbox notification

    @Test
    public void pushPostsInboxNotificationAndOpeningTheChatClearsIt() throws Exception {
        JSONObject other = account(OTHER, "Other User");
        picture(other);
        loginAs(ME, "Me Myself");
        home();

        send(other, myId(), "hello world");
        push(other, "hello world");
        Notification n = notification();
        assertEquals(SLApplication.NOTIFICATION_CHANNEL_ID_CHAT_MESSAGES, n.getChannelId());
        assertEquals("Other User", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello world", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the sender's (red) picture, cut round
        Bitmap picture = ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        assertTrue(Color.red(middle) > 240 && Color.green(middle) < 16 && Color.blue(middle) < 16);
        assertEquals(Color.TRANSPARENT, picture.getPixel(0, 0));
        // one sender: the reply action, and a tap opens the chat
        assertEquals(1, n.actions[0].getRemoteInputs().length);
        assertEquals(1, badge());

        ChatMessagesActivity chat = start(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(id(other), chat.getIntent().getStringExtra(ChatMessagesActivity.EXTRA_CHAT_ID));
        waitFor(() -> notifications().size() == 0);
        assertEquals(0, badge());
    }

    @Test
    public void pushFromTwoSendersOpensTheListWhichClearsIt() throws Exception {
        JSONObject other = account(OTHER, "Other User");
        JSONObject third = account("+491703333333", "Third User");
        loginAs(ME, "Me Myself");
        home();

        push(other, "hello");
        notification();
        push(third, "world");
        waitFor(() -> badge() == 2);
        // two senders: the app's name as title, no reply action, and a tap opens the chat list
        Notification n = notification();
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.actions);
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatsActivity.class.getName(), tapped.getComponent().getClassName());

        start(tapped);
        waitFor(() -> notifications().size() == 0);
        assertEquals(0, badge());
    }

    @Test
    public void pushBeforeTheCodeIsEnteredOpensTheLauncher() throws Exception {
        JSONObject other = account(OTHER, "Other User");
        // a new user registers in the app and has not yet entered the code
        launch();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_telefonnummer)).setText(ME.substring(3));
        tap(login.findViewById(R.id.login_ok_button));
        Activity register = next(de.norsavex.sl.activities.registration.RegistrationActivity.class);
        ((EditText) register.findViewById(R.id.register_username)).setText("Me Myself");
        tap(register.findViewById(R.id.register_ok));
        next(EnterCodeActivity.class);

        push(other, "hello");
        assertEquals(de.norsavex.sl.activities.login.SplashActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // ---- job 3: reply from the notification

    @Test
    public void replyFromTheNotificationSendsTranslatedAndMarksRead() throws Exception {
        JSONObject other = account(OTHER, "Other User");
        loginAs(ME, "Me Myself");
        home();
        final String hello = send(other, myId(), "hello world").getString("_id");
        push(other, "hello world");

        // the user types the answer into the notification's reply field
        Notification.Action reply = notification().actions[0];
        Intent typed = new Intent();
        Bundle answer = new Bundle();
        answer.putString(reply.getRemoteInputs()[0].getResultKey(), "i love you");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, answer);
        reply.actionIntent.send(app, 0, typed);

        assertAnswered(other, hello);
    }

    @Test
    public void replyOnOlderAndroidGoesThroughTheReplyScreen() throws Exception {
        JSONObject other = account(OTHER, "Other User");
        loginAs(ME, "Me Myself");
        home();
        final String hello = send(other, myId(), "hello world").getString("_id");
        int sdk = Build.VERSION.SDK_INT;
        Notification.Action reply;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
            push(other, "hello world");
            reply = notification().actions[0];
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // below Android 7 the reply action opens the reply screen; its close button closes it
        Activity closed = start(shadowOf(reply.actionIntent).getSavedIntent());
        tap(closed.findViewById(R.id.notification_reply_close_button));
        assertTrue(closed.isFinishing());
        Activity screen = start(shadowOf(reply.actionIntent).getSavedIntent());
        ((EditText) screen.findViewById(R.id.notification_reply_input)).setText("i love you");
        tap(screen.findViewById(R.id.notification_reply_send_button));
        assertTrue(screen.isFinishing());

        assertAnswered(other, hello);
    }

    /** The answer reached the other user (its push text translated), the message answered is read, the notification gone. */
    private void assertAnswered(JSONObject other, final String answered) throws Exception {
        final JSONObject sent = serverMessage(other, myId(), "i love you");
        assertTrue(sent.getBoolean("crypt"));
        waitFor(() -> stored(sent.getString("_id")) != null);
        assertEquals("o sulo pem", stored(sent.getString("_id")).getReadText());
        waitFor(() -> {
            JSONArray all = (JSONArray) call("GET", "/messages", other, null);
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("_id").equals(answered)) return all.getJSONObject(i).getBoolean("read");
            }
            return false;
        });
        waitFor(() -> notifications().size() == 0);
    }

    // ---- job 4: device registration

    @Test
    public void deviceRegistersOnceAndAgainOnTokenRefreshClearingTheDictionary() throws Exception {
        loginAs(ME, "Me Myself");
        run(RegisterDeviceIntentService.class);
        waitFor(() -> Preferences.getBooleanPreference("prefsRegisteredGCM", app));
        String device = Preferences.getStringPreference("prefsRegisteredGCMSLDeviceID", app);
        assertTrue(device.length() > 0);
        waitFor(() -> translations("en").contains("world"));
        ActivityController<? extends Activity> list = front;
        home();

        // a word leaves the server's dictionary; the push service then renews the install's token
        ApiServer.deleteTranslation("en", "world");
        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        assertEquals(InstanceIDListenerService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        Robolectric.buildService(InstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        assertFalse(Preferences.getBooleanPreference("prefsRegisteredGCM", app));
        run(RegisterDeviceIntentService.class);
        // the reply says clear_db: the dictionary is emptied and synced anew, without the word
        waitFor(() -> Preferences.getBooleanPreference("prefsRegisteredGCM", app));
        assertEquals(device, Preferences.getStringPreference("prefsRegisteredGCMSLDeviceID", app));
        waitFor(() -> translations("en").contains("hello") && !translations("en").contains("world"));

        // back in the chat list: registered, so no further registration
        shadowOf(app).clearStartedServices();
        list.resume();
        front = list;
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().equals(RegisterDeviceIntentService.class.getName()));
        }
    }

    // ---- job 5: dictionary sync

    @Test
    public void dictionarySyncStoresNewWordsAndRetranslatesMessages() throws Exception {
        JSONObject other = account(OTHER, "Other User");
        loginAs(ME, "Me Myself");
        // the login synced the dictionary of each language
        waitFor(() -> translations("de").size() == 8 && translations("en").size() == 8);

        final String id = send(other, myId(), "hello banana").getString("_id");
        advance(10_000);
        waitFor(() -> stored(id) != null);
        assertEquals("bravo banana", stored(id).getReadText());

        // the other user's phone reports the unknown word; the server's dictionary gets it
        final String banana = ((JSONObject) call("POST", "/ntwords/en", other, new JSONObject().put("word", "banana"))).getString("translation");
        // the 30 s sync of the polling service fetches it and translates the message anew
        advance(20_000);
        waitFor(() -> ("bravo " + banana).equals(stored(id).getReadText()));
        assertEquals(9, translations("en").size());
    }

    // ---- job 6: password recovery notification

    @Test
    public void recoveryNotificationComesAtTheTimeChosen() throws Exception {
        askForRecovery(R.id.dialog_password_button_timespan_5min);
        assertEquals(app.getString(R.string.toast_password_recovery_password_shown_soon), ShadowToast.getTextOfLatestToast());
        // the alarm is set for 5 minutes on; the system's alarm manager fires it then
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(in > 5 * 60_000 - 1_000 && in <= 5 * 60_000);
        assertTrue(notifications().isEmpty());
        advance(in);
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertRecoveryNotification();
    }

    @Test
    public void recoveryRightAwayUsesTheRecoveryChannelToo() throws Exception {
        askForRecovery(R.id.dialog_password_button_timespan_instant);
        assertRecoveryNotification();
    }

    /** Sets a chat password in the settings with this recovery time, then asks for recovery. */
    private void askForRecovery(int timespan) throws Exception {
        ChatsActivity chats = loginAs(ME, "Me Myself");
        tap(chats.findViewById(R.id.actionbar_settings));
        tap(next(de.norsavex.sl.activities.settings.SettingsActivity.class).findViewById(R.id.chat_passwort_layout));
        Activity settings = next(de.norsavex.sl.activities.settings.SettingsChatPasswortActivity.class);
        tap(settings.findViewById(R.id.acc_encryption_pw_layout));
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.dialog_password_et)).setText("geheim12");
        ((EditText) password.findViewById(R.id.dialog_password_et_repeat)).setText("geheim12");
        tap(password.findViewById(R.id.dialog_password_button_ok));
        tap(ShadowDialog.getLatestDialog().findViewById(timespan));
        ShadowDialog.getLatestDialog().dismiss();
        tap(settings.findViewById(R.id.acc_encryption_pw_recovery_layout));
    }

    private void assertRecoveryNotification() {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20160608);
        assertEquals(SLApplication.NOTIFICATION_CHANNEL_ID_PASSWORD_RECOVERY, n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("geheim12"));
    }

    // ---- helpers

    /** A tap, then the main looper runs (ButterKnife ignores a second click until then). */
    @Override
    protected void tap(android.view.View view) {
        super.tap(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The originals of the app's stored translations in this language (read only). */
    private List<String> translations(String language) {
        List<String> originals = new ArrayList<>();
        for (Translation t : SLMDB.getInstance().daoSession().getTranslationDao().queryBuilder()
                .where(TranslationDao.Properties.Language.eq(language)).list()) {
            originals.add(t.getOriginal());
        }
        return originals;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        if (front != null) front.pause();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        front = controller;
        return controller.get();
    }

    /** Makes the account and logs in through the app's own screens, from the launcher. */
    private ChatsActivity loginAs(String phone, String name) throws Exception {
        account(phone, name);
        ChatsActivity chats = logIn(phone.substring(3));
        // the chat list's first poll comes back before the test goes on
        waitFor(() -> !MessagePollingState.getInstance().isLoadingMessages());
        return chats;
    }

    private String myId() {
        return de.norrebex.slmapi.cache.UserCache.getCurrentUser(app).get_id();
    }

    private static String id(JSONObject session) throws Exception {
        return session.getJSONObject("user").getString("_id");
    }

    /** The other user's phone sends a text through the server. */
    private JSONObject send(JSONObject from, String to, String text) throws Exception {
        return (JSONObject) call("POST", "/messages", from, new JSONObject().put("to_user", to)
                .put("content_body", text).put("pushText", text).put("crypt", true).put("language", "en").put("type", "0"));
    }

    /** The other user's phone uploads a profile picture. */
    private void picture(JSONObject user) throws Exception {
        String url = ((JSONObject) call("GET", "/users/me/imageURL", user, null)).getString("url");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        java.awt.image.BufferedImage red = new java.awt.image.BufferedImage(96, 96, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) red.setRGB(x, y, 0xff0000);
        javax.imageio.ImageIO.write(red, "jpg", jpeg);
        send("PUT", url, null, "image/jpeg", jpeg.toByteArray());
    }

    /** The device's launcher, which shows badge counts (ShortcutBadger's default broadcast). */
    private void launcherWithBadges() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ComponentName badges = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        pm.addReceiverIfNotPresent(badges);
        pm.addIntentFilterForReceiver(badges, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    /** The count the launcher was last told, -1 if none. */
    private int badge() {
        int count = -1;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    /** The user presses home: the screen in front pauses. */
    private void home() {
        front.pause();
        front = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A push as the push service delivers it: the RECEIVE broadcast, then the service GcmReceiver starts. */
    private void push(JSONObject from, String text) throws Exception {
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", app.getString(R.string.gcm_default_sender_id))
                .putExtra("data", new JSONObject().put("message", text).put("user_id", id(from)).toString()));
        run(GCMListenerService.class);
    }

    /** Runs the next started service of this class as Android would (others started before are passed over). */
    private <S extends Service> S run(Class<S> cls) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent().getClassName().equals(cls.getName())) {
                    started[0] = i;
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildService(cls, started[0]).create().startCommand(0, 1).get();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits for the chat messages notification. */
    private Notification notification() throws Exception {
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(16122015) != null);
        return shadowOf(nm).getNotification(16122015);
    }

    /** The message from the user as the other user's phone gets it from the server (waits for it). */
    private JSONObject serverMessage(JSONObject reader, String from, String text) throws Exception {
        final JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            JSONArray all = (JSONArray) call("GET", "/messages", reader, null);
            for (int i = 0; i < all.length(); i++) {
                JSONObject m = all.getJSONObject(i);
                if (m.getJSONObject("from_user").getString("_id").equals(from) && m.getString("content").equals(text)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The app's stored copy of a message (read only). */
    private Message stored(String objectId) {
        return SLMDB.getInstance().daoSession().getMessageDao().queryBuilder()
                .where(MessageDao.Properties.ObjectId.eq(objectId)).unique();
    }

    /** Lets the device's clock run on (the main looper's delayed work comes due). */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Object call(String method, String path, JSONObject session, JSONObject body) throws Exception {
        return new JSONTokener(reply(method, path, session == null ? null : session.getString("auth_token"), body)).nextValue();
    }
}
