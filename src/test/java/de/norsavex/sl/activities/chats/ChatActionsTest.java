/*
 * Robolectric tests drive the app's chat list and chat screens against a server reached through
 * the http and reply helpers, checking long-press message menus, partner presence and typing,
 * deleting chats, locking chats with a password, and the one-time tutorials. Before each test two
 * accounts and a polling service are created; after it the service is unbound and every screen
 * this class started is torn down. The start override records each started activity's controller
 * in a shared map, which is what lets tests drive lifecycle steps and lets closeApp find every
 * screen. Waiting goes through await, which advances the main looper in step with the wall clock,
 * while row and click first let 300 ms of device time pass so layout after a data change has
 * settled.
 */
package de.norsavex.sl.activities.chats;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.ContactsActivity;
import de.norsavex.sl.adapter.ChatMessagesAdapter;
import de.norsavex.sl.adapter.ChatsAdapter;
import de.norsavex.sl.services.MessagePollingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-10 of the chat screens: long-press actions, presence and typing, deleting chats, locked chats, tutorials. */
public class ChatActionsTest extends AppTestBase {

    /**
     * Phone numbers for the accounts; logIn is called with the ME number's digits after the
     * country code.
     */
    private static final String ME = "+49 1701234567";
    private static final String BOB = "+49 1712345678";
    private static final String CARL = "+49 1723456789";
    /**
     * Used for last_typing in bobOnline. The UTC zone is required because an Instant has no date
     * or time fields of its own, and formatting one without a zone throws.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /**
     * Filled by users() before every test: tokens authorise http calls as that user, ids address
     * messages and presence paths.
     */
    private String meId, meToken, bobToken, bobId;
    private ServiceController<MessagePollingService> polling;
    /**
     * Keyed by activity instance so a test can look up the controller of a screen it holds, as
     * longPressCopyPlayDelete does to restart the chat.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void users() throws Exception {
        // account returns JSON with the auth_token and the user object, whose _id is the user's id
        // on the server.
        JSONObject me = account(ME, "Me Myself");
        meToken = me.getString("auth_token");
        meId = me.getJSONObject("user").getString("_id");
        JSONObject bob = account(BOB, "Bob Brown");
        bobToken = bob.getString("auth_token");
        bobId = bob.getJSONObject("user").getString("_id");
        // Kept so closeApp can unbind it after the test.
        polling = pollingService();
    }

    @After
    public void closeApp() {
        // The polling service is unbound before the screens are torn down.
        polling.get().onUnbind(new Intent(app, MessagePollingService.class));
        // the screens end with the app, and no longer listen
        for (ActivityController<?> screen : controllers.values()) {
            // Any screen whose controller throws on these lifecycle steps is skipped, so the
            // remaining screens are still torn down.
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException ended) {
            }
        }
    }

    // ---- job 6: long-press actions

    @Test
    public void longPressCopyPlayDelete() throws Exception {
        markRead(send(bobToken, meId, "Hallo du"), meToken);
        ChatMessagesActivity chat = openChatWithBob(logIn("1701234567"));
        // The order fixes the indexes used by pick below: copy 0, send to 1, delete 2, play 3.
        assertEquals(Arrays.asList(app.getString(R.string.copy), app.getString(R.string.send_to), app.getString(R.string.delete),
                app.getString(R.string.play)), longPress(chat, 0));
        pick(0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hallo du", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress(chat, 0);
        pick(3);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Hallo du", shadowOf(tts).getLastSpokenText());
        // German is expected because send() posts every message with language "de".
        assertEquals(new Locale("de"), shadowOf(tts).getCurrentLanguage());
        // the user leaves the app and comes back: reading aloud still works
        shadowOf(tts).clearLastSpokenText();
        // The stored controller runs the screen through pause, stop, restart and resume, as when
        // the user leaves and returns.
        controllers.get(chat).pause().stop().restart().resume();
        longPress(chat, 0);
        pick(3);
        // The last instance is fetched again, so the check holds whether the screen keeps its
        // engine or makes a new one on restart.
        assertEquals("Hallo du", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        longPress(chat, 0);
        pick(2);
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        await(() -> list.getAdapter().getItemCount() == 0);
        // The row goes first from the list and then from my messages on the server; Bob's copy is
        // checked next.
        await(() -> http("GET", "/messages", meToken, null, JSONArray.class).length() == 0);
        // only hidden for me: Bob still has it
        assertEquals(1, http("GET", "/messages", bobToken, null, JSONArray.class).length());
    }

    @Test
    public void longPressSendToContact() throws Exception {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Carl");
        ContentValues phone = new ContentValues();
        // The phone row is tied to the contact by the id parsed from the URI the contact insert
        // returns.
        phone.put(Phone.CONTACT_ID, ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact)));
        // Spaced differently from CARL; the list is then searched for the account name "Carl
        // Cole", not the contact name "Carl".
        phone.put(Phone.NUMBER, "+49 172 3456789");
        phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
        app.getContentResolver().insert(Phone.CONTENT_URI, phone);
        String carlToken = account(CARL, "Carl Cole").getString("auth_token");
        markRead(send(bobToken, meId, "Hallo du"), meToken);

        ChatMessagesActivity chat = openChatWithBob(logIn("1701234567"));
        longPress(chat, 0);
        pick(1);
        // The result request is captured so the contacts screen's result can be handed back to the
        // chat later.
        Intent pickContact = shadowOf(chat).peekNextStartedActivityForResult().intent;
        ContactsActivity contacts = next(ContactsActivity.class);
        // The contacts screen's READ_CONTACTS request is answered as granted.
        answer(contacts, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        final RecyclerView people = contacts.findViewById(R.id.activity_contacts_contacts_list);
        await(() -> rowNamed(people, "Carl Cole") != null);
        click(rowNamed(people, "Carl Cole"));

        // the chat with Carl opens and sends the message; the chat with Bob closes
        next(ChatMessagesActivity.class);
        await(() -> http("GET", "/messages", carlToken, null, JSONArray.class).length() == 1);
        JSONObject sent = http("GET", "/messages", carlToken, null, JSONArray.class).getJSONObject(0);
        assertEquals("Hallo du", sent.getString("content"));
        assertEquals(meId, sent.getJSONObject("from_user").getString("_id"));
        assertTrue(contacts.isFinishing());
        // Robolectric does not route results between screens by itself, so the contacts screen's
        // result code is delivered to the chat, with no data.
        shadowOf(chat).receiveResult(pickContact, shadowOf(contacts).getResultCode(), null);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void longPressSentImageShowsIt() throws Exception {
        send(bobToken, meId, "Hallo du");
        ChatMessagesActivity chat = openChatWithBob(logIn("1701234567"));
        click(chat.findViewById(R.id.activity_chatmessages_message_input_icon));
        // Item 1 of the input icon's menu starts the crop screen, which is built through start so
        // it lands in controllers.
        pick(1);
        Intent cropIntent = shadowOf(app).getNextStartedActivity();
        CropImageActivity crop = start(cropIntent);
        // the gallery hands over a picture
        File picture = new File(app.getCacheDir(), "picked.jpg");
        // A new TYPE_INT_RGB image has all pixels zero, so a 60 by 60 black JPEG is written to the
        // cache dir.
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", picture);
        // The picture goes back as the result of the intent the crop screen itself started, as a
        // gallery would return it.
        shadowOf(crop).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The crop screen's result code and intent are forwarded to the chat that asked for the
        // crop.
        shadowOf(chat).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        final ChatMessagesAdapter adapter = (ChatMessagesAdapter) list.getAdapter();
        // Two items: Bob's text and my picture; the wait ends once item 0's id no longer carries
        // the Local_Id: prefix.
        await(() -> adapter.getItemCount() == 2 && !adapter.getItem(0).get_id().startsWith("Local_Id:"));

        // pressed while its full image still loads
        row(list, 0).performLongClick();
        // The first drawee in the dialog opened by the long press is the one showing the picture.
        SimpleDraweeView shown = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SimpleDraweeView.class).get(0);
        // Its controller must point at the full image address server/media/<message id>.
        assertTrue(shown.getController().toString().contains("uri=" + server + "/media/" + adapter.getItem(0).get_id()));
    }

    // ---- job 7: partner presence and typing

    @Test
    public void partnerPresenceAndTyping() throws Exception {
        send(bobToken, meId, "Hallo du");
        ChatMessagesActivity chat = openChatWithBob(logIn("1701234567"));
        final ImageView circle = chat.findViewById(R.id.actionbar_image_circle);
        final TextView typing = chat.findViewById(R.id.actionbar_text_right_bottom);

        // Bob has this chat open and types (his app reports it every 3 s)
        await(() -> {
            bobOnline(true, meId, true);
            // Green plus a visible typing line means Bob is online in this chat and typing.
            return resId(circle) == R.drawable.sl_chat_circle_green && typing.getVisibility() == View.VISIBLE;
        });
        // Bob stops typing and goes to another chat
        await(() -> {
            bobOnline(true, "someone-else", false);
            // Orange with the typing line gone means Bob is online but in another chat.
            return resId(circle) == R.drawable.sl_chat_circle_orange && typing.getVisibility() == View.GONE;
        });
        bobOnline(false, null, false);
        // Offline leaves a transparent drawable; resId gives the resource a drawable was made
        // from, or 0 if there is none.
        await(() -> resId(circle) == android.R.color.transparent);

        // my own state as Bob sees it: online in the chat with him, typing once I type
        JSONObject mine = http("GET", "/users/" + meId + "/onlineState", bobToken, null, JSONObject.class);
        assertTrue(mine.getBoolean("online"));
        // The chat id in my state is Bob's user id, the partner of the open chat.
        assertEquals(bobId, mine.getString("chat_id"));
        ((EditText) chat.findViewById(R.id.activity_chatmessages_message_input_et)).setText("Ha");
        // Typing two letters must make typing_info show up in my state as Bob reads it.
        await(() -> http("GET", "/users/" + meId + "/onlineState", bobToken, null, JSONObject.class).has("typing_info"));
    }

    // ---- job 8: select chats by long press and delete them

    @Test
    public void selectChatsAndDeleteThem() throws Exception {
        String carlToken = account(CARL, "Carl Cole").getString("auth_token");
        send(bobToken, meId, "Hallo du");
        send(carlToken, meId, "Servus");
        ChatsActivity chats = logIn("1701234567");
        final RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        // Both Bob and Carl each sent one message, so two chat rows are expected.
        awaitRows(list, 2);
        ChatsAdapter adapter = (ChatsAdapter) list.getAdapter();

        // one chat selected; the user says no: nothing is deleted
        row(list, 0).performLongClick();
        // The action mode's title is the count of selected chats.
        assertEquals("1", adapter.mActionMode.getTitle());
        adapter.mActionMode.getMenu().performIdentifierAction(R.id.remove, 0);
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.activity_chat_actionbar_string_delete_chat), shadowOf(confirm).getMessage());
        // Declining leaves both chats in the list.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, list.getAdapter().getItemCount());

        // both selected and deleted
        row(list, 0).performLongClick();
        // While the action mode is on, a plain click adds a row to the selection, so the title
        // becomes 2.
        row(list, 1).performClick();
        assertEquals("2", adapter.mActionMode.getTitle());
        adapter.mActionMode.getMenu().performIdentifierAction(R.id.remove, 0);
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The message for several chats is formatted with the count, here 2.
        assertEquals(app.getString(R.string.activity_chat_actionbar_string_delete_more_chats, 2), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final View hint = chats.findViewById(R.id.activity_chats_no_last_chats_hint);
        // The empty hint shows only once the list has no rows left.
        await(() -> hint.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 0);
        await(() -> http("GET", "/messages", meToken, null, JSONArray.class).length() == 0);
        // As with single messages, deleting hides the chats for me only.
        assertEquals(1, http("GET", "/messages", bobToken, null, JSONArray.class).length());
    }

    @Test
    public void redrawnRowsAskPresenceOncePerInterval() throws Exception {
        send(bobToken, meId, "Hallo du");
        ChatsActivity chats = logIn("1701234567");
        RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        awaitRows(list, 1);
        // Baseline: how often Bob's presence is asked for in 9 s of device time with no redraws.
        int before = presenceRequestsWithin(9000);
        // selecting and deselecting redraws the row each time
        for (int i = 0; i < 3; i++) {
            // Each round selects and then deselects the row, six redraws in all.
            row(list, 0).performLongClick();
            row(list, 0).performClick();
        }
        // the redraws' first requests go out before the count starts
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        int after = presenceRequestsWithin(9000);
        // One extra request over the baseline is allowed; with a baseline of 3, a count of 4
        // passes and 5 fails.
        assertTrue("asked " + before + " times before, " + after + " after", after <= before + 1);
    }

    // ---- job 9: lock a chat with the chat password

    @Test
    public void lockOpenAndUnlockChat() throws Exception {
        send(bobToken, meId, "Hallo du");
        ChatsActivity chats = logIn("1701234567");
        RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        awaitRows(list, 1);

        // the first lock asks for a new password (twice) and the recovery timespan
        row(list, 0).performLongClick();
        ((ChatsAdapter) list.getAdapter()).mActionMode.getMenu().performIdentifierAction(R.id.secure, 0);
        Dialog newPassword = ShadowDialog.getLatestDialog();
        // The first lock asks for a new password, entered twice.
        assertEquals(app.getString(R.string.dialog_enter_password_string_enter_new_password), text(newPassword, R.id.dialog_password_title));
        type(newPassword, R.id.dialog_password_et, "geheim");
        type(newPassword, R.id.dialog_password_et_repeat, "geheim");
        click(newPassword.findViewById(R.id.dialog_password_button_ok));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The confirmation is second to last because the recovery timespan dialog opened right
        // after it.
        assertEquals(app.getString(R.string.dialog_enter_password_string_chat_is_now_secured), text(shown.get(shown.size() - 2), R.id.dialog_password_message));
        Dialog recovery = ShadowDialog.getLatestDialog();
        // The 5-minute timespan chosen here is what the alarm check below relies on.
        click(recovery.findViewById(R.id.dialog_password_button_timespan_5min));

        // opening it asks for the password; a wrong one offers forgot (recovery in 5 min) and retry
        row(list, 0).performClick();
        enterPassword("falsch");
        Dialog wrong = ShadowDialog.getLatestDialog();
        // A wrong password gets a dialog titled as wrong, offering forgot and try again.
        assertEquals(app.getString(R.string.dialog_enter_password_string_wrong_password), text(wrong, R.id.dialog_password_title));
        click(wrong.findViewById(R.id.dialog_password_button_forgot_password));
        assertEquals(app.getString(R.string.toast_password_recovery_password_shown_soon), ShadowToast.getTextOfLatestToast());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long inFiveMinutes = System.currentTimeMillis() + 5 * 60 * 1000;
        // The next alarm must lie within one minute of now plus 300000 ms.
        assertTrue(Math.abs(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - inFiveMinutes) < 60 * 1000);
        row(list, 0).performClick();
        enterPassword("falsch");
        // Try again leads to a fresh prompt, where the right password opens the chat.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_button_try_again));
        enterPassword("geheim");
        ChatMessagesActivity chat = next(ChatMessagesActivity.class);

        // unlocking takes the password; then the chat opens without one
        click(chat.findViewById(R.id.actionbar_back));
        chats = next(ChatsActivity.class);
        // The list is looked up again because the earlier views belong to the previous list
        // screen.
        list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        awaitRows(list, 1);
        row(list, 0).performLongClick();
        ((ChatsAdapter) list.getAdapter()).mActionMode.getMenu().performIdentifierAction(R.id.secure, 0);
        // Securing a locked chat asks for its current password and unlocks it.
        enterPassword("geheim");
        assertEquals(app.getString(R.string.dialog_enter_password_string_chat_is_now_not_secured),
                text(ShadowDialog.getLatestDialog(), R.id.dialog_password_message));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_password_button_ok));
        row(list, 0).performClick();
        // After unlocking, a tap opens the chat with no password prompt.
        next(ChatMessagesActivity.class);
    }

    // ---- job 10: the one-time tutorials

    @Test
    public void tutorialsShowOnce() throws Exception {
        send(bobToken, meId, "Hallo du");
        ChatsActivity chats = logIn("1701234567");
        // contacts, then settings
        assertShowcase(chats, chats.findViewById(R.id.actionbar_contacts));
        assertShowcase(chats, chats.findViewById(R.id.actionbar_settings));
        assertEquals(0, showcases(chats).size());

        ChatMessagesActivity chat = openChatWithBob(chats);
        // the chat partner, then the send button
        assertShowcase(chat, null);
        assertShowcase(chat, chat.findViewById(R.id.activity_chatmessages_message_input_send_button));

        // not again
        click(chat.findViewById(R.id.actionbar_back));
        chats = next(ChatsActivity.class);
        // Neither screen shows a tutorial on the second visit.
        assertEquals(0, showcases(chats).size());
        chat = openChatWithBob(chats);
        assertEquals(0, showcases(chat).size());
    }

    // ---- host helpers

    @Override
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        // The class to build is taken from the intent's component, so the caller's type parameter
        // must match it.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private ChatMessagesActivity openChatWithBob(ChatsActivity chats) throws Exception {
        final RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        // Rows arrive after the screen starts, so the wait precedes the tap on the first row.
        await(() -> list.getChildCount() > 0);
        row(list, 0).performClick();
        ChatMessagesActivity chat = next(ChatMessagesActivity.class);
        final RecyclerView messages = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // The chat is returned only once at least one message row is laid out.
        await(() -> messages.getChildCount() > 0);
        return chat;
    }

    /** Long-presses the message row at the position and returns the menu's items. */
    private List<String> longPress(ChatMessagesActivity chat, int position) throws Exception {
        final RecyclerView list = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // The wait ensures a row exists at the position before it is pressed.
        await(() -> list.getChildCount() > position);
        row(list, position).performLongClick();
        // The menu is the dialog shown most recently, which the long press opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        List<String> items = new ArrayList<>();
        // Each menu item is turned into a string, in menu order.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        return items;
    }

