package de.norrebex.petessoupdate.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Knows whether it is in the foreground, so that repeating work can stop when it is not.
 */
public class UpdateSafeAppCompatActivity extends AppCompatActivity {

    private boolean mActivityVisible = false;

    @Override
    protected void onResume() {
        super.onResume();
        mActivityVisible = true;
    }

    @Override
    protected void onPause() {
        mActivityVisible = false;
        super.onPause();
    }

    /**
     * True from onResume until onPause.
     */
    public boolean isActivityVisible() {
        return mActivityVisible;
    }
}
