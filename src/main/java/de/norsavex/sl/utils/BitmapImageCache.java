/*
 * Keeps decoded bitmaps in one process-wide LRU cache, bounded to an eighth of the maximum heap
 * and measured in kilobytes. The first instance creates the cache and later instances reuse it.
 * Reads drop entries whose bitmap has been recycled. Writes ignore empty keys and remove the key
 * when given an unusable bitmap.
 */
package de.norsavex.sl.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapImageCache {
    private static LruCache<String, Bitmap> imageCache;

    public BitmapImageCache() {
        if (imageCache == null) {
            // Maximum heap in kilobytes; exceeding this amount will throw an OutOfMemory
            // exception.
            final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemoryKb / 8;
            // sizeOf reports kilobytes to match cacheSize. For example, a 256 MB heap gives a
            // 32768 KB budget, and a 1000x1000 ARGB_8888 bitmap of 4,000,000 bytes counts as 3906.
            imageCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount() / 1024;
                }
            };
        }
    }

    public synchronized Bitmap getImageFromCache(String key) {
        Bitmap bmp = imageCache.get(key);
        if (!isBitmapUsable(bmp)) {
            bmp = null;
            imageCache.remove(key);
        }
        return bmp;
    }

    /**
     * Inserts only when no usable bitmap is cached under the key, so an existing usable entry is
     * never replaced here.
     */
    public synchronized void addImageToCache(String key, Bitmap image) {
        if (getImageFromCache(key) == null) {
            this.addImageToCacheOverride(key, image);
        }
    }

    public synchronized void addImageToCacheOverride(String key, Bitmap image) {
        if (!TextUtils.isEmpty(key)) {
            if (isBitmapUsable(image)) {
                imageCache.put(key, image);
            } else {
                imageCache.remove(key);
            }
        }
    }

    public static boolean isBitmapUsable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }
}