    /** Taps an item of the menu shown last. */
    private void pick(int which) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // No view is passed; the position alone selects the item, and idling runs what the tap
        // posted.
        menu.getListView().performItemClick(null, which, which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view once the frames after the last change have passed, as a user would. */
    private void click(View view) {
        // 300 ms of device time pass before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view.performClick();
    }

    /** The row at the position, after a few frames have passed (layout after a data change), as between two taps of a user. */
    private View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The child at the position; with no such child the result is null.
        return list.getChildAt(position);
    }

    /**
     * Returns the first laid-out row whose contact name matches exactly, or null if none does;
     * rows without the name view are skipped.
     */
    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.contacts_item_contact_name);
            if (text != null && name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private void awaitRows(final RecyclerView list, final int rows) throws Exception {
        // Passes only when exactly this many rows are laid out, not more.
        await(() -> list.getChildCount() == rows);
    }

    /** Types the password into the password dialog shown last and submits it. */
    private void enterPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.dialog_password_et, password);
        // Submitting goes through click, so the dialog has settled before the tap.
        click(dialog.findViewById(R.id.dialog_password_button_ok));
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** One tutorial is shown, pointing at the target (null: at nothing); the user taps its button. */
    private void assertShowcase(Activity activity, View target) throws Exception {
        // Exactly one tutorial must be visible before checking it.
        await(() -> showcases(activity).size() == 1);
        ShowcaseView showcase = showcases(activity).get(0);
        int[] at = new int[2];
        if (target != null) {
            target.getLocationInWindow(at);
            // The expected point is the target's center in the window: a 96-wide view at x 20
            // gives 68.
            assertEquals(at[0] + target.getWidth() / 2, showcase.getShowcaseX());
            assertEquals(at[1] + target.getHeight() / 2, showcase.getShowcaseY());
        } else {
            assertFalse(showcase.hasShowcaseView());
        }
        // Every button inside the tutorial is tapped to dismiss it.
        for (View button : views(showcase, Button.class)) button.performClick();
        // Done once that tutorial is no longer among the visible ones.
        await(() -> !showcases(activity).contains(showcase));
    }

    private static List<ShowcaseView> showcases(Activity activity) {
        List<ShowcaseView> shown = new ArrayList<>();
        // Only tutorials that are shown count; hidden ones left in the tree are ignored.
        for (ShowcaseView v : views(activity.getWindow().getDecorView(), ShowcaseView.class)) {
            if (v.isShown()) shown.add(v);
        }
        return shown;
    }

    /**
     * Depth-first walk that includes the root itself, so results come in tree order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** How often Bob's online state is asked for in the server's log of the next milliseconds. */
    private int presenceRequestsWithin(long millis) throws Exception {
        final List<String> log = new ArrayList<>();
        PrintStream out = System.out;
        // System.out is swapped for a stream that records each println(String) line before passing
        // it through.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                // Lines can be printed from other threads, so the list is locked on both write and
                // read.
                synchronized (log) {
                    log.add(line);
                }
                super.println(line);
            }
        });
        try {
            // the device's clock runs the window, whatever the machine's speed
            for (long passed = 0; passed < millis; passed += 100) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } finally {
            // The previous System.out is restored even when the loop throws.
            System.setOut(out);
        }
        int asked = 0;
        synchronized (log) {
            // Only lines naming a GET of Bob's onlineState path are counted.
            for (String line : log) if (line.contains("GET /users/" + bobId + "/onlineState")) asked++;
        }
        return asked;
    }

    private void bobOnline(boolean online, String chatId, boolean typing) throws Exception {
        JSONObject state = new JSONObject().put("online", online);
        // chat_id is left out when null, as for offline.
        if (chatId != null) state.put("chat_id", chatId);
        // typing_info carries the same chat id and the current instant as last_typing.
        if (typing) state.put("typing_info", new JSONObject().put("chat_id", chatId).put("last_typing", ISO.format(Instant.now())));
        // The PUT goes to the me path with Bob's token, so it sets Bob's own state.
        http("PUT", "/users/me/onlineState", bobToken, new JSONObject().put("online_state", state), JSONObject.class);
    }

    private static int resId(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Lets the device's clock run with the wall clock (frames, delayed posts, polling) until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        // The limit is 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before any waiting, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
            // Each round moves the device clock 20 ms, letting frames, delayed posts and polling
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private JSONObject send(String token, String to, String text) throws Exception {
        // Every message goes out as plain text type "0", unencrypted and in German.
        return http("POST", "/messages", token, new JSONObject().put("to_user", to).put("content_body", text)
                .put("language", "de").put("crypt", false).put("type", "0"), JSONObject.class);
    }

    private <T> T http(String method, String path, String token, JSONObject body, Class<T> type) throws Exception {
        String reply = reply(method, path, token, body);
        // The reply is parsed as an array only when JSONArray is asked for; otherwise as an
        // object, which type.cast rejects if type is neither.
        return type.cast(type == JSONArray.class ? new JSONArray(reply) : new JSONObject(reply));
    }
}
