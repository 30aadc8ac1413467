/*
 * A compound button that shows a themed icon over a tinted background and fades in an
 * indeterminate progress bar while a click is being handled. The icon, progress drawable and theme
 * come from XML attributes, with the current app theme as the default theme. Clicks are routed to
 * the inner icon view, ignored while loading, and by default put the button into the loading state
 * before calling the listener; the caller ends it with setLoading(false). Touches are forwarded to
 * both image views.
 */
package de.norsavex.sl.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.norsavex.sl.R;
import de.norsavex.sl.application.theme.SLTheme;
import de.norsavex.sl.application.theme.SLThemeManager;

public class ProgressButton extends RelativeLayout {

    private ImageView image, imageBackground;
    private ProgressBar progressBar;
    private boolean loading;
    private int resID_picture, resID_progress_drawable;
    private SLTheme theme;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProgressButton,
                0, 0);
        try {
            // Unset attributes fall back to the current theme, the arrow picture and the default
            // progress drawable.
            theme = SLTheme.from(a.getInt(R.styleable.ProgressButton_buttonTheme, SLThemeManager.getInstance().getCurrentThemeValue(getContext())));
            resID_picture = a.getResourceId(R.styleable.ProgressButton_picture, R.drawable.sl_loginpfeil);
            resID_progress_drawable = a.getResourceId(R.styleable.ProgressButton_progressDrawable, R.drawable.progress_button);
        } catch (Exception e) {
            Log.e("ProgressBtnView", e.getMessage());
        }
        a.recycle();

        // In the layout editor nothing is inflated, so the child view fields stay null.
        if (!isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.sl_progress_button, this, true);
            image = (ImageView) findViewById(R.id.ok_button);
            imageBackground = (ImageView) findViewById(R.id.ok_button_background);
            progressBar = (ProgressBar) findViewById(R.id.ok_button_progress);

            image.setImageResource(resID_picture);
            progressBar.setIndeterminateDrawable(getResources().getDrawable(resID_progress_drawable));
            image.setColorFilter(SLThemeManager.getTextColorContrast(getContext(), theme));
            imageBackground.setColorFilter(SLThemeManager.getColorPrimary(getContext(), theme));

            image.setClickable(true);
            // Starts idle: progress bar hidden, icon fully opaque and clickable.
            setLoading(false);
        }
    }

    /**
     * Loading fades the bar in and dims icon and background to 40 % over 250 ms, blocking clicks
     * at once; ending it fades the bar out after a 100 ms delay and makes the icon clickable only
     * when that fade ends.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            progressBar.animate().alpha(1f).setDuration(250).start();
            image.setClickable(false);
            image.animate().alpha(.4f).setDuration(250).start();
            imageBackground.animate().alpha(.4f).setDuration(250).start();
        } else {
            progressBar.animate().alpha(0f).setDuration(250).setStartDelay(100).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    image.setClickable(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
            image.animate().alpha(1f).setDuration(250).start();
            imageBackground.animate().alpha(1f).setDuration(250).start();
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {
        setOnClickListener(l, false);
    }

    public void setOnClickListener(final OnClickListener l, final boolean suppressLoadingAnimation) {
        // The container's own listener is cleared so only the icon's wrapper handles clicks; the
        // loading flag blocks repeated clicks until setLoading(false).
        super.setOnClickListener(null);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loading) {
                    if (!suppressLoadingAnimation) {
                        setLoading(true);
                    }
                    if (l != null)
                        l.onClick(v);
                }
            }
        });
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // Listeners go on both image views, which receive every touch through dispatchTouchEvent.
        image.setOnTouchListener(l);
        imageBackground.setOnTouchListener(l);
    }

    /**
     * Every touch is handed to both image views, through their touch listeners, and always
     * consumed, so normal child dispatch never runs.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        image.dispatchTouchEvent(ev);
        imageBackground.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        image.setClickable(value);
        // Disabling also sets loading, so the click wrapper ignores clicks even if the icon
        // becomes clickable again; enabling clears it without touching the progress bar.
        loading = !value;
    }

    private void setEnableAll(View v, boolean enable) {
        v.setEnabled(enable);
        v.setFocusable(enable);
        v.setClickable(enable);

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setEnableAll(((ViewGroup) v).getChildAt(i), enable);
            }
        }

        v.invalidate();
    }

}
