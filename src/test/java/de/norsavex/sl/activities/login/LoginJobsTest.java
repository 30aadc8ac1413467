/*
 * Walks the login, registration, verification and Facebook flows from the launcher. Each test
 * types into fields, clicks, then checks the next activity, a toast, or the login screen's notice
 * dialog. Login codes come from ApiServer.lastCode, and ApiServer.expireTokens forces the app
 * through its token refresh. Robolectric's clock is moved 61 seconds wherever a code must be sent
 * again. toast waits through waitFor, while notice checks the dialog's message and then closes it.
 */
package de.norsavex.sl.activities.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.activities.registration.RegistrationActivity;
import de.norsavex.sl.activities.settings.SettingsActivity;
import de.norsavex.sl.activities.settings.account.SettingsAccountActivity;
import standin.api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log in, register, verify, Facebook sign-in and the session refresh, from the launcher against the stand-in server.
 * The login screens read the device clock (a code may be sent again after a minute): they run on Robolectric's clock.
 */
@Config(instrumentedPackages = "de.norsavex.sl.activities.login")
public class LoginJobsTest extends AppTestBase {

    /**
     * Me's full number. Login fields get it typed without the +49 prefix.
     */
    private static final String ME = "+49 1701234567";

    @Test
    public void logInWithPhoneNumber() throws Exception {
        account(ME, "Me Myself");
        LoginActivity login = openLogin();
        // the country code typed again: the app suggests the number without it
        type(login, R.id.login_telefonnummer, "49 170 1234567");
        click(login, R.id.login_ok_button);
        Dialog suggestion = ShadowDialog.getLatestDialog();
        // The suggestion dialog's text is the format string filled with the number without the
        // repeated country code.
        assertEquals(app.getString(R.string.login_phone_suggestion_text, ME), text(suggestion.findViewById(R.id.text)));
        click(suggestion.findViewById(R.id.button_accept));
        assertFalse(suggestion.isShowing());

        EnterCodeActivity enterCode = next(EnterCodeActivity.class);
        // A resend straight away fails with the time toast. Only after the clock moves past a
        // minute does the next resend succeed.
        click(enterCode, R.id.enter_code_resend);
        toast(R.string.code_sent_again_failure_time);
        // Taken before the successful resend, so it becomes the old code that must then be
        // rejected.
        String firstCode = ApiServer.lastCode(ME);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        click(enterCode, R.id.enter_code_resend);
        toast(R.string.code_sent_again);
        // the first code is no longer valid
        type(enterCode, R.id.code_edt, firstCode);
        click(enterCode, R.id.enter_code_ueberpruefen);
        toast(R.string.toast_invalid_code);
        type(enterCode, R.id.code_edt, ApiServer.lastCode(ME));
        click(enterCode, R.id.enter_code_ueberpruefen);
        next(ChatsActivity.class);
    }

    @Test
    public void badNumberGivesToastPhone() throws Exception {
        LoginActivity login = openLogin();
        // "12" is turned down once the suggestion is skipped.
        type(login, R.id.login_telefonnummer, "12");
        click(login, R.id.login_ok_button);
        Dialog suggestion = ShadowDialog.getLatestDialog();
        click(suggestion.findViewById(R.id.button_skip));
        assertFalse(suggestion.isShowing());
        toast(R.string.toast_phone);
    }

    @Test
    public void registerUnknownNumber() throws Exception {
        RegistrationActivity registration = openRegistration();
        // The phone field is hidden, as the number was already entered on the login screen.
        assertEquals(View.GONE, registration.findViewById(R.id.register_telefon_layout).getVisibility());
        type(registration, R.id.register_username, "Anna");
        click(registration, R.id.register_ok);
        // "Anna" is rejected as too short, and "Anna Lena" gets through.
        toast(R.string.toast_username_too_short);
        type(registration, R.id.register_username, "Anna Lena");
        click(registration, R.id.register_ok);

        EnterCodeActivity enterCode = next(EnterCodeActivity.class);
        type(enterCode, R.id.code_edt, ApiServer.lastCode(ME));
        click(enterCode, R.id.enter_code_ueberpruefen);
        next(ChatsActivity.class);
    }

    @Test
    public void registerTakenNumber() throws Exception {
        RegistrationActivity registration = openRegistration();
        // someone else registers the number meanwhile
        http("POST", "/users", null, new JSONObject().put("phone", ME).put("username", "Someone Else"));
        type(registration, R.id.register_username, "Anna Lena");
        click(registration, R.id.register_ok);
        toast(R.string.toast_user_already_exists);
    }

    @Test
    public void verifyAccountNotYetVerified() throws Exception {
        // The account exists but was never verified, so login goes straight to code entry.
        http("POST", "/users", null, new JSONObject().put("phone", ME).put("username", "Me Myself"));
        LoginActivity login = openLogin();
        type(login, R.id.login_telefonnummer, "1701234567");
        click(login, R.id.login_ok_button);

        EnterCodeActivity enterCode = next(EnterCodeActivity.class);
        // The clock moves before the first code is read, so the resend below is allowed at once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        String firstCode = ApiServer.lastCode(ME);
        click(enterCode, R.id.enter_code_resend);
        toast(R.string.code_sent_again);
        type(enterCode, R.id.code_edt, firstCode);
        click(enterCode, R.id.enter_code_ueberpruefen);
        toast(R.string.toast_invalid_code);
        type(enterCode, R.id.code_edt, ApiServer.lastCode(ME));
        click(enterCode, R.id.enter_code_ueberpruefen);
        next(ChatsActivity.class);
    }

