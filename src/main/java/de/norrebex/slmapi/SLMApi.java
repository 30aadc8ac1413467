/*
 * Keeps one process-wide instance whose development flag makes API choose between the development
 * and production hosts. The flag starts from the value saved by SessionCache. Until getInstance
 * has run, isDevelopment returns false and getSLMApiContext returns null. The setters change
 * memory only, and savePreferences stores the flag.
 */
package de.norrebex.slmapi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import de.norrebex.slmapi.cache.SessionCache;

import java.util.UUID;

public class SLMApi {

    private static SLMApi msInstance;

    private boolean development = true;
    private boolean printGetUrl = false;

    private Context mContext;

    /**
     * The environment is restored from the saved preferences.
     */
    private SLMApi(@NonNull Context context) {
        mContext = context;
        this.development = SessionCache.isDevelopment(context);
    }

    public static SLMApi getInstance(@NonNull Context context) {
        // Not synchronized, and only the first Context is kept; contexts passed on later calls are
        // ignored.
        if (msInstance == null) {
            msInstance = new SLMApi(context);
        }
        return msInstance;
    }

    public SLMApi setProductionEnvironment() {
        development = false;
        return this;
    }

    public SLMApi setDevelopmentEnvironment() {
        development = true;
        return this;
    }

    public static String getDeviceUUID(@NonNull Context context) {
        String uuid;
        try {
            uuid = SessionCache.getInstanceToken(context);
            // A missing token is generated once and stored. If any exception occurs, "unknown" is
            // returned and nothing is stored, so a later call tries again.
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                SessionCache.setInstanceToken(context, uuid);
                Log.e("INSTANCE_TOKEN", "new instance token set: " + uuid);
            }
        } catch (Exception e) {
            uuid = "unknown";
        }
        return uuid;
    }

    public SLMApi savePreferences(@NonNull Context context) {
        SessionCache.setDevelopment(context, development);
        return this;
    }

    public static boolean isDevelopment() {
        return msInstance != null && msInstance.development;
    }

    public boolean shouldPrintGetUrl() {
        return printGetUrl;
    }

    public SLMApi setPrintGetUrl(boolean printGetUrl) {
        this.printGetUrl = printGetUrl;
        return this;
    }


    public @Nullable
    static Context getSLMApiContext() {
        return msInstance != null ? msInstance.mContext : null;
    }
}
