/*
 * Draws the separator between chat rows: a line from the left edge to just before a centered
 * circle drawable, then the circle itself, then a second line from just after the circle to the
 * right edge. The constructor converts the dp sizes to pixels once and sets the inherited
 * offsetPx. The drawing callback places all three pieces from those pixel values.
 */
package de.norsavex.sl.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import de.norsavex.sl.R;
import de.norsavex.sl.utils.AndroidUtils;
import de.norsavex.sl.utils.RecyclerViewDividerItemDecoration;

public class ChatsAdapterItemDivider extends RecyclerViewDividerItemDecoration {

    protected int dividerMargin;
    protected int sizeCircle;
    protected Context mContext;

    /**
     * dividerMarginDp: horizontal padding of the chat item
     * offsetPx: at which point does the item start
     */
    public ChatsAdapterItemDivider(Context context, int chatIconSize, int dividerMarginDp) {
        super(R.drawable.sl_listdivider_chatitems, 0);
        mContext = context;
        dividerMargin = dpToPx(dividerMarginDp);
        sizeCircle = dpToPx(chatIconSize);
        // offsetPx is both margins plus the circle, e.g. 16 px margins and a 40 px circle give 72
        // px.
        offsetPx = dividerMargin * 2 + sizeCircle;
    }

    @Override
    protected void drawDividerDrawableInBounds(int left, int top, int right, int bottom, Canvas c) {
        int width = right - left;

        // Centers the circle horizontally. With left 0, right 400, a 40 px circle and 16 px
        // margins, circleLeft is 180 and circleRight is 220, so the left line ends at 164 and the
        // right line starts at 236.
        int circleLeft = width / 2 + left - sizeCircle/2;
        int circleRight = circleLeft + sizeCircle;

        int middle = top + dividerMargin + sizeCircle/2;

        int leftLine1End = circleLeft - dividerMargin;
        int rightLine2Start = circleRight + dividerMargin;

        // The line is built from two quarter-dp halves around the circle's vertical center, so its
        // thickness follows screen density.
        int halfLineBelow = AndroidUtils.dpToPx(mContext,.25f);
        int halfLineAbove = AndroidUtils.dpToPx(mContext,.25f);


        int y1 = middle - halfLineAbove;
        int y2 = middle + halfLineBelow;

        Drawable lineDrawable = ContextCompat.getDrawable(mContext, R.drawable.sl_listdivider_simple);
        lineDrawable.setBounds(left, y1, leftLine1End, y2);
        lineDrawable.draw(c);

        Drawable circleDrawable = ContextCompat.getDrawable(mContext, R.drawable.sl_listdivider_chatitems);
        circleDrawable.setBounds(circleLeft, top+dividerMargin, circleRight, bottom-dividerMargin);
        circleDrawable.draw(c);

        // The right segment reuses the same line drawable by moving its bounds after the first
        // draw.
        lineDrawable.setBounds(rightLine2Start, y1, right, y2);
        lineDrawable.draw(c);
    }

    protected int dpToPx(int dp) {
        return AndroidUtils.dpToPx(mContext,dp);
    }

}
