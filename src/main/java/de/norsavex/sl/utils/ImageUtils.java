package de.norsavex.sl.utils;

import android.graphics.Bitmap;

public class ImageUtils {

    /**
     * Scales the bitmap so that its longer side is maxSize, keeping the aspect ratio; e.g. 1200x800
     * with 1000 gives 1000x667. Smaller bitmaps are scaled up. The source is left as it is.
     */
    public static Bitmap getSizedBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width >= height) {
            height = Math.max(1, Math.round(height * (float) maxSize / width));
            width = maxSize;
        } else {
            width = Math.max(1, Math.round(width * (float) maxSize / height));
            height = maxSize;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
