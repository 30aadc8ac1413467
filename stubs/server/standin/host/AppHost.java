// STAND-IN host: Robolectric as the device that runs the app (README: "Start the app").
package standin.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.norsavex.sl.AppTestBase;
import de.norsavex.sl.R;
import standin.api.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN host: runs the app in Robolectric the way Android would (README: "Start the app").
 * It starts the stand-in API server, points the app at it, launches the manifest's MAIN/LAUNCHER
 * activity with the manifest's application, and prints each screen reached with its visible texts.
 * With -Dhost.phone=NUMBER (national digits, country +49) a user signs up or logs in through the
 * screens, as a person would, and the app is then started again from the launcher.
 */
public class AppHost extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = follow(launch());
        String phone = System.getProperty("host.phone");
        if (phone == null || phone.isEmpty()) return;
        String name = System.getProperty("host.name", "Host User");

        type(screen, R.id.login_telefonnummer, phone);
        click(screen, R.id.login_ok_button);
        for (int step = 0; step < 8 && !screen.getClass().getSimpleName().equals("ChatsActivity"); step++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.button_accept) != null) {
                dialog.findViewById(R.id.button_accept).performClick();
            }
            screen = follow(screen);
            if (screen.findViewById(R.id.register_username) != null) {
                type(screen, R.id.register_username, name);
                click(screen, R.id.register_ok);
            } else if (screen.findViewById(R.id.code_edt) != null) {
                String number = screen.getIntent().getStringExtra("phone");
                type(screen, R.id.code_edt, ApiServer.lastCode(number));
                click(screen, R.id.enter_code_ueberpruefen);
            }
        }
        System.out.println("[host] the app is started again from the launcher");
        follow(launch());
    }

    /** Follows the screens that the app opens until none follows; prints each. */
    private Activity follow(Activity screen) throws Exception {
        print(screen);
        while (true) {
            final android.content.Intent[] next = new android.content.Intent[1];
            try {
                waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
            } catch (AssertionError timedOut) {
                return screen;
            }
            screen = start(next[0]);
            print(screen);
        }
    }

    private void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void click(Activity screen, int id) {
        System.out.println("[host] tap " + screen.getResources().getResourceEntryName(id));
        tap(screen.findViewById(id));
    }

    private void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("\n  dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        }
        System.out.println("[host] screen " + screen.getClass().getName() + texts);
    }

    private void collect(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) texts.append("\n  | ").append(shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
