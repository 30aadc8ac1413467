package de.norsavex.sl.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import de.norrebex.slmapi.models.Message;
import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatMessagesActivity;
import de.norsavex.sl.activities.chats.ChatsActivity;
import standin.api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts jobs, with a phone book on the device (the contacts stand-in) and users on the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsJobsTest extends AppTestBase {

    /**
     * Numbers as the accounts are made on the server; the phone-book entries below write the same
     * digits with a different grouping.
     */
    private static final String ME = "+49 1701234567";
    private static final String BOB = "+49 1712345678";
    private static final String CARL = "+49 1723456789";
    /**
     * Bob's auth token from his verified session, used to upload his profile pictures as his own
     * phone would.
     */
    private String bobToken;

    @Before
    public void phoneBook() throws Exception {
        addContact("Bob Brown", "+49 171 2345678", Phone.TYPE_MOBILE);
        addContact("Carl Cole", "+49 172 3456789", Phone.TYPE_MOBILE);
        // Dora's number is a landline (TYPE_HOME), and none of the expected lists below includes
        // her.
        addContact("Dora Dahl", "+49 30 1234567", Phone.TYPE_HOME);
        // ME already has an account, so logIn reaches the chat list without the registration
        // screen; Carl has none yet, so he starts under the plain contacts headline.
        account(ME, "Me");
        bobToken = account(BOB, "Bob on SL").getString("auth_token");
    }

    @Test
    public void contactsListShowsUsersThenOtherContacts() throws Exception {
        // The upload comes before the screen opens, so the first load already finds Bob's red
        // picture.
        upload(bobToken, Color.RED);
        ContactsActivity contacts = openContacts();
        // the user denies at first: the list stays empty and its text asks again
        ShadowActivity.PermissionsRequest first = answer(contacts, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_DENIED);
        TextView empty = contacts.findViewById(R.id.no_contacts_text);
        waitFor(visible(empty));
        empty.performClick();
        // Tapping the empty text must make a new permission request, not leave the denied one as
        // the last.
        assertNotSame(first, answer(contacts, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED));
        // Bob appears under his server name, and Carl, who has no account, under his phone-book
        // name.
        waitFor(shows(contacts, "Contacts using SL", "Bob on SL", "Contacts", "Carl Cole"));
        assertEquals(View.INVISIBLE, empty.getVisibility());
        // Position 1 is Bob's row, since position 0 is the headline.
        await(picture(contacts, 1, Color.RED));

        // meanwhile Carl joins and Bob takes a new picture; the user pulls the list down
        account(CARL, "Carl on SL");
        upload(bobToken, Color.BLUE);
        pull(contacts);
        // With Carl matched, no other contacts remain, and the list has no plain contacts headline
        // left.
        await(shows(contacts, "Contacts using SL", "Bob on SL", "Carl on SL"));
        await(picture(contacts, 1, Color.BLUE));
    }

    @Test
    public void searchFiltersByNameAndKeepsFilledHeadlines() throws Exception {
        ContactsActivity contacts = openContactsAllowed();
        EditText field = contacts.findViewById(R.id.actionbar_search_edittext);
        contacts.findViewById(R.id.actionbar_search).performClick();
        assertEquals(View.VISIBLE, field.getVisibility());
        // Upper-case COLE still finds Carl Cole; the users headline goes, since no user matches.
        field.setText("COLE");
        waitFor(shows(contacts, "Contacts", "Carl Cole"));
        // The cross clears the search and brings back the whole list.
        contacts.findViewById(R.id.actionbar_cross_icon).performClick();
        waitFor(shows(contacts, ALL));
        field.setText("bob");
        waitFor(shows(contacts, "Contacts using SL", "Bob on SL"));
        // back leaves the search, not the screen
        contacts.onBackPressed();
        assertEquals(View.GONE, field.getVisibility());
        assertFalse(contacts.isFinishing());
        waitFor(shows(contacts, ALL));
    }

    @Test
    public void tapUserOpensChatAndOtherContactGetsInvitation() throws Exception {
        ContactsActivity contacts = openContactsAllowed();
        // Position 3 is Carl: headline, Bob, headline, Carl.
        row(contacts, 3).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The SMS goes to Carl in the server's number format, not the phone book's spacing.
        assertEquals("sms:+49 1723456789", sms.getDataString());
        // The body is any one of the three invitation texts.
        assertTrue(Arrays.asList(app.getString(R.string.invitation_text_1), app.getString(R.string.invitation_text_2),
                app.getString(R.string.invitation_text_3)).contains(sms.getStringExtra("sms_body")));
        assertFalse(contacts.isFinishing());

        // Picking a user ends this screen with RESULT_OK and starts the chat with him.
        row(contacts, 1).performClick();
        assertTrue(contacts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        ChatMessagesActivity chat = next(ChatMessagesActivity.class);
        assertEquals("Bob on SL", ((TextView) chat.findViewById(R.id.actionbar_text_right)).getText().toString());
    }

    @Test
    public void forwardedMessageGoesToUserOrBySms() throws Exception {
        ContactsActivity contacts = openContactsAllowed();
        row(contacts, 1).performClick();
        ChatMessagesActivity chat = next(ChatMessagesActivity.class);
        ((EditText) chat.findViewById(R.id.activity_chatmessages_message_input_et)).setText("See you at eight");
        chat.findViewById(R.id.activity_chatmessages_message_input_send_button).performClick();

        // The message sent to Bob is the one forwarded, as the chat's first row.
        ContactsActivity forward = forward(chat);
        // the text goes on as the chat shows it
        RecyclerView messages = chat.findViewById(R.id.activity_chatmessages_messages_list);
        String shown = ((TextView) messages.getChildAt(0).findViewById(R.id.chatmessage_message_text)).getText().toString();
        // Forwarding to a contact without an account sends the message's text as the SMS body and
        // closes the picker.
        row(forward, 3).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("sms:+49 1723456789", sms.getDataString());
        assertEquals(shown, sms.getStringExtra("sms_body"));
        assertTrue(forward.isFinishing());

        forward = forward(chat);
        row(forward, 1).performClick();
        // This intent is only read here, not started; its extra carries the whole Message to the
        // new chat.
        Intent toBob = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatMessagesActivity.class.getName(), toBob.getComponent().getClassName());
        assertEquals("See you at eight", ((Message) toBob.getSerializableExtra("send_to_message")).getContent());
    }

    @Test
    public void nextContactsScreenStartsOutOfSearch() throws Exception {
        ContactsActivity contacts = openContactsAllowed();
        contacts.findViewById(R.id.actionbar_search).performClick();
        ((EditText) contacts.findViewById(R.id.actionbar_search_edittext)).setText("bob");
        waitFor(shows(contacts, "Contacts using SL", "Bob on SL"));
        row(contacts, 1).performClick();
        ChatMessagesActivity chat = next(ChatMessagesActivity.class);
        chat.onBackPressed();
        // Back from the chat starts the chat list, whose contacts button opens a new contacts
        // screen.
        next(ChatsActivity.class).findViewById(R.id.actionbar_contacts).performClick();
        contacts = next(ContactsActivity.class);
        contacts.findViewById(R.id.actionbar_search).performClick();
        // One tap must open the search, so the new screen did not start in the search left open
        // before.
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.actionbar_search_edittext).getVisibility());
    }

    @Test
    public void contactsShownWhenMatchingFails() throws Exception {
        ContactsActivity contacts = openContacts();
        waitFor(visible(contacts.findViewById(R.id.no_contacts_text)));
        // the network is gone when the user allows the contacts
        ApiServer.stop();
        answer(contacts, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        waitFor(toast(R.string.toast_network));
        waitFor(shows(contacts, "Contacts", "Bob Brown", "Carl Cole"));
    }

    // ---- helpers

    /**
     * Lets what the screens started finish before the next test's fresh install: contact syncs
     * still under way, and ButterKnife's click guard, which re-arms itself in a post.
     */
    @After
    public void settle() throws Exception {
        // About a second in all: 25 rounds of idling the main looper with 40 ms sleeps. JUnit runs
        // this before the base class's stopHost.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /**
     * The full list once ME is allowed to read the contacts; positions 0 to 3 here are the ones
     * row() takes.
     */
    private static final String[] ALL = {"Contacts using SL", "Bob on SL", "Contacts", "Carl Cole"};

    /**
     * Adds a contact, then a phone row tied to it through the id parsed from the URI that the
     * first insert returns.
     */
    private void addContact(String name, String number, int type) {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact));
        ContentValues phone = new ContentValues();
        phone.put(Phone.CONTACT_ID, id);
        phone.put(Phone.NUMBER, number);
        phone.put(Phone.TYPE, type);
        app.getContentResolver().insert(Phone.CONTENT_URI, phone);
    }


    /** That user's phone uploads a one-coloured profile picture. */
    private void upload(String token, int color) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Masking drops the Android colour's alpha byte: Color.RED, 0xffff0000, gives AWT
        // 0xff0000.
        g.setColor(new java.awt.Color(color & 0xffffff));
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG is lossy, so picture() compares colours with a tolerance.
        ImageIO.write(image, "jpg", jpeg);
        // The server hands out an upload URL; the PUT to it carries no token.
        String url = http("GET", server + "/users/me/imageURL", token, null, null).getString("url");
        http("PUT", url, null, "image/jpeg", jpeg.toByteArray());
    }

    private JSONObject http(String method, String url, String token, String type, byte[] body) throws Exception {
        // send asserts status 200 and returns "{}" for an empty reply, so this parse always has an
        // object.
        return new JSONObject(send(method, url, token, type, body));
    }

    /** Logs in as ME through the app's own screens and opens the contacts from the chats. */
    private ContactsActivity openContacts() throws Exception {
        // The same digits as ME, given as logIn expects them, without +49.
        ChatsActivity chats = logIn("1701234567");
        chats.findViewById(R.id.actionbar_contacts).performClick();
        return next(ContactsActivity.class);
    }

    /** The user long-presses the chat's first message and sends it on: the contacts open for it. */
    private ContactsActivity forward(ChatMessagesActivity chat) throws Exception {
        final RecyclerView messages = chat.findViewById(R.id.activity_chatmessages_messages_list);
        // Waits for the sent message to be laid out before long-pressing it.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return messages.getChildCount() > 0;
            }
        });
        messages.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The menu's second item must be the send-to entry, the one that opens the contacts for
        // forwarding.
        assertEquals(app.getString(R.string.send_to), items.getAdapter().getItem(1));
        items.performItemClick(items.getChildAt(1), 1, items.getAdapter().getItemId(1));
        ContactsActivity contacts = next(ContactsActivity.class);
        // The forwarding screen asks for the permission again, and the test grants it.
        answer(contacts, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        waitFor(shows(contacts, ALL));
        return contacts;
    }

    /** Logs in, opens the contacts, allows them and waits for the whole list. */
    private ContactsActivity openContactsAllowed() throws Exception {
        ContactsActivity contacts = openContacts();
        waitFor(visible(contacts.findViewById(R.id.no_contacts_text)));
        answer(contacts, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        waitFor(shows(contacts, ALL));
        return contacts;
    }

    private Callable<Boolean> toast(final int text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares with the latest toast only, so an earlier toast with the same text also
                // matches.
                return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /** Waits as waitFor, letting the device's clock run (animations, delayed posts). */
    private void await(final Callable<Boolean> condition) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll also advances the device clock by 50 ms, which plain waitFor's idle
                // does not do.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                return condition.call();
            }
        });
    }

    /** The user pulls the list down from its top until it refreshes. */
    private void pull(Activity activity) throws Exception {
        ViewGroup layout = activity.findViewById(R.id.activity_contacts_swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then moves every 40 pixels to 640 (16 moves, times t+40 to t+640), then up
        // at t+700: a long drag downward from the top.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 640, 0));
        // Robolectric draws no frames, so the spinner's drop-in animation would never end: the
        // host ends it as a drawn screen does
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getAnimation() != null) {
                // onAnimationEnd is not public, so it is called by reflection on each child still
                // animating.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(layout.getChildAt(i));
            }
        }
    }

    private static View row(Activity activity, int position) {
        // Position is a child index among laid-out rows, headlines included, not an adapter
        // position.
        return ((RecyclerView) activity.findViewById(R.id.activity_contacts_contacts_list)).getChildAt(position);
    }

    /** Whether the row shows a loaded picture of mostly this colour. */
    private static Callable<Boolean> picture(final Activity activity, final int position, final int color) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView view = row(activity, position).findViewById(R.id.contacts_item_contact_image);
                if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
                Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // Samples the centre pixel; only red and blue are compared, within 40 each, which
                // tells pure red (255, 0) from pure blue (0, 255).
                int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
                return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
            }
        };
    }

    /** The rows' texts as shown: headlines and names. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.activity_contacts_contacts_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.contacts_item_headline_text);
            // A row without a headline text is taken as a contact row and read by its name.
            if (text == null) text = row.findViewById(R.id.contacts_item_contact_name);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    private static Callable<Boolean> shows(final Activity activity, final String... texts) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Order and count must match exactly, so a missing or extra headline fails the
                // check.
                return rows(activity).equals(Arrays.asList(texts));
            }
        };
    }

    private static Callable<Boolean> visible(final View view) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only VISIBLE counts; INVISIBLE and GONE both return false.
                return view.getVisibility() == View.VISIBLE;
            }
        };
    }
}
