/*
 * Provides one lazily built Picasso instance per process and loads images into views cache-first.
 * loadImage first asks Picasso to load offline from its caches only. On failure it retries over
 * the network with the memory cache bypassed. The caller's callback sees success from either path,
 * or the error from the network attempt.
 */
package de.norsavex.sl.utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

public class PicassoHelper {

    private Picasso mPicassoInstance;
    private Context mContext;

    private static PicassoHelper msInstance;

    private PicassoHelper(@NonNull Context context) {
        // Keeps only the application context, so the singleton does not hold the Activity it may
        // have been created from.
        this.mContext = context.getApplicationContext();
        Picasso.Builder builder = new Picasso.Builder(this.mContext);
        // Integer.MAX_VALUE is the downloader's disk cache size in bytes, which leaves that cache
        // effectively unbounded.
        builder.downloader(new OkHttpDownloader(this.mContext, Integer.MAX_VALUE));
        Picasso p = builder.build();
        p.setIndicatorsEnabled(false);
        p.setLoggingEnabled(false);
        mPicassoInstance = p;
    }

    public static PicassoHelper getInstance(@NonNull Context context) {
        if (PicassoHelper.msInstance == null) {
            PicassoHelper.msInstance = new PicassoHelper(context);
        }

        return PicassoHelper.msInstance;
    }

    public static Picasso getPicassoInstance(Context context) {
        PicassoHelper helper = getInstance(context);
        return helper.mPicassoInstance;
    }

    public void loadImage(@NonNull final String pathOrUrl, @NonNull final ImageView imageView, @Nullable final Callback callback) {
        this.loadImageFromCache(pathOrUrl, imageView, new Callback() {

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError() {
                loadImageFromNetwork(pathOrUrl, imageView, callback);
            }
        });
    }

    /**
     * Any exception thrown while starting the load is reported through callback.onError when a
     * callback is given.
     */
    public void loadImageFromCache(@NonNull String pathOrUrl, @NonNull ImageView imageView, @Nullable Callback callback) {
        try {
            mPicassoInstance.load(pathOrUrl).networkPolicy(NetworkPolicy.OFFLINE).into(imageView, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError();
            }
        }
    }

    public void loadImageFromNetwork(@NonNull String pathOrUrl, @NonNull ImageView imageView, @Nullable Callback callback) {
        try {
            // NO_CACHE skips both reading from and storing into the memory cache, so the image is
            // fetched again rather than served from memory.
            mPicassoInstance.load(pathOrUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError();
            }
        }
    }

}
