package de.norrebex.petessoupdate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.norrebex.petessoupdate.notifications.JNotificationManager;

/**
 * Tells the user about a recommended update: a notification that opens the app's store page, then
 * the app's listener. The app's own update check hands a recommendation on through
 * {@link #updateRecommended()}.
 */
public class NorrebexUpdate {

    private static final String TAG = "NorrebexUpdate";

    private static NorrebexUpdate sInstance;

    private final Context mContext;
    private Drawable mAppIcon;
    private Drawable mUpdateButtonDrawable;
    private OnUpdateRecommendedListener mOnUpdateRecommendedListener;
    private boolean mDebug = false;

    public interface OnUpdateRecommendedListener {
        void onUpdateRecommended();
    }

    private NorrebexUpdate(Context context) {
        mContext = context;
    }

    /**
     * Replaces any earlier instance. The application context is kept, never an activity.
     */
    public static NorrebexUpdate initialize(Context context) {
        sInstance = new NorrebexUpdate(context.getApplicationContext());
        return sInstance;
    }

    /**
     * Shown as the large icon of the notification.
     */
    public NorrebexUpdate setAppIcon(Drawable appIcon) {
        mAppIcon = appIcon;
        return this;
    }

    public NorrebexUpdate setCustomUpdateButtonDrawable(Drawable updateButtonDrawable) {
        mUpdateButtonDrawable = updateButtonDrawable;
        return this;
    }

    public NorrebexUpdate setOnUpdateRecommendedListener(OnUpdateRecommendedListener listener) {
        mOnUpdateRecommendedListener = listener;
        return this;
    }

    public NorrebexUpdate setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    /**
     * Shows the update notification, then calls the listener. Does nothing before initialize.
     */
    public static void updateRecommended() {
        NorrebexUpdate update = sInstance;
        if (update == null) {
            return;
        }
        Context context = update.mContext;
        String appName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        if (update.mDebug) {
            Log.d(TAG, "update recommended for " + context.getPackageName());
        }
        JNotificationManager.showNotificationUpdateRecommended(context, context.getPackageName(), appName, toBitmap(update.mAppIcon));
        if (update.mOnUpdateRecommendedListener != null) {
            update.mOnUpdateRecommendedListener.onUpdateRecommended();
        }
    }

    /**
     * Null for no drawable or one without a size.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
