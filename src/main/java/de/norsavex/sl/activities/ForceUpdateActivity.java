/*
 * Shows a screen that blocks the app until the user updates it, or that reports maintenance. The
 * caller can replace the title and message through intent extras, and can turn on maintenance mode
 * with a boolean extra. In maintenance mode the only button closes the screen. Otherwise it opens
 * the app's store listing.
 */
package de.norsavex.sl.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.norsavex.sl.R;

public class ForceUpdateActivity extends Activity {

    /**
     * Intent extra keys for the caller. When an extra is missing, the text from the layout stays
     * as it is.
     */
    public static final String UPDATE_TITLE = "update_title";
    public static final String UPDATE_MESSAGE = "update_message";
    public static final String MAINTENANCE_MODE = "maintenance_mode";

    private TextView updateTitel, updateText;
    private Button updateButton;

    /**
     * Set only in onCreate and read by the button listener, so the button's behaviour is fixed
     * once the screen is created.
     */
    private boolean maintenanceActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);


        updateTitel = (TextView) findViewById(R.id.update_titel);
        updateText = (TextView) findViewById(R.id.update_text);
        updateButton = (Button) findViewById(R.id.update_button);

        //Custom title?
        if(getIntent().hasExtra(UPDATE_TITLE)) {
            updateTitel.setText(getIntent().getStringExtra(UPDATE_TITLE));
        }

        //Custom text?
        if(getIntent().hasExtra(UPDATE_MESSAGE)) {
            updateText.setText(getIntent().getStringExtra(UPDATE_MESSAGE));
        }

        //Maintenance mode?
        if(getIntent().hasExtra(MAINTENANCE_MODE)
                && getIntent().getBooleanExtra(MAINTENANCE_MODE,false)) {
            updateButton.setText(R.string.close);
            maintenanceActive = true;
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(maintenanceActive) {
                    finish();
                } else {
                    try {
                        // The market: scheme needs an installed app that handles it. Without one,
                        // startActivity throws ActivityNotFoundException, which is caught, so the
                        // tap does nothing.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.norsavex.sl"));
                        goToMarket.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
