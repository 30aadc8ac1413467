/*
 * Divider decoration for a RecyclerView: getItemOffsets reserves a strip offsetPx high under each
 * item that has a later item, and onDraw paints the drawable into those strips. Both decide
 * through hasDividerBelow, so the reserved space and the painted strips match item for item. The
 * drawable is loaded from the list's context on the first draw, because the constructor only
 * receives a resource id.
 */
package de.norsavex.sl.utils;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves offsetPx of space below every item but the last and draws the divider drawable into it,
 * across the list's width inside its padding.
 */
public class RecyclerViewDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int drawableRes;
    /**
     * Protected so subclasses can read or change the strip height; it is read again on every
     * layout and every draw.
     */
    protected int offsetPx;
    /**
     * Null until the first onDraw resolves drawableRes.
     */
    private Drawable mDrawable;

    public RecyclerViewDividerItemDecoration(int drawableRes, int offsetPx) {
        this.drawableRes = drawableRes;
        this.offsetPx = offsetPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (hasDividerBelow(view, parent, state)) {
            outRect.set(0, 0, 0, offsetPx);
        } else {
            // Also set for the last item and for children without a position, so they get no
            // bottom space.
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDrawable == null) {
            mDrawable = ContextCompat.getDrawable(parent.getContext(), drawableRes);
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDividerBelow(child, parent, state)) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the margin and the translation keeps the divider under the child while it
            // animates, e.g. bottom 200, margin 4 and translationY 10.4 give a strip from 214 to
            // 214 + offsetPx.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            drawDividerDrawableInBounds(left, top, right, top + offsetPx, c);
        }
    }

    /**
     * Draws the drawable given to the constructor; subclasses draw their own.
     */
    protected void drawDividerDrawableInBounds(int left, int top, int right, int bottom, Canvas c) {
        // Nothing is drawn when the resource gave no drawable.
        if (mDrawable == null) return;
        mDrawable.setBounds(left, top, right, bottom);
        mDrawable.draw(c);
    }

    private boolean hasDividerBelow(View child, RecyclerView parent, RecyclerView.State state) {
        // With 5 items, positions 0 to 3 get a divider and position 4 does not; a child with
        // NO_POSITION gets none.
        int position = parent.getChildAdapterPosition(child);
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }
}