    @Test
    public void facebookSignInAddsPhoneAndReturns() throws Exception {
        EnterCodeActivity enterCode = facebookWithPhone();
        type(enterCode, R.id.code_edt, ApiServer.lastCode(ME));
        click(enterCode, R.id.enter_code_ueberpruefen);
        ChatsActivity chats = next(ChatsActivity.class);

        // logging out also logs out of Facebook and shows the notice
        click(chats, R.id.actionbar_settings);
        click(next(SettingsActivity.class), R.id.account_layout);
        click(next(SettingsAccountActivity.class), R.id.acc_logout_layout);
        // Confirms the logout with the dialog's positive button.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        LoginActivity login = next(LoginActivity.class);
        notice(R.string.dialog_signout);
        // The Facebook access token has been cleared by the logout.
        assertNull(AccessToken.getCurrentAccessToken());

        // The account now has a phone number, so a second Facebook sign-in passes through the
        // splash screen to the chats without a code.
        click(login, R.id.login_facebook_button);
        next(SplashActivity.class);
        next(ChatsActivity.class);
    }

    @Test
    public void facebookWithPhoneOfAnotherAccount() throws Exception {
        account(ME, "Me Myself");
        // The number given already belongs to Me's account, so it is refused with a toast.
        facebookSignInGivingPhone();
        toast(R.string.toast_registration_phonenumber_already_in_use);
    }

    @Test
    public void deletedAccountNotice() throws Exception {
        account(ME, "Me Myself");
        // logIn types the number and returns the chat list, whose settings button is clicked.
        click(logIn("1701234567"), R.id.actionbar_settings);
        click(next(SettingsActivity.class), R.id.account_layout);
        click(next(SettingsAccountActivity.class), R.id.acc_delete_layout);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        next(LoginActivity.class);
        notice(R.string.dialog_delete_account);
    }

    @Test
    public void expiredTokenIsRefreshedAndRequestGoesOn() throws Exception {
        EnterCodeActivity enterCode = facebookWithPhone();
        String firstCode = ApiServer.lastCode(ME);
        // Tokens expire before the resend, which must refresh its token and still go on to send a
        // new code.
        ApiServer.expireTokens();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        click(enterCode, R.id.enter_code_resend);
        toast(R.string.code_sent_again);
        assertFalse(firstCode.equals(ApiServer.lastCode(ME)));

        // Expired again, so the verify request also has to refresh first.
        ApiServer.expireTokens();
        type(enterCode, R.id.code_edt, ApiServer.lastCode(ME));
        click(enterCode, R.id.enter_code_ueberpruefen);
        next(ChatsActivity.class);
    }

    @Test
    public void refreshOfDeletedAccountLogsOut() throws Exception {
        account(ME, "Me Myself");
        logIn("1701234567");
        // the account is deleted from another device; the chats' next request fails to refresh
        http("POST", "/auth/code", null, new JSONObject().put("phone", ME));
        // A second session is made with a fresh code, and that session deletes the account.
        String other = http("POST", "/auth", null, new JSONObject().put("phone", ME).put("login_code", ApiServer.lastCode(ME)))
                .getString("auth_token");
        http("DELETE", "/users/me", other, null);
        // The chat list's next request cannot refresh for the deleted account, so the app returns
        // to login and shows the forced sign-out notice.
        next(LoginActivity.class);
        notice(R.string.dialog_signout_force);
    }

    // ---- helpers

    private LoginActivity openLogin() throws Exception {
        launch();
        return next(LoginActivity.class);
    }

    private RegistrationActivity openRegistration() throws Exception {
        LoginActivity login = openLogin();
        // The number has no account, so the OK button leads to registration.
        type(login, R.id.login_telefonnummer, "1701234567");
        click(login, R.id.login_ok_button);
        return next(RegistrationActivity.class);
    }

    /** A new Facebook user, asked for the phone number, gives it. */
    private void facebookSignInGivingPhone() throws Exception {
        // A new Facebook user is first sent to the phone entry screen.
        click(openLogin(), R.id.login_facebook_button);
        EnterPhoneActivity enterPhone = next(EnterPhoneActivity.class);
        type(enterPhone, R.id.phone_edt, ME);
        click(enterPhone, R.id.enter_phone_registrieren);
    }

    private EnterCodeActivity facebookWithPhone() throws Exception {
        facebookSignInGivingPhone();
        return next(EnterCodeActivity.class);
    }

    private JSONObject http(String method, String path, String token, JSONObject body) throws Exception {
        return new JSONObject(reply(method, path, token, body));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private void click(View view) {
        tap(view);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Waits for the toast with this text. */
    private void toast(int string) throws Exception {
        final String expected = app.getString(string);
        // waitFor, from AppTestBase, keeps checking until the latest toast shows the expected
        // text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** LoginActivity's notice: the message shown, then left with its button. */
    private void notice(int string) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The notice reuses the password dialog's message view and OK button.
        assertEquals(app.getString(string), text(dialog.findViewById(R.id.dialog_password_message)));
        click(dialog.findViewById(R.id.dialog_password_button_ok));
        assertFalse(dialog.isShowing());
    }
}
