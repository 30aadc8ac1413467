package de.norsavex.sl.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

public class ViewUtils {

    /**
     * Darkening laid over a pressed view's background.
     */
    private static final int PRESSED_BACKGROUND_COLOR = Color.argb(60, 0, 0, 0);

    /**
     * Press feedback: the background darkens while a clickable view is pressed. Only a touch
     * listener is set and it never consumes the touch, so click listeners (e.g. ButterKnife's)
     * stay. A view without background gets no feedback.
     */
    public static void setOnClickBackgroundColorAnimation(View... views) {
        for (View view : views) {
            if (view == null) continue;
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Drawable background = v.getBackground();
                    if (background == null) return false;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // A view that isn't clickable gets no UP, so it is never darkened.
                            if (v.isClickable()) {
                                background.setColorFilter(PRESSED_BACKGROUND_COLOR, PorterDuff.Mode.SRC_ATOP);
                                v.invalidate();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            background.clearColorFilter();
                            v.invalidate();
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Press feedback for text: a pressed clickable TextView (or Button) shows its text at half
     * opacity. Like the background variant it leaves click listeners alone; other views are
     * skipped.
     */
    public static void setOnClickTextColorAnimation(View... views) {
        for (View view : views) {
            if (!(view instanceof TextView)) continue;
            view.setOnTouchListener(new View.OnTouchListener() {
                private ColorStateList mOriginalColors;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    TextView textView = (TextView) v;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            if (v.isClickable() && mOriginalColors == null) {
                                mOriginalColors = textView.getTextColors();
                                int color = textView.getCurrentTextColor();
                                textView.setTextColor(Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color)));
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (mOriginalColors != null) {
                                textView.setTextColor(mOriginalColors);
                                mOriginalColors = null;
                            }
                            break;
                    }
                    return false;
                }
            });
        }
    }

    public static void setViewsVisibility(View[] views, int visibility) {
        for (View view : views) {
            if (view != null) view.setVisibility(visibility);
        }
    }

    /**
     * A disabled view is shown at 40 % opacity.
     */
    public static void setButtonViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    public static void showViews(View... views) {
        setViewsVisibility(views, View.VISIBLE);
    }

    /**
     * All views run the one animation object.
     */
    public static void setAnimationOnViews(Animation animation, View... views) {
        for (View view : views) {
            if (view != null) view.startAnimation(animation);
        }
    }
}
