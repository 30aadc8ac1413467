/*
 * Runs the settings and account screens end to end against a local ApiServer, logging in as ME
 * through openSettings and the helpers built on it. Each test walks the screens by clicking views
 * and taking each newly started activity with next. It then checks the UI, the local database,
 * notifications, alarms or what the server returns. The @Before method creates ME's account and
 * keeps its token and id for direct HTTP calls, while BOB is created only where a second party is
 * needed. Tests that need incoming messages bind MessagePollingService by hand through
 * bindPolling; the polling field it sets is read by receiveBobsMessage and by the @After
 * unbindPolling. The helpers at the end cover taps, dialogs, gallery picks, colour checks and
 * waiting on the main looper.
 */
package de.norsavex.sl.activities.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import de.norrebex.slmapi.SLMDB;
import de.norrebex.slmapi.models.MessageDao;
import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.activities.login.LoginActivity;
import de.norsavex.sl.activities.registration.RegistrationActivity;
import de.norsavex.sl.activities.settings.account.SettingsAccountActivity;
import de.norsavex.sl.activities.settings.account.SettingsAccountPasswordActivity;
import de.norsavex.sl.activities.settings.info.SettingsInfoActivity;
import de.norsavex.sl.activities.settings.info.SettingsInfoContactActivity;
import de.norsavex.sl.application.theme.SLTheme;
import de.norsavex.sl.application.theme.SLThemeManager;
import de.norsavex.sl.services.MessagePollingService;
import de.norsavex.sl.services.MessagePollingState;
import de.norsavex.sl.views.AnimatedImageView;
import standin.api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings and account jobs, each from the launcher as a logged-in user, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends AppTestBase {

    /**
     * Full numbers as given to account(); logins type the digits alone, e.g. 1701234567 for ME.
     */
    private static final String ME = "+49 1701234567";
    private static final String BOB = "+49 1712345678";

    /**
     * ME's auth token, used for the direct server call in accountPasswordIsChangedWithTheOldOne.
     */
    private String myToken;
    /**
     * ME's user _id: the path under which BOB reads ME's profile, and the receiver of BOB's
     * messages.
     */
    private String myId;
    /**
     * Null until a test calls bindPolling; after that it holds the last service built.
     */
    private ServiceController<MessagePollingService> polling;

    @Before
    public void accounts() throws Exception {
        // The JSON returned by account carries auth_token and user._id, which are read below.
        JSONObject me = account(ME, "Me Myself");
        myToken = me.getString("auth_token");
        myId = me.getJSONObject("user").getString("_id");
    }

    @Test
    public void hubOpensEveryScreenSharesAndResetsTutorials() throws Exception {
        SettingsActivity settings = openSettings();
        // rows and screens are parallel arrays: clicking rows[i] must open screens[i].
        int[] rows = {R.id.profil_layout, R.id.account_layout, R.id.chat_passwort_layout, R.id.translation_layout, R.id.info_layout};
        Class<?>[] screens = {SettingsProfileActivity.class, SettingsAccountActivity.class, SettingsChatPasswortActivity.class,
                SettingsTranslationActivity.class, SettingsInfoActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings.findViewById(rows[i]));
            // asSubclass fails at once if an entry is not an Activity class.
            Activity screen = next(screens[i].asSubclass(Activity.class));
            click(screen.findViewById(R.id.actionbar_back));
            // Each back press must lead to a settings screen again, and the next row is clicked on
            // that new instance.
            settings = next(SettingsActivity.class);
        }

        click(settings.findViewById(R.id.share_layout));
        // getNextStartedActivity takes the intent off Robolectric's queue, so each check here uses
        // up one started intent.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        // The invitation text may be any of the three strings, so the test accepts whichever one
        // was sent.
        assertTrue(Arrays.asList(app.getString(R.string.invitation_text_1), app.getString(R.string.invitation_text_2),
                app.getString(R.string.invitation_text_3)).contains(sms.getStringExtra("sms_body")));
        click(settings.findViewById(R.id.fb_link));
        assertEquals(app.getString(R.string.fb_site), shadowOf(app).getNextStartedActivity().getDataString());

        // the chats showed their tutorial on the first visit; after the reset they show it again
        assertEquals(View.VISIBLE, settings.findViewById(R.id.option_reset_tutorials).getVisibility());
        click(settings.findViewById(R.id.tutorial_reset));
        click(settings.findViewById(R.id.actionbar_back));
        ChatsActivity chats = next(ChatsActivity.class);
        // contains searches the whole decor view tree for a ShowcaseView, the tutorial overlay.
        assertTrue(contains(chats.getWindow().getDecorView(), ShowcaseView.class));
    }

    @Test
    public void infoShowsLinksVersionAndSendsTheContactForm() throws Exception {
        click(openSettings().findViewById(R.id.info_layout));
        SettingsInfoActivity info = next(SettingsInfoActivity.class);
        assertEquals("1.0", text(info, R.id.activity_settings_info_version));
        click(info.findViewById(R.id.website_layout));
        assertEquals(app.getString(R.string.app_website), shadowOf(app).getNextStartedActivity().getDataString());
        click(info.findViewById(R.id.help_layout));
        assertEquals(app.getString(R.string.faq_website), shadowOf(app).getNextStartedActivity().getDataString());

        click(info.findViewById(R.id.contact_layout));
        SettingsInfoContactActivity contact = next(SettingsInfoContactActivity.class);
        // Pressed while the form is still empty, send shows toast_contacting.
        press(contact, R.id.contact_send_button);
        assertEquals(app.getString(R.string.toast_contacting), ShadowToast.getTextOfLatestToast());

        Uri screenshot = pickFromGallery(contact, R.id.contact_screenshot, galleryPicture(90, 160));
        type(contact, R.id.contact_message, "The chat list is empty");
        press(contact, R.id.contact_send_button);
        // The mail is wrapped in a chooser, and the inner ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList(app.getString(R.string.app_support_email)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("The chat list is empty", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The attachment must be the very gallery URI that was picked.
        assertEquals(screenshot, mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void profileChangesNameAndPicture() throws Exception {
        // BOB is created only to read ME's profile from the server as another user.
        String bobToken = account(BOB, "Bob Brown").getString("auth_token");
        // with no user cached, as after a logout, the name stays empty
        assertEquals("", ((EditText) start(new Intent(app, SettingsProfileActivity.class)).findViewById(R.id.profil_name)).getText().toString());
        click(openSettings().findViewById(R.id.profil_layout));
        SettingsProfileActivity profile = next(SettingsProfileActivity.class);
        EditText name = profile.findViewById(R.id.profil_name);
        assertEquals("Me Myself", name.getText().toString());

        // " Abc " is five characters counting its spaces, yet it is refused as too short.
        name.setText(" Abc ");
        // IME_ACTION_DONE submits the name the way the keyboard's done key would.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.toast_username_too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        name.setText("Me Renamed");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // the other user sees the new name from the server
        final String path = "/users/" + myId;
        // The rename reaches the server only after the editor action returns, so the read is
        // retried through waitFor.
        waitFor(() -> "Me Renamed".equals(http("GET", path, bobToken, null).getString("display_name")));

        // a picture whose file is gone: the crop panel goes down again
        Uri gone = galleryPicture(10, 10);
        // galleryPicture named the file picture10x10.png, so deleting it leaves the MediaStore row
        // pointing at nothing.
        new File(app.getExternalFilesDir(null), "picture10x10.png").delete();
        pickFromGallery(profile, R.id.profil_picture, gone);
        View crop = profile.findViewById(R.id.crop_layout);
        // A translationY equal to the panel's own height means it is pushed fully out of view; the
        // delta of 0 demands an exact match.
        assertEquals(crop.getHeight(), crop.getTranslationY(), 0);

        // a 300x200 picture, red on the left, blue on the right; turned once, the crop's top is red, its bottom blue
        pickFromGallery(profile, R.id.profil_picture, galleryPicture(300, 200));
        click(profile.findViewById(R.id.crop_layout_rotate_image_button));
        click(profile.findViewById(R.id.profile_crop));
        final URL image = new URL(server + "/profile-images/" + myId);
        // The upload counts as not yet there until the image URL answers 200.
        waitFor(() -> ((HttpURLConnection) image.openConnection()).getResponseCode() == 200);
        Bitmap uploaded = BitmapFactory.decodeStream(image.openStream());
        // The crop comes out square even though the source is 300x200.
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
        // Pixels two in from the edge, (2,2) at the top left and (2,h-3) at the bottom left, keep
        // clear of any blended border. nearest reduces each to pure red or blue.
        assertEquals(Color.RED, nearest(uploaded.getPixel(2, 2)));
        assertEquals(Color.BLUE, nearest(uploaded.getPixel(2, uploaded.getHeight() - 3)));

        // opened again, the screen shows the picture from the server
        profile.onBackPressed();
        click(next(SettingsActivity.class).findViewById(R.id.profil_layout));
        final SettingsProfileActivity again = next(SettingsProfileActivity.class);
        // await runs the main looper with its clock moving until the progress bar is gone, that
        // is, until the picture has loaded.
        await(() -> again.findViewById(R.id.profile_picture_progressbar).getVisibility() == View.GONE);
        Bitmap shown = ((BitmapDrawable) ((ImageView) again.findViewById(R.id.profil_picture)).getDrawable()).getBitmap();
        assertEquals(Color.RED, nearest(shown.getPixel(2, 2)));
        assertEquals(Color.BLUE, nearest(shown.getPixel(2, shown.getHeight() - 3)));
    }

    @Test
    public void profilePictureUploadFailureIsReported() throws Exception {
        click(openSettings().findViewById(R.id.profil_layout));
        SettingsProfileActivity profile = next(SettingsProfileActivity.class);
        pickFromGallery(profile, R.id.profil_picture, galleryPicture(120, 120));
        // Server output is captured from here on, before the click, so the imageURL request line
        // cannot be missed.
        ServerLog log = ServerLog.install();
        try {
            // no idling: the answer with the upload address waits on the main looper
            profile.findViewById(R.id.profile_crop).performClick();
            // the upload address came; the storage is gone when the picture is put there
            log.await("GET /users/me/imageURL -> 200");
            Thread.sleep(300);
            ApiServer.stop();
        } finally {
            // Restoring System.out in finally holds even when await fails.
            log.uninstall();
        }
        // The failed upload is reported with the toast_picture toast.
        waitFor(() -> app.getString(R.string.toast_picture).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void themesApplyToEveryScreenAndAreKept() throws Exception {
        click(openSettings().findViewById(R.id.profil_layout));
        SettingsProfileActivity profile = next(SettingsProfileActivity.class);
        // The screen starts in the DARK theme.
        assertEquals(primary(SLTheme.DARK), colorPrimary(profile));
        // a touch listener set on a theme button hears its touches
        final boolean[] heard = {false};
        View grey = profile.findViewById(R.id.theme_grey);
        grey.setOnTouchListener((v, event) -> {
            heard[0] = true;
            return false;
        });
        // A DOWN followed by a CANCEL reaches the listener without completing a click, so this
        // step picks no theme.
        grey.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        grey.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertTrue(heard[0]);
        int[] buttons = {R.id.theme_grey, R.id.theme_dark, R.id.theme_gold};
        // The order GREY, DARK, GOLD ends on GOLD, which the rest of the test expects to be kept.
        SLTheme[] themes = {SLTheme.GREY, SLTheme.DARK, SLTheme.GOLD};
        for (int i = 0; i < buttons.length; i++) {
            press(profile, buttons[i]);
            // Choosing a theme makes a new profile screen start, so the new instance is taken with
            // next.
            profile = next(SettingsProfileActivity.class);
            // The theme's name is the assertion message, so a failure shows which theme went
            // wrong.
            assertEquals(themes[i].toString(), primary(themes[i]), colorPrimary(profile));
        }
        profile.onBackPressed();
        SettingsActivity settings = next(SettingsActivity.class);
        assertEquals(primary(SLTheme.GOLD), colorPrimary(settings));
        settings.onBackPressed();
        assertEquals(primary(SLTheme.GOLD), colorPrimary(next(ChatsActivity.class)));
        // started again from the launcher
        launch();
        assertEquals(primary(SLTheme.GOLD), colorPrimary(next(ChatsActivity.class)));
    }

    @Test
    public void translationSettingsAreKeptAndRomanNumeralsRetranslate() throws Exception {
        // BOB's "hello 12" reaches ME through the polling bound in bobSends.
        bobSends("hello 12");
        SettingsActivity settings = openSettings();
        final MessageDao messages = receiveBobsMessage();
        // Under the initial settings the stored translation does not contain the digits 12; after
        // the roman-numerals switch is toggled it reads "bravo 12".
        assertFalse(messages.loadAll().get(0).getTranslated_content().contains("12"));
        click(settings.findViewById(R.id.translation_layout));
        SettingsTranslationActivity translation = next(SettingsTranslationActivity.class);

        SeekBar pieces = translation.findViewById(R.id.seekbar_image_translation);
        // The image-translation seek bar starts at 5.
        assertEquals(5, pieces.getProgress());
        pieces.setProgress(1);
        AnimatedImageView preview = translation.findViewById(R.id.image_preview);
        assertTrue(preview.getMessage().getEncrypted());
        // At progress 1 the preview's imageEncryption is a comma-separated list of 3 * 3 = 9
        // entries.
        assertEquals(3 * 3, preview.getMessage().getImageEncryption().split(",").length);

        // Both switches are toggled once; the reopened screen shows them unchecked, so both
        // started checked.
        click(translation.findViewById(R.id.acc_save_images_switch));
        click(translation.findViewById(R.id.roman_numerals_switch));
        // Toggling roman numerals opens a progress dialog, which is kept here so its message and
        // closing can be checked.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> shows(progress, app.getString(R.string.translating_message_success)));
        assertEquals("bravo 12", messages.loadAll().get(0).getTranslated_content());
        // One simulated second after the success message, the dialog has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());

        translation.onBackPressed();
        click(next(SettingsActivity.class).findViewById(R.id.translation_layout));
        translation = next(SettingsTranslationActivity.class);
        // Reopening the screen shows that all three settings were kept.
        assertEquals(1, ((SeekBar) translation.findViewById(R.id.seekbar_image_translation)).getProgress());
        assertFalse(((Switch) translation.findViewById(R.id.acc_save_images_switch)).isChecked());
        assertFalse(((Switch) translation.findViewById(R.id.roman_numerals_switch)).isChecked());
    }

    @Test
    public void chatPasswordIsCreatedChangedAndRecoveredNow() throws Exception {
        SettingsChatPasswortActivity screen = openChatPassword();
        assertEquals(app.getString(R.string.account_encryption_pw_create), text(screen, R.id.acc_encryption_pw_text));
        // Recovery stays hidden until a chat password exists.
        assertEquals(View.GONE, screen.findViewById(R.id.recoveryAll).getVisibility());
        click(screen.findViewById(R.id.acc_encryption_pw_layout));
        enterPassword("geheim1", "geheim1");
        // A timespan must be chosen before the confirmation message appears; instant is picked
        // here.
        clickInDialog(R.id.dialog_password_button_timespan_instant);
        assertEquals(app.getString(R.string.dialog_enter_password_string_changed_sl_encryption_password), dialogText(R.id.dialog_password_message));
        clickInDialog(R.id.dialog_password_button_ok);
        assertEquals(app.getString(R.string.account_encryption_pw), text(screen, R.id.acc_encryption_pw_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recoveryAll).getVisibility());

        // a change needs the old password first
        click(screen.findViewById(R.id.acc_encryption_pw_layout));
        // The first dialog asks only for the old password, so no repeat is given.
        enterPassword("geheim1", null);
        // Then the new password is entered twice.
        enterPassword("anders2", "anders2");
        clickInDialog(R.id.dialog_password_button_ok);

        click(screen.findViewById(R.id.acc_encryption_pw_recovery_layout));
        // The recovery notification shows anders2 at once; the instant timespan chosen at creation
        // still holds after the change.
        assertRecoveryNotification("anders2");
    }

    @Test
    public void wrongChatPasswordOffersRecoveryAfterTheTimespan() throws Exception {
        SettingsChatPasswortActivity screen = openChatPassword();
        click(screen.findViewById(R.id.acc_encryption_pw_layout));
        // the repeat differs: the dialog says so and stays
        enterPassword("geheim1", "geheim2");
        Dialog create = ShadowDialog.getLatestDialog();
        assertTrue(create.isShowing());
        // The mismatch is shown as the repeat field's error, not as a toast.
        assertEquals(app.getString(R.string.toast_change_password_no_match),
                ((TextInputLayout) create.findViewById(R.id.dialog_password_et_repeat_layout)).getError().toString());
        enterPassword("geheim1", "geheim1");
        clickInDialog(R.id.dialog_password_button_timespan_15min);
        clickInDialog(R.id.dialog_password_button_ok);

        click(screen.findViewById(R.id.acc_encryption_pw_layout));
        // A wrong password turns the dialog title into the wrong-password text, and the dialog
        // offers forgot-password.
        enterPassword("falsch", null);
        assertEquals(app.getString(R.string.dialog_enter_password_string_wrong_password), dialogText(R.id.dialog_password_title));
        clickInDialog(R.id.dialog_password_button_forgot_password);
        assertEquals(app.getString(R.string.toast_password_recovery_password_shown_soon), ShadowToast.getTextOfLatestToast());
        // No notification has been posted yet; recovery waits for the alarm.
        assertEquals(0, notifications().size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger should be 15 * 60 * 1000 = 900000 ms from now, within one second.
        assertEquals(15 * 60 * 1000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        // Firing the alarm right away skips the 15-minute wait and posts the notification with
        // geheim1.
        alarms.fireAlarm(alarm);
        assertRecoveryNotification("geheim1");
    }

    @Test
    public void accountPasswordIsChangedWithTheOldOne() throws Exception {
        SettingsAccountPasswordActivity screen = openAccountPassword();
        // first1 is accepted as ME's current account password.
        changePassword(screen, "first1", "secret12", "secret12");
        // A successful change moves on to the account screen, so the password screen is opened
        // again through the settings.
        screen = reopenAccountPassword();
        changePassword(screen, "secret12", "better34", "better34");
        next(SettingsAccountActivity.class);
        // the server takes the new one as the old one now
        reply("PUT", "/users/me", myToken, new JSONObject().put("old_password", "better34").put("new_password", "x"));
    }

    @Test
    public void accountPasswordErrors() throws Exception {
        SettingsAccountPasswordActivity screen = openAccountPassword();
        // New and confirm differ (secret12 against secret13), so the no-match toast appears.
        changePassword(screen, "first1", "secret12", "secret13");
        assertEquals(app.getString(R.string.toast_change_password_no_match), ShadowToast.getTextOfLatestToast());
        // "short" has five characters and fails the criteria, while the eight-character secret12
        // passes.
        changePassword(screen, "first1", "short", "short");
        assertEquals(app.getString(R.string.toast_password_criteria_new), ShadowToast.getTextOfLatestToast());
        changePassword(screen, "first1", "secret12", "secret12");
        screen = reopenAccountPassword();
        changePassword(screen, "wrong1", "better34", "better34");
        final SettingsAccountPasswordActivity open = screen;
        // A wrong old password is known only once the server answers, so the toast is waited for.
        // The screen then stays open for another try.
        waitFor(() -> app.getString(R.string.toast_change_password_old_password_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(open.isFinishing());
    }

    @Test
    public void logoutClearsLocalDataAndTheNextLoginStartsClean() throws Exception {
        bobSends("hello");
        SettingsActivity settings = openSettings();
        final MessageDao messages = receiveBobsMessage();
        click(settings.findViewById(R.id.account_layout));
        SettingsAccountActivity account = next(SettingsAccountActivity.class);
        click(account.findViewById(R.id.acc_logout_layout));
        // Logout is confirmed with the positive button of the support-library AlertDialog.
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        LoginActivity login = next(LoginActivity.class);
        // The login screen opens with the sign-out notice in the password dialog's message view.
        assertEquals(app.getString(R.string.dialog_signout), dialogText(R.id.dialog_password_message));
        assertEquals(0, messages.count());
        // Both the stored messages and the stored users are empty after logout.
        assertEquals(0, SLMDB.getInstance().daoSession().getUserDao().count());

        // Bob logs in on this phone: his chat with Me comes from the server, nothing of Me's is left
        bindPolling();
        enterCode(login, "1712345678");
        ChatsActivity chats = next(ChatsActivity.class);
        final RecyclerView list = chats.findViewById(R.id.activity_chats_chat_recyclerview);
        // One chat row, the chat with ME, comes from the server for BOB.
        await(() -> list.getChildCount() == 1);
        assertEquals("Me Myself", ((TextView) list.getChildAt(0).findViewById(R.id.chatitem_name)).getText().toString());
    }

    @Test
    public void deletedAccountIsGoneAndTheNextLoginRegisters() throws Exception {
        click(openSettings().findViewById(R.id.account_layout));
        SettingsAccountActivity account = next(SettingsAccountActivity.class);
        click(account.findViewById(R.id.acc_delete_layout));
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        LoginActivity login = next(LoginActivity.class);
        assertEquals(app.getString(R.string.dialog_delete_account), dialogText(R.id.dialog_password_message));
        type(login, R.id.login_telefonnummer, "1701234567");
        press(login, R.id.login_ok_button);
        // ME's number now leads to registration rather than a login.
        next(RegistrationActivity.class);
    }

    // ---- helpers

    /** Bob, on his own phone, writes to Me; Me's app polls for messages. */
    private void bobSends(String text) throws Exception {
        // A plain text message: crypt false, type "0", language en. account(BOB) supplies the
        // sender's token.
        http("POST", "/messages", account(BOB, "Bob Brown").getString("auth_token"), new JSONObject().put("to_user", myId)
                .put("content_body", text).put("language", "en").put("crypt", false).put("type", "0"));
        bindPolling();
    }

    private JSONObject http(String method, String path, String token, JSONObject body) throws Exception {
        // Parses the reply body as a JSON object, so this helper only suits endpoints that answer
        // with an object.
        return new JSONObject(reply(method, path, token, body));
    }

    /** Android creates the polling service when the chats bind it. */
    private void bindPolling() {
        // create() runs the service's onCreate, as Android does before the first bind.
        polling = Robolectric.buildService(MessagePollingService.class).create();
        // a new process: nothing bound, no fetch under way (the sandbox keeps the app's statics from test to test)
        unbindPolling();
        MessagePollingState.getInstance().setLoadingState(MessagePollingState.MessageLoadingState.STATE_LOADING_DONE);
        // Makes the app's bindService calls for this component connect to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagePollingService.class),
                polling.get().onBind(new Intent(app, MessagePollingService.class)));
    }

    /**
     * Waits until the polling the chats started has stored Bob's message. The chats were left, their last
     * client: Android calls the service's onUnbind then (Robolectric does not).
     */
    private MessageDao receiveBobsMessage() throws Exception {
        final MessageDao messages = SLMDB.getInstance().daoSession().getMessageDao();
        // await runs the main looper, so the poll's results are handled and stored while it waits.
        await(() -> messages.count() == 1);
        unbindPolling();
        return messages;
    }

    @After
    public void unbindPolling() {
        // Tests call this directly and again as @After; it does nothing when no service was built.
        if (polling != null) polling.get().onUnbind(new Intent(app, MessagePollingService.class));
    }

    private SettingsActivity openSettings() throws Exception {
        // The screen from logIn has the settings button in its action bar.
        click(logIn("1701234567").findViewById(R.id.actionbar_settings));
        return next(SettingsActivity.class);
    }

    private SettingsChatPasswortActivity openChatPassword() throws Exception {
        click(openSettings().findViewById(R.id.chat_passwort_layout));
        return next(SettingsChatPasswortActivity.class);
    }

    private SettingsAccountPasswordActivity openAccountPassword() throws Exception {
        click(openChatPassword().findViewById(R.id.acc_pw_layout));
        return next(SettingsAccountPasswordActivity.class);
    }

    /** After a change the account screen comes; the password screen is reached again through the settings. */
    private SettingsAccountPasswordActivity reopenAccountPassword() throws Exception {
        next(SettingsAccountActivity.class).onBackPressed();
        click(next(SettingsActivity.class).findViewById(R.id.chat_passwort_layout));
        click(next(SettingsChatPasswortActivity.class).findViewById(R.id.acc_pw_layout));
        return next(SettingsAccountPasswordActivity.class);
    }

    private void changePassword(Activity screen, String old, String password, String confirm) {
        type(screen, R.id.account_pw_old, old);
        type(screen, R.id.account_pw_new, password);
        type(screen, R.id.account_pw_confirm, confirm);
        // The save button is a ProgressButton, so press is used rather than click.
        press(screen, R.id.password_save);
    }

    /** Types into the password dialog showing (the repeat field if given) and confirms. */
    private static void enterPassword(String password, String repeat) {
        // The latest dialog is taken, so the password dialog must be the one showing when this is
        // called.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_password_et)).setText(password);
        // A null repeat skips that field, for dialogs that ask only for an existing password.
        if (repeat != null) ((EditText) dialog.findViewById(R.id.dialog_password_et_repeat)).setText(repeat);
        click(dialog.findViewById(R.id.dialog_password_button_ok));
    }

    private static void clickInDialog(int id) {
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Dialog dialog, String message) {
        // The cast means the dialog must be a platform AlertDialog.
        return dialog.isShowing() && message.equals(shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void assertRecoveryNotification(String password) {
        // The main looper is idled first so queued work can post the notification. The
        // notification is then looked up by its fixed id, and its text must be the recovery
        // description formatted with the password.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications().getNotification(20160608);
        assertEquals(app.getString(R.string.notification_password_recovery_description, password),
                notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /** A picture in the phone's gallery: red on its left half, blue on its right. */
    private Uri galleryPicture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The bitmap is filled blue, then the left width/2 columns are painted red. For example,
        // 300x200 gets red in columns 0–149 and blue in 150–299; with an odd width the extra
        // column stays blue.
        int[] red = new int[width / 2 * height];
        Arrays.fill(red, Color.RED);
        bitmap.setPixels(red, 0, width / 2, 0, 0, width / 2, height);
        // The name is fixed by size, which lets profileChangesNameAndPicture delete
        // picture10x10.png.
        File file = new File(app.getExternalFilesDir(null), "picture" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Returns the content URI of the new MediaStore row; the pick result hands this back.
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The user taps the view; without storage access the app sends them to its system settings, where they
     * allow it, and they tap again; then they pick the picture in the gallery.
     */
    private Uri pickFromGallery(Activity activity, int view, Uri picture) {
        click(activity.findViewById(view));
        // The permission step runs only while storage access is missing; once it is granted, later
        // picks skip it.
        if (app.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // the system asks, and the user allows
            answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        }
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The gallery's answer arrives as RESULT_OK with the URI as data, then the looper runs so
        // the screen handles it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(Looper.getMainLooper()).idle();
        return picture;
    }

    private static int nearest(int color) {
        // Whichever of the red and blue channels is larger wins, e.g. 0xFFF00A0A maps to RED; a
        // tie goes to BLUE.
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }

    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // resolveRefs set to true follows references, so data holds the final colour value.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true));
        return value.data;
    }

    private int primary(SLTheme theme) {
        return SLThemeManager.getColorPrimary(app, theme);
    }

    /** Idles the main looper with its clock running (animations, delays) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each round sleeps 20 ms of real time for background threads, then advances the
            // looper clock 20 ms for delayed posts.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The stand-in server's log as it is printed, to act at a given request. */
    private static final class ServerLog extends PrintStream {
        /**
         * StringBuffer is synchronized, so appends from other threads and indexOf in await do not
         * race.
         */
        private final StringBuffer lines = new StringBuffer();

        static ServerLog install() {
            ServerLog log = new ServerLog();
            System.setOut(log);
            return log;
        }

        private ServerLog() {
            // Wraps whatever System.out was at this moment, with autoflush on; uninstall puts that
            // stream back.
            super(System.out, true);
        }

        @Override
        public void println(String line) {
            // Only println(String) is recorded; other print calls pass through without being
            // captured.
            lines.append(line).append('\n');
            super.println(line);
        }

        void await(String request) throws InterruptedException {
            // Looks for the request text after the "[api] " prefix anywhere in the captured
            // output, checking every 20 ms for up to 20 seconds.
            for (long end = System.currentTimeMillis() + 20000; lines.indexOf("[api] " + request) < 0; Thread.sleep(20)) {
                if (System.currentTimeMillis() > end) fail("no " + request);
            }
        }

        void uninstall() {
            // out is FilterOutputStream's field holding the wrapped stream, which is the
            // System.out that install replaced.
            System.setOut((PrintStream) out);
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** A tap; the next one comes a frame later at the earliest (ButterKnife drops clicks within one frame). */
    private static void click(View view) {
        view.performClick();
        // idle runs the main-looper work the click queued before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a ProgressButton lands on its inner image. */
    private static void press(Activity activity, int progressButton) {
        click(activity.findViewById(progressButton).findViewById(R.id.ok_button));
    }

    private static boolean contains(View view, Class<?> type) {
        // Every child is searched even after a match, with the results OR-ed together; a view that
        // is not a ViewGroup ends the loop at once.
        boolean found = type.isInstance(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= contains(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }
}
