/*
 * Checks where the launch screen sends the user, running against a local ApiServer. Each test
 * either keeps the server's current data or calls serveUpdate to write an update.json with chosen
 * sections. It then launches the app and checks which screen follows and which extras or
 * notification it carries. serveUpdate sets both system properties before launch, so it must run
 * before launch to take effect. The @After method clears standin.data after each test.
 */
package de.norsavex.sl.activities.login;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import de.norrebex.slmapi.API;
import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import de.norsavex.sl.activities.ForceUpdateActivity;
import de.norsavex.sl.activities.chats.ChatsActivity;
import standin.api.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    @After
    public void defaultData() {
        System.clearProperty("standin.data");
    }

    /** The stand-in server answers the update check with this reply from now on. */
    private void serveUpdate(String sections) throws Exception {
        // Each call gets its own temp directory holding just translations.json and the update.json
        // built below.
        File data = Files.createTempDirectory("standin").toFile();
        // translations.json is copied unchanged from stubs/server so that it sits next to the
        // custom update.json.
        Files.copy(new File("stubs/server/translations.json").toPath(), new File(data, "translations.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The sections are joined into one object with nothing added, so a caller passing two
        // sections must put the comma between them itself.
        Files.write(new File(data, "update.json").toPath(), ("{" + sections + "}").getBytes("UTF-8"));
        System.setProperty("standin.data", data.getPath());
        // The server is started with port 0, which with standard Java sockets takes any free port.
        // The URL it returns is what API.SERVER_URL_PROPERTY is set to.
        System.setProperty(API.SERVER_URL_PROPERTY, ApiServer.start(0));
    }

    /**
     * Builds one JSON member as text. For example, section("maintenance", 0, "Down") gives
     * "maintenance": {"version": 0, "active": true, "titles": {"en": "Down"}, "descriptions":
     * {"en": "Down text"}}. Only English is given, and the description is always the title plus "
     * text", which the tests check for. Nothing is escaped, so a title must not contain quotes.
     */
    private static String section(String name, int version, String title) {
        return "\"" + name + "\": {\"version\": " + version + ", \"active\": true, \"titles\": {\"en\": \"" + title
                + "\"}, \"descriptions\": {\"en\": \"" + title + " text\"}}";
    }

    @Test
    public void freshInstallReachesLogin() throws Exception {
        launch();
        LoginActivity login = next(LoginActivity.class);
        // With no update section served, the login intent carries no critical_message extra.
        assertFalse(login.getIntent().hasExtra("critical_message"));
    }

    @Test
    public void loggedInUserReachesChats() throws Exception {
        // With an account made first, the launch goes past login straight to the chats.
        signUp("1701234567", "Splash User");
        launch();
        next(ChatsActivity.class);
    }

    @Test
    public void maintenanceAndRequiredUpdateOpenForceUpdate() throws Exception {
        serveUpdate(section("maintenance", 0, "Down"));
        launch();
        Activity maintenance = next(ForceUpdateActivity.class);
        // The default of false makes this fail when the extra is missing, not only when it is
        // false.
        assertTrue(maintenance.getIntent().getBooleanExtra(ForceUpdateActivity.MAINTENANCE_MODE, false));
        assertEquals("Down", ((TextView) maintenance.findViewById(R.id.update_titel)).getText().toString());
        assertEquals(maintenance.getString(R.string.close), ((TextView) maintenance.findViewById(R.id.update_button)).getText().toString());

        // A second serveUpdate replaces the reply with one holding only a required_version section
        // before the next launch.
        serveUpdate(section("required_version", 99, "Required"));
        launch();
        Activity required = next(ForceUpdateActivity.class);
        // Here the default is true, so the assertion passes only if the extra is present and
        // false.
        assertFalse(required.getIntent().getBooleanExtra(ForceUpdateActivity.MAINTENANCE_MODE, true));
        assertEquals("Required text", ((TextView) required.findViewById(R.id.update_text)).getText().toString());
    }

    @Test
    public void criticalUpdateIsShownOnTheNextScreenAndNotified() throws Exception {
        serveUpdate(section("critical_version", 99, "Critical"));
        launch();
        LoginActivity login = next(LoginActivity.class);
        assertEquals("Critical", login.getIntent().getStringExtra("critical_titel"));
        assertEquals("Critical text", login.getIntent().getStringExtra("critical_message"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Besides travelling as extras to the login screen, the critical update is posted as
        // exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // posted to the update library's channel, which exists
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(de.norrebex.petessoupdate.R.string.norrebexUpdate_notification_channel),
                notifications.getNotificationChannel(notice.getChannelId()).getName().toString());
    }
}
