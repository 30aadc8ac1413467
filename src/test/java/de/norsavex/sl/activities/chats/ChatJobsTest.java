/*
 * Runs the chat screens from start to finish under Robolectric against a local HTTP server,
 * through AppTestBase's helpers (account, reply, send, launch, next, start, tap, enterCode,
 * pollingService). Each test first sets up messages as Bob or Me through the server's REST
 * endpoints, using the accounts made before each test. It then logs in through the UI and uses
 * await to let the main looper and background requests run until a condition holds. Last, it
 * checks the views and the server's own records. MessagePollingState and the dictionary sync are
 * process-wide, so tests wait for a poll or sync to end before server-side changes that must land
 * in one poll, and again after every test. holdServer and release keep the server busy so that app
 * requests stall in between.
 */
package de.norsavex.sl.activities.chats;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.login.LoginActivity;
import de.norsavex.sl.adapter.ChatMessagesAdapter;
import de.norsavex.sl.databases.WordsDB;
import de.norsavex.sl.services.MessagePollingService;
import de.norsavex.sl.services.MessagePollingState;
import de.norsavex.sl.views.AnimatedImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-5 of the chat screens (chat list, open a chat, send a text, switch text / input menu,
 * send an image), by a user logged in through the app, with Bob (and Carl) on the server.
 */
public class ChatJobsTest extends AppTestBase {

    /**
     * Me's full number. Login screens get it typed without the +49 prefix, as "1701234567".
     */
    private static final String ME = "+49 1701234567";
    /**
     * Filled by users() from each account() reply (auth_token and user._id). Tests use them to act
     * as Me or Bob directly on the server, bypassing the app.
     */
    private String meToken, bobToken, meId, bobId;
    /**
     * Controller of the polling service created before each test. endProcess calls onUnbind on it,
     * so each test's service ends before the next one starts.
     */
    private ServiceController<MessagePollingService> polling;

    @Before
    public void users() throws Exception {
        // account() returns a JSON object with auth_token and a user object holding _id; both are
        // read below.
        JSONObject me = account(ME, "Me Myself");
        JSONObject bob = account("+49 1712345678", "Bob Brown");
        meToken = me.getString("auth_token");
        meId = me.getJSONObject("user").getString("_id");
        bobToken = bob.getString("auth_token");
        bobId = bob.getJSONObject("user").getString("_id");
        polling = pollingService();
    }

    /**
     * The app's process ends: its translation sync and message poll keep their state in static
     * fields, so they finish first and the polling service is unbound.
     */
    @After
    public void endProcess() throws Exception {
        // syncDictionary starts a sync or joins a running one. The await then needs that sync
        // ended and no poll loading, so no background work still touches the static state when the
        // next test begins.
        final boolean[] synced = syncDictionary();
        await(() -> synced[0] && !MessagePollingState.getInstance().isLoadingMessages());
        // onUnbind is called straight on the service instance, with an Intent that names the
        // service.
        polling.get().onUnbind(new Intent(app, MessagePollingService.class));
    }

