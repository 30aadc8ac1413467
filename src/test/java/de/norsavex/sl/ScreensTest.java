package de.norsavex.sl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;

import de.norrebex.slmapi.cache.SessionCache;
import de.norsavex.sl.activities.chats.ChatMessagesActivity;

import static org.junit.Assert.assertNotNull;

/**
 * Every screen of the manifest opens with its layout: ButterKnife and findViewById find each view
 * that the screen binds, of the type it binds (a missing or mistyped view throws in onCreate).
 */
public class ScreensTest extends AppTestBase {

    @Test
    public void everyScreenInflatesWithItsBoundViews() throws Exception {
        signUp("1701234568", "Screens User");
        String ownId = SessionCache.getCurrentSession(app).getUser().get_id();
        ActivityInfo[] screens = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo screen : screens) {
            if (!screen.name.startsWith(app.getPackageName()) || screen.name.endsWith(".SplashActivity")) continue;
            Intent intent = new Intent().setClassName(app, screen.name)
                    .putExtra(ChatMessagesActivity.EXTRA_CHAT_ID, ownId).putExtra("userId", ownId)
                    .putExtra("phone", "+49 1701234568").putExtra("access_token", "token");
            Activity activity = start(intent);
            assertNotNull(screen.name, activity.getWindow().getDecorView());
        }
    }
}
