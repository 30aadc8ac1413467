package de.norsavex.sl;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.facebook.soloader.SoLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import de.norrebex.slmapi.API;
import de.norrebex.slmapi.cache.SessionCache;
import de.norsavex.sl.activities.chats.ChatsActivity;
import de.norsavex.sl.activities.login.EnterCodeActivity;
import de.norsavex.sl.activities.login.LoginActivity;
import de.norsavex.sl.activities.registration.RegistrationActivity;
import de.norsavex.sl.application.PushCallback;
import de.norsavex.sl.databases.WordsDB;
import de.norsavex.sl.services.MessagePollingService;
import de.norsavex.sl.services.MessagePollingState;
import de.norsavex.sl.utils.MessageChangedObserver;
import standin.api.ApiServer;
import standin.contacts.ContactsProvider;
import standin.media.MediaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host side of the app's tests: the stand-in API server, SLApplication created from the
 * manifest (after SoLoader's test mode, which Fresco needs under Robolectric), and the way Android
 * starts and follows activities.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    protected String server;
    protected Application app;
    /** The screens started, each with whether it is stopped. */
    private final Map<ActivityController<?>, Boolean> started = new LinkedHashMap<>();

    @Before
    public void startHost() throws Exception {
        SoLoader.setInTestMode();
        server = ApiServer.start(0);
        System.setProperty(API.SERVER_URL_PROPERTY, server);
        app = RuntimeEnvironment.getApplication();
        // the device's contacts and gallery, which Robolectric has not
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // a fresh install runs in a fresh process: Robolectric keeps the app's static state between
        // tests, and a sync or binding that an earlier test left open would block this one
        ((List<?>) ReflectionHelpers.getStaticField(WordsDB.class, "listenersList")).clear();
        ReflectionHelpers.setStaticField(MessagePollingService.class, "msBinder", null);
        ReflectionHelpers.setStaticField(MessagePollingService.class, "msServiceBound", false);
        ReflectionHelpers.setStaticField(MessagePollingState.class, "msInstance", null);
        ((java.util.Set<?>) ReflectionHelpers.getStaticField(PushCallback.class, "registeredListeners")).clear();
        ((java.util.Set<?>) ReflectionHelpers.getStaticField(MessageChangedObserver.class, "listeners")).clear();
        // the library keeps its session in memory too
        SessionCache.setCurrentSession(app, null);
        SessionCache.setAuthToken(app, null);
        SessionCache.setRefreshToken(app, null);
    }

    @After
    public void stopHost() {
        // lets the last tap's debounce end (ButterKnife keeps it in a static)
        shadowOf(Looper.getMainLooper()).idle();
        // the screens close as Android would close them, so that none works on into the next test
        for (ActivityController<?> screen : started.keySet()) {
            try {
                if (!started.get(screen)) screen.pause().stop();
                screen.destroy();
            } catch (RuntimeException alreadyGone) { }
        }
        ApiServer.stop();
        System.clearProperty(API.SERVER_URL_PROPERTY);
    }

    /** The polling service, which Android creates when an activity binds it. */
    protected ServiceController<MessagePollingService> pollingService() {
        ServiceController<MessagePollingService> polling = Robolectric.buildService(MessagePollingService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessagePollingService.class),
                polling.get().onBind(new Intent(app, MessagePollingService.class)));
        return polling;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity as the launcher would. */
    protected Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        assertNotNull("no launcher activity", info);
        main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity splash = start(main);
        // Robolectric's device has no Play services: the user leaves the dialog that says so
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().cancel();
        }
        return splash;
    }

    /** A new user signs up from the launcher with a German mobile number and reaches the chat list. */
    protected ChatsActivity signUp(String number, String name) throws Exception {
        launch();
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_telefonnummer)).setText(number);
        tap(login.findViewById(R.id.login_ok_button));
        RegistrationActivity registration = next(RegistrationActivity.class);
        ((EditText) registration.findViewById(R.id.register_username)).setText(name);
        tap(registration.findViewById(R.id.register_ok));
        EnterCodeActivity enterCode = next(EnterCodeActivity.class);
        ((EditText) enterCode.findViewById(R.id.code_edt)).setText(ApiServer.lastCode("+49" + number));
        tap(enterCode.findViewById(R.id.enter_code_ueberpruefen));
        return next(ChatsActivity.class);
    }

    /** A verified account, made on the stand-in server as its owner's phone would; returns its session. */
    protected JSONObject account(String phone, String name) throws Exception {
        reply("POST", "/users", null, new JSONObject().put("phone", phone).put("username", name));
        return new JSONObject(reply("POST", "/users/me/verifyNoAuth", null,
                new JSONObject().put("phone", phone).put("code", ApiServer.lastCode(phone))));
    }

    /** A user of the app logs in from the launcher with a German mobile number and reaches the chat list. */
    protected ChatsActivity logIn(String number) throws Exception {
        launch();
        enterCode(next(LoginActivity.class), number);
        return next(ChatsActivity.class);
    }

    /** On the login screen, the user gives the number and then the code that the server sent. */
    protected void enterCode(LoginActivity login, String number) throws Exception {
        ((EditText) login.findViewById(R.id.login_telefonnummer)).setText(number);
        tap(login.findViewById(R.id.login_ok_button));
        EnterCodeActivity enterCode = next(EnterCodeActivity.class);
        ((EditText) enterCode.findViewById(R.id.code_edt)).setText(ApiServer.lastCode("+49" + number));
        tap(enterCode.findViewById(R.id.enter_code_ueberpruefen));
    }

    /** Taps a view as a user would; a ProgressButton takes its taps on its picture. */
    protected void tap(View view) {
        // ButterKnife lets the next click through only once the main looper has run
        shadowOf(Looper.getMainLooper()).idle();
        View picture = view.findViewById(R.id.ok_button);
        (picture != null ? picture : view).performClick();
    }

    /** Sends a request to the stand-in server as another device would; returns its reply (200 expected). */
    protected String reply(String method, String path, String token, JSONObject body) throws Exception {
        return send(method, server + path, token, "application/json", body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a request with a body of the given type, if any, to the URL; returns its reply (200 expected). */
    protected String send(String method, String url, String token, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "{}";
        }
    }

    /**
     * Marks a message read as another device of its recipient would, before the app fetches it: the
     * app then sends no read receipt, whose reply would put a fresh copy in place of a row that a
     * test taps, long-presses or deletes.
     */
    protected void markRead(JSONObject message, String recipientToken) throws Exception {
        reply("PUT", "/messages/" + message.getString("_id"), recipientToken, new JSONObject().put("read", true));
    }

    /**
     * Creates, starts and resumes the activity that the intent names. As on Android, the screens
     * below it pause and stop, and those finished, or all of them on a cleared task, are destroyed.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) throws Exception {
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        for (ActivityController<?> screen : new ArrayList<>(started.keySet())) {
            if (!started.get(screen)) screen.pause().stop();
            started.put(screen, true);
            if (clearTask || screen.get().isFinishing()) {
                screen.destroy();
                started.remove(screen);
            }
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        started.put(screen, false);
        return screen.get();
    }

    /** Waits (idling the main looper, where Volley delivers) for the next activity started, and starts it. */
    protected <T extends Activity> T next(final Class<T> expected) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            fail("expected " + expected.getName() + " but started " + started[0].getComponent().getClassName());
        }
        return start(started[0]);
    }

    /** The user answers the permission request the activity made last (the system's dialog), for that one permission. */
    protected ShadowActivity.PermissionsRequest answer(Activity activity, String permission, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(permission), Arrays.asList(request.requestedPermissions));
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        return request;
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}