    /** Job 1: last chats newest first, preview, time, badge, presence; hint, spinner, offline, app opens. */
    @Test
    public void chatList() throws Exception {
        // Carl is made only here so that the list holds two chats. Me writes to Carl first, then
        // Bob writes a text and an image to Me. Bob's chat is therefore newest, its preview reads
        // "Image", and two of its messages are unread.
        JSONObject carl = account("+49 1723456789", "Carl Cole");
        send(meToken, carl.getJSONObject("user").getString("_id"), "hello", false);
        send(bobToken, meId, "hello", false);
        sendImage(bobToken, meId);

        launch();
        // Logs in by typing the number without its country code on the LoginActivity that launch
        // opened.
        enterCode(next(LoginActivity.class), "1701234567");
        final Intent[] started = new Intent[1];
        // The next activity is only captured here, not started, so the server can be held before
        // ChatsActivity makes its first request.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Holding the server before start stalls the chat list's first load, which keeps the
        // spinner and the empty hint visible together.
        Socket slowNetwork = holdServer();
        ChatsActivity chats = start(started[0]);
        final TextView hint = chats.findViewById(R.id.activity_chats_no_last_chats_hint);
        final View spinner = chats.findViewById(R.id.activity_chats_progress);
        await(() -> spinner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // Lets the held request through, so the app's queued requests can now complete.
        release(slowNetwork);

        final RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        // Two rows, for Bob and Carl, plus a hidden spinner means the first load has ended.
        await(() -> list.getChildCount() == 2 && spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, hint.getVisibility());
        View bobRow = row(list, 0), carlRow = row(list, 1);
        assertEquals("Bob Brown", text(bobRow, R.id.chatitem_name));
        assertEquals("Image", text(bobRow, R.id.chatitem_message_preview));
        // The time is a leading space followed by HH:mm, for example " 14:05".
        assertTrue(text(bobRow, R.id.chatitem_message_when).matches(" \\d\\d:\\d\\d"));
        // The badge counts Bob's two unread messages, the text and the image. Row 0 is looked up
        // again on each check.
        await(() -> "2".equals(text(row(list, 0), R.id.chatitem_badge)));
        // Bob has the chat with me open
        http("PUT", "/users/me/onlineState", bobToken, new JSONObject().put("online_state",
                new JSONObject().put("online", true).put("chat_id", meId)));
        // Once Bob's online state names Me's id as its chat_id, row 0's circle must be visible and
        // built from the green drawable resource.
        final ImageView bobCircle = row(list, 0).findViewById(R.id.chatitem_image_circle);
        await(() -> bobCircle.getVisibility() == View.VISIBLE
                && shadowOf(bobCircle.getDrawable()).getCreatedFromResId() == R.drawable.sl_chat_circle_green);
        // Me wrote last in Carl's chat, so its preview has the "Me: " prefix and the row shows no
        // badge or presence circle.
        assertEquals("Carl Cole", text(carlRow, R.id.chatitem_name));
        assertEquals("Me: hello", text(carlRow, R.id.chatitem_message_preview));
        assertEquals(View.GONE, carlRow.findViewById(R.id.chatitem_badge_layout).getVisibility());
        assertEquals(View.GONE, carlRow.findViewById(R.id.chatitem_image_circle).getVisibility());

        // the network goes away
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager now reports mobile as disconnected. The
        // CONNECTIVITY_ACTION broadcast below lets the app's receivers see the change.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final View offline = chats.findViewById(R.id.actionbar_offline_progressbar);
        await(() -> offline.getVisibility() == View.VISIBLE);
        // While offline, the action bar image is dimmed to alpha 0.4.
        assertEquals(0.4f, chats.findViewById(R.id.actionbar_image).getAlpha(), 0.001);

        // the app counted one opening: this call makes the second
        assertEquals(2, http("PUT", "/users/me/appopens", meToken, null).getInt("app_opens"));
    }

    /** Job 2: 50 messages at a time with "load more"; shown incoming ones are marked read on the server. */
    @Test
    public void openChatLoadsFiftyAtATime() throws Exception {
        // Bob sends m0 through m119, oldest first, and ids[i] keeps the server id of message "m" +
        // i.
        String[] ids = new String[120];
        for (int i = 0; i < ids.length; i++) ids[i] = send(bobToken, meId, "m" + i, false).getString("_id");
        ChatMessagesActivity chat = openChatWithBob();
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // 51 items: the newest 50 messages plus one load-more row.
        await(() -> list.getAdapter().getItemCount() == 51);
        // Item 0 is m119, so the list runs newest first.
        assertEquals("m119", ((ChatMessagesAdapter) list.getAdapter()).getItem(0).getContent());
        // The shown messages are m70 to m119 (120 - 50 = 70). Asking as Bob, ids[70] becomes read,
        // while ids[69], which is not shown, stays unread.
        await(() -> readOnServer(ids[70]));
        assertFalse(readOnServer(ids[69]));

        // Position 50 is the load-more row, and a click on its text view loads the next batch.
        list.scrollToPosition(50);
        await(() -> list.findViewHolderForAdapterPosition(50) != null);
        list.findViewHolderForAdapterPosition(50).itemView.findViewById(R.id.chatmessage_message_text).performClick();
        await(() -> list.getAdapter().getItemCount() >= 101);
        // 100 shown, and the button for the other 20
        assertEquals(101, list.getAdapter().getItemCount());
        // Item 99 is m20, because 119 - 99 = 20.
        assertEquals("m20", ((ChatMessagesAdapter) list.getAdapter()).getItem(99).getContent());
    }

    /** Job 2: a chat without messages shows the hint with the partner's name. */
    @Test
    public void emptyChatShowsHintWithName() throws Exception {
        // Bob's message is marked read as Me before Me logs in, so the app first sees it already
        // read.
        markRead(send(bobToken, meId, "hello", false), meToken);
        ChatMessagesActivity chat = openChatWithBob();
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // shown as read, as the server has it
        await(() -> list.findViewHolderForAdapterPosition(0) != null && shadowOf(((ImageView) row(list, 0)
                .findViewById(R.id.chatmessage_timeline_circle)).getDrawable()).getCreatedFromResId() == R.drawable.sl_chatitem_circle_grey);
        // The long click opens the row's menu. Deleting the only message leaves the chat empty.
        row(list, 0).performLongClick();
        clickItem(2); // delete
        final TextView hint = chat.findViewById(R.id.activity_chatmessages_no_messages_hint);
        await(() -> hint.getVisibility() == View.VISIBLE);
        // The hint names the partner by Bob's username.
        assertEquals("No messages with Bob Brown yet. Say hello!", hint.getText().toString());

        // a chat whose partner is not known here opens with the error, and no list
        start(new Intent(app, ChatMessagesActivity.class).putExtra(ChatMessagesActivity.EXTRA_CHAT_ID, "nobody"));
        assertEquals(app.getString(R.string.login_errorstring_general_error),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Job 3: the text goes out translated; an unknown word is reported; the server's copy replaces the row. */
    @Test
    public void sendText() throws Exception {
        // Sent with crypt true, so after the dictionary sync the app shows it in its translated
        // form.
        send(bobToken, meId, "hello", true);
        ChatMessagesActivity chat = openChatWithBob();
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // the dictionary is synced
        await(() -> list.findViewHolderForAdapterPosition(0) != null && "bravo".equals(rowText(list, 0)));
        ((EditText) chat.findViewById(R.id.activity_chatmessages_message_input_et)).setText("Hello world banana");
        // tap runs the send button's click handler.
        tap(chat.findViewById(R.id.activity_chatmessages_message_input_send_button));

        final ChatMessagesAdapter adapter = (ChatMessagesAdapter) list.getAdapter();
        // A sent row holds an id starting with "Local_Id:" until the server's reply replaces it.
        // Two items and a non-local id at the top mean the round trip has ended.
        await(() -> list.getAdapter().getItemCount() == 2 && !adapter.getItem(0).get_id().startsWith("Local_Id:"));
        // "banana" has no translation yet (it may get one with the next dictionary sync)
        assertTrue(rowText(list, 0).startsWith("Bravo xenta "));
        // The server keeps the untranslated text and the crypt flag, and the row's id must equal
        // the id the server stored.
        JSONObject sent = lastMessageOnServer();
        assertEquals(adapter.getItem(0).get_id(), sent.getString("_id"));
        assertEquals("Hello world banana", sent.getString("content"));
        assertTrue(sent.getBoolean("crypt"));
        // The input box is emptied once the message has gone.
        assertEquals("", ((EditText) chat.findViewById(R.id.activity_chatmessages_message_input_et)).getText().toString());
        // The unknown word has been reported: the "en" translation list now holds an entry whose
        // original is "banana".
        JSONArray words = http("GET", "/translations/en?last_index=0&limit=100", meToken, null).getJSONArray("data");
        assertTrue(words.toString().contains("\"original\":\"banana\""));
    }

    /** Job 3: a failed send gets state 4, the error mark and the notification; "Send again" sends it. */
    @Test
    public void failedSendIsResent() throws Exception {
        // Bob writes first so that the chat appears in Me's list.
        send(bobToken, meId, "hi", false);
        ChatMessagesActivity chat = openChatWithBob();
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        final ChatMessagesAdapter adapter = (ChatMessagesAdapter) list.getAdapter();
        // With the server held, the send below cannot complete, and the row ends up in sent_state
        // 4.
        Socket deadNetwork = holdServer();
        ((EditText) chat.findViewById(R.id.activity_chatmessages_message_input_et)).setText("hello");
        tap(chat.findViewById(R.id.activity_chatmessages_message_input_send_button));
        await(() -> adapter.getItemCount() == 2 && adapter.getItem(0).getSent_state() == 4);
        // The server is let go only after the failed state is shown, so that the send does not
        // succeed late.
        release(deadNetwork);
        await(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message_send_error).getVisibility() == View.VISIBLE);
        // Exactly one notification is active, and it carries the failure text.
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals("A message could not be sent.", shadowOf(notifications().getActiveNotifications()[0].getNotification())
                .getContentText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // A failed row's menu has five entries, and index 4 sends the message again.
        assertEquals(5, listOf(latestDialog()).getAdapter().getCount());
        clickItem(4); // send again
        await(() -> adapter.getItemCount() == 2 && !adapter.getItem(0).get_id().startsWith("Local_Id:"));
        // A successful resend removes the failure notification.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(adapter.getItem(0).get_id(), lastMessageOnServer().getString("_id"));
    }

    /** Job 4: a tap switches a row between SL text and original; the input icon's menu. */
    @Test
    public void switchTextAndInputMenu() throws Exception {
        // logIn, from AppTestBase, returns the chat list after the code is entered.
        ChatsActivity chats = logIn("1701234567");
        // Bob writes once the dictionary is synced and no poll is under way: the next poll stores his
        // message translated, and read (see markRead)
        final boolean[] synced = syncDictionary();
        await(() -> synced[0] && !MessagePollingState.getInstance().isLoadingMessages());
        // Bob's text goes out with crypt true and is marked read as Me.
        markRead(send(bobToken, meId, "hello world", true), meToken);
        ChatMessagesActivity chat = openChat(chats);
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // The row first shows the translated form, and each click below switches it between that
        // form and the original.
        await(() -> list.findViewHolderForAdapterPosition(0) != null && "bravo xenta".equals(rowText(list, 0)));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> "hello world".equals(rowText(list, 0)));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> "bravo xenta".equals(rowText(list, 0)));

        EditText input = chat.findViewById(R.id.activity_chatmessages_message_input_et);
        ImageView icon = chat.findViewById(R.id.activity_chatmessages_message_input_icon);
        input.setText("I love you");
        tap(icon);
        // With text typed, the input icon's menu has four entries. In sendAndSaveImages, where the
        // input is empty, the same icon gives two.
        assertEquals(4, listOf(latestDialog()).getAdapter().getCount());
        clickItem(2); // copy
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts two clip items on the clipboard: the translated text first, the original
        // second.
        assertEquals("O sulo pem", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("I love you", clipboard.getPrimaryClip().getItemAt(1).getText().toString());

        tap(icon);
        clickItem(3); // share
        // Share starts a chooser that wraps a text intent, and that intent's text is the
        // translated form.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("O sulo pem", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tap(icon);
        // Entry 0 shows the current long-text state. Clicking it turns long text off and swaps the
        // icon to lautsprecher_inactive.
        assertEquals("Long text: on (tap to switch off)", listOf(latestDialog()).getAdapter().getItem(0));
        clickItem(0); // long text off
        assertEquals(R.drawable.lautsprecher_inactive, shadowOf(icon.getDrawable()).getCreatedFromResId());
        tap(chat.findViewById(R.id.activity_chatmessages_message_input_send_button));
        final ChatMessagesAdapter adapter = (ChatMessagesAdapter) list.getAdapter();
        await(() -> adapter.getItemCount() == 2 && !adapter.getItem(0).get_id().startsWith("Local_Id:"));
        assertEquals("I love you", rowText(list, 0));
        // With long text off, the row shows the plain text and the server stores crypt false.
        assertFalse(lastMessageOnServer().getBoolean("crypt"));
    }

    /** Job 5: an image from the crop goes up, shows scrambled, a tap unscrambles; incoming ones are saved. */
    @Test
    public void sendAndSaveImages() throws Exception {
        // Bob writes first so that the chat appears in Me's list.
        send(bobToken, meId, "hi", false);
        ChatMessagesActivity chat = openChatWithBob();
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        final ChatMessagesAdapter adapter = (ChatMessagesAdapter) list.getAdapter();
        tap(chat.findViewById(R.id.activity_chatmessages_message_input_icon));
        // With the input empty, the icon's menu has two entries, and index 1 starts the crop
        // screen.
        assertEquals(2, listOf(latestDialog()).getAdapter().getCount());
        clickItem(1); // send image
        Intent cropIntent = shadowOf(app).getNextStartedActivity();
        // the crop screen is translucent: the chat beneath pauses, gets the result and resumes
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(chat);
        // The crop activity is built from the captured intent and set up. On start it opens a
        // picker, whose intent is read next from the app shadow.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // the gallery hands over a picture
        File picture = new File(app.getCacheDir(), "picked.jpg");
        // jpeg() yields a 90x60 picture, stored where the picker result below can point to it.
        Files.write(picture.toPath(), jpeg());
        // The crop screen gets the picker's result as OK with the file URI. It then finishes, and
        // its result code and intent are handed to the chat against the crop intent.
        shadowOf(crop).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        assertTrue(crop.isFinishing());
        shadowOf(chat).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        android.callActivityOnResume(chat);

        // The image upload has completed once the top row loses its local id.
        await(() -> adapter.getItemCount() == 2 && !adapter.getItem(0).get_id().startsWith("Local_Id:"));
        JSONObject sent = lastMessageOnServer();
        // Type 1 is an image message: sendImage posts type "1", while send posts "0".
        assertEquals(1, sent.getInt("type"));
        assertEquals(adapter.getItem(0).get_id(), sent.getString("_id"));
        // the picture is shown scrambled; a tap puts it together
        await(() -> picture(list, 0) != null && picture(list, 0).getMessage() != null);
        AnimatedImageView mine = picture(list, 0);
        // Scrambled means getEncrypted is true, and the click on the row clears it at once.
        assertTrue(mine.getMessage().getEncrypted());
        row(list, 0).performClick();
        assertFalse(mine.getMessage().getEncrypted());

        // Bob's picture comes with the next poll, read (see markRead), and is saved on the first tap;
        // no poll is under way, and none starts, while it is sent and marked
        await(() -> !MessagePollingState.getInstance().isLoadingMessages());
        // Bob's image is uploaded, then marked read as Me.
        markRead(sendImage(bobToken, meId), meToken);
        // Three items with a top row that is not Me's mean Bob's image has arrived and been bound.
        await(() -> adapter.getItemCount() == 3 && picture(list, 0) != null && picture(list, 0).getMessage() != null
                && !picture(list, 0).getMessage().fromMe(app));
        String bobsId = adapter.getItem(0).get_id();
        row(list, 0).performClick();
        // Grants the storage permission that the click requested, which lets the save go ahead.
        answer(chat, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        // The picture is saved as Pictures/SL/<message id>.jpg, and the wait ends once the file
        // has content.
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SL/" + bobsId + ".jpg");
        await(() -> saved.length() > 0);
    }

    // ---- host helpers

    /** Logs in and opens the chat with Bob, who has written before. */
    private ChatMessagesActivity openChatWithBob() throws Exception {
        // logIn types the number without its country code and returns the chat list.
        return openChat(logIn("1701234567"));
    }

    /** Opens the chat with Bob from the chat list, once his messages are stored. */
    private ChatMessagesActivity openChat(ChatsActivity chats) throws Exception {
        final RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        // the poll has stored all that Bob wrote
        await(() -> list.getChildCount() > 0 && !MessagePollingState.getInstance().isLoadingMessages());
        // Row 0 is the newest chat, which is Bob's in every test that calls this.
        row(list, 0).performClick();
        ChatMessagesActivity chat = next(ChatMessagesActivity.class);
        final RecyclerView messages = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // Returns only once the chat's messages are in the adapter.
        await(() -> messages.getAdapter().getItemCount() > 0);
        return chat;
    }

    /** Lets the device's clock run with the wall clock (frames, delayed posts, polling) until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Fails after 20 seconds of wall time. The condition is checked before the first pause.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // The real-time sleep lets background threads, such as HTTP calls, progress. The
            // looper then advances 20 ms of device time so that posted UI work runs.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Joins the dictionary sync that runs, or starts one; the flag is set once it has ended. */
    private boolean[] syncDictionary() {
        // The one-slot array lets the anonymous listener set the flag. Both outcomes set it, so
        // waits on a failed sync do not hang.
        final boolean[] synced = {false};
        WordsDB.syncDatabase(new WordsDB.OnFinishListener() {
            @Override
            public void onFinish() {
                synced[0] = true;
            }

            @Override
            public void onError(String error) {
                synced[0] = true;
            }
        });
        return synced;
    }

    private View row(RecyclerView list, int position) {
        // Throws a NullPointerException if the position is not laid out, so callers first await a
        // non-null view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowText(RecyclerView list, int position) {
        return text(row(list, position), R.id.chatmessage_message_text);
    }

    private AnimatedImageView picture(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Returns null while the position is not bound, which lets await conditions check it
        // safely.
        return row == null ? null : (AnimatedImageView) row.itemView.findViewById(R.id.chatimage_view);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Dialog latestDialog() {
        // Robolectric's most recently shown dialog, which is the menu just opened in these tests.
        return ShadowDialog.getLatestDialog();
    }

    private ListView listOf(Dialog dialog) {
        // The menus opened in these tests are support-library AlertDialogs with a list.
        return ((AlertDialog) dialog).getListView();
    }

    private void clickItem(int position) {
        ListView items = listOf(latestDialog());
        // The row view is built from the adapter so that the click carries a view. Idling the main
        // looper then runs the click's effects before returning.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private android.app.NotificationManager notifications() {
        return (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The host's network gets stuck: the stand-in serves one request at a time, and this one
     * keeps it waiting for its body until release.
     */
    private Socket holdServer() throws Exception {
        // A raw socket to the server's port, taken from the base URL.
        Socket socket = new Socket("127.0.0.1", new URL(server).getPort());
        // The headers promise a one-byte body that is not sent, so the server keeps waiting on
        // this request.
        socket.getOutputStream().write(("POST /hold HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: text/plain\r\n"
                + "Content-Length: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().flush();
        // The 300 ms gives the server time to accept the request and block before the test goes
        // on.
        Thread.sleep(300);
        return socket;
    }

    private void release(Socket socket) throws Exception {
        // Sends the promised byte so the held request can complete.
        socket.getOutputStream().write('x');
        socket.getOutputStream().flush();
        // Reads one byte of the reply, which shows the server has handled the request, then closes
        // the socket.
        socket.getInputStream().read();
        socket.close();
    }

    private boolean readOnServer(String id) throws Exception {
        // Asked as Bob. The reply maps each message id to its read state.
        return http("POST", "/messages/readstates", bobToken, new JSONObject().put("messages", new JSONArray().put(id)))
                .getBoolean(id);
    }

    private JSONObject lastMessageOnServer() throws Exception {
        // All messages of the Me–Bob chat since the epoch, as Me sees them. The last array element
        // is taken as the latest.
        JSONArray all = httpArray("/users/" + bobId + "/messages?sent_after=1970-01-01T00:00:00.000Z", meToken);
        return all.getJSONObject(all.length() - 1);
    }

    private JSONObject send(String token, String to, String text, boolean crypt) throws Exception {
        // Type "0" is a text message, and crypt decides whether the app shows it translated.
        return http("POST", "/messages", token, new JSONObject().put("to_user", to).put("content_body", text)
                .put("language", "en").put("crypt", crypt).put("type", "0"));
    }

    private byte[] jpeg() throws Exception {
        BufferedImage image = new BufferedImage(90, 60, BufferedImage.TYPE_INT_RGB);
        // Builds a gradient. x * 0x020000 puts 2x in the red byte, and y * 0x0400 puts 4y in the
        // green byte. At x = 89 and y = 59 that gives red 178 and green 236, so both stay within a
        // byte.
        for (int x = 0; x < 90; x++) for (int y = 0; y < 60; y++) image.setRGB(x, y, x * 0x020000 + y * 0x0400);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private JSONObject sendImage(String token, String to) throws Exception {
        String boundary = "standinboundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Form fields for an image message: type "1", sent with crypt true.
        String[][] fields = {{"to_user", to}, {"type", "1"}, {"language", "en"}, {"crypt", "true"}};
        for (String[] f : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(jpeg());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Posts the multipart body to the full media URL through AppTestBase's send, then parses
        // the reply as an object.
        return new JSONObject(send("POST", server + "/mediamessages", token, "multipart/form-data; boundary=" + boundary,
                body.toByteArray()));
    }

    private JSONArray httpArray(String path, String token) throws Exception {
        // Parses a GET reply that is a JSON array rather than an object.
        return new JSONArray(reply("GET", path, token, null));
    }

    private JSONObject http(String method, String path, String token, JSONObject body) throws Exception {
        return new JSONObject(reply(method, path, token, body));
    }
}
