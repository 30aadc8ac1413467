/*
 * Keeps the session, tokens, development flag and language both in static fields and in one
 * private preferences file, so reads after the first come from memory. Each getter loads its field
 * from preferences only while the field is null. Each setter updates the field and writes through
 * with apply, which stores asynchronously. setCurrentSession keeps the session and both tokens
 * consistent, and UserCache reaches the stored user through getCurrentSession and
 * setCurrentSession.
 */
package de.norrebex.slmapi.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.models.User;

import java.util.Locale;

import org.json.JSONObject;

public class SessionCache {

    private static final String PREFERENCES_NAME = "de.norrebex.slmapi.session-cache.preferences";
    private static final String PREFERENCES_KEY_AUTH_TOKEN = "de.norrebex.slmapi.session-cache.authToken";
    private static final String PREFERENCES_KEY_REFRESH_TOKEN = "de.norrebex.slmapi.session-cache.refreshToken";
    private static final String PREFERENCES_KEY_CURRENT_SESSION = "de.norrebex.slmapi.session-cache.currentSession";
    private static final String PREFERENCES_KEY_DEVELOPMENT = "de.norrebex.slmapi.session-cache.devEnvironment";
    private static final String PREFERENCES_KEY_INSTANCE_TOKEN = "de.norrebex.slmapi.session-cache.instanceToken";
    private static final String PREFERENCES_KEY_LANGUAGE = "de.norrebex.slmapi.session-cache.language";

    /**
     * Memory copies of the stored values. Null means not loaded yet, so a value that is also
     * absent from preferences is looked up again on every get.
     */
    private static String sAuthToken;
    private static String sRefreshToken;
    private static SLMSession sSLMSession;
    /**
     * Boxed so that null can mean "not loaded", separate from false.
     */
    private static Boolean sDevelopment;
    private static String sInstanceToken;
    private static String sLanguage;

    private static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getAuthToken(@NonNull Context context) {
        // Once loaded, the token is served from memory until setAuthToken replaces it.
        if(sAuthToken == null) {
            sAuthToken = getPreferences(context)
                    .getString(PREFERENCES_KEY_AUTH_TOKEN, null);
        }

        return sAuthToken;
    }

    public static String getRefreshToken(@NonNull Context context) {
        if(sRefreshToken == null) {
            sRefreshToken = getPreferences(context)
                    .getString(PREFERENCES_KEY_REFRESH_TOKEN, null);
        }

        return sRefreshToken;
    }

    /**
     * Null removes the key instead of storing null, so a later getAuthToken finds no value and
     * returns null.
     */
    public static void setAuthToken(@NonNull Context context, @Nullable String authToken) {
        sAuthToken = authToken;
        if(authToken != null) {
            getPreferences(context).edit().putString(PREFERENCES_KEY_AUTH_TOKEN, authToken).apply();
        } else {
            getPreferences(context).edit().remove(PREFERENCES_KEY_AUTH_TOKEN).apply();
        }
    }

    public static void setRefreshToken(@NonNull Context context, @Nullable String refreshToken) {
        sRefreshToken = refreshToken;
        if(refreshToken != null) {
            getPreferences(context).edit().putString(PREFERENCES_KEY_REFRESH_TOKEN, refreshToken).apply();
        } else {
            getPreferences(context).edit().remove(PREFERENCES_KEY_REFRESH_TOKEN).apply();
        }
    }

    /**
     * A null or invalid session logs out: the memory copy, both tokens and the stored JSON are
     * removed. A valid one is written as JSON, and its tokens are also stored under their own
     * keys, so getAuthToken and getRefreshToken agree with the session.
     */
    public static void setCurrentSession(@NonNull Context context, @Nullable SLMSession session) {
        if(session == null || session.isInvalid()) {
            sSLMSession = null;
            setAuthToken(context, null);
            setRefreshToken(context, null);
            getPreferences(context).edit()
                    .remove(PREFERENCES_KEY_CURRENT_SESSION)
                    .apply();
        } else {
            sSLMSession = session;
            setAuthToken(context, session.getAuthToken());
            setRefreshToken(context, session.getRefreshToken());
            getPreferences(context).edit()
                    .putString(PREFERENCES_KEY_CURRENT_SESSION, session.toJSON().toString())
                    .apply();
        }
    }

    /**
     * Valid only if the session and its user both exist and report themselves valid.
     */
    public static boolean isCurrentSessionValid(@NonNull Context context) {
        SLMSession session = getCurrentSession(context);
        if (session == null || session.isInvalid()) return false;
        User user = session.getUser();
        return !(user == null || user.isInvalid());
    }

    /**
     * With nothing stored, it returns a fresh SLMSession built from null without caching it, so
     * the next call reads preferences again. If the stored text fails to parse, the exception is
     * printed and a session built from null is cached instead.
     */
    public static SLMSession getCurrentSession(@NonNull Context context) {
        if(sSLMSession == null) {
            JSONObject JSONSession = null;
            try {
                String session = getPreferences(context).getString(PREFERENCES_KEY_CURRENT_SESSION, null);
                if (session == null) return new SLMSession(null);
                JSONSession = new JSONObject(session);
            } catch (Exception e) {
                e.printStackTrace();
            }
            sSLMSession = new SLMSession(JSONSession);
        }

        return sSLMSession;
    }

    public static void setDevelopment(@NonNull Context context, boolean devEnvironment) {
        sDevelopment = devEnvironment;
        getPreferences(context).edit().putBoolean(PREFERENCES_KEY_DEVELOPMENT, devEnvironment).apply();
    }

    public static boolean isDevelopment(@NonNull Context context) {
        if(sDevelopment == null) {
            // Defaults to false when never set.
            sDevelopment = getPreferences(context).getBoolean(PREFERENCES_KEY_DEVELOPMENT, false);
        }

        return sDevelopment;
    }

    public static void setInstanceToken(@NonNull Context context, @Nullable String instanceToken) {
        sInstanceToken = instanceToken;
        if(instanceToken != null) {
            // Storage failures are ignored, but the memory copy is still updated, so
            // getInstanceToken returns the new value for the rest of the process.
            try {
                getPreferences(context).edit().putString(PREFERENCES_KEY_INSTANCE_TOKEN, instanceToken).apply();
            } catch (Exception e) {}
        } else {
            try {
                getPreferences(context).edit().remove(PREFERENCES_KEY_INSTANCE_TOKEN).apply();
            } catch (Exception e) {}
        }
    }

    public static String getInstanceToken(@NonNull Context context) {
        if(sInstanceToken == null) {
            sInstanceToken = getPreferences(context).getString(PREFERENCES_KEY_INSTANCE_TOKEN, null);
        }

        return sInstanceToken;
    }

    public static void setLanguage(@NonNull Context context, @NonNull String lg) {
        sLanguage = lg;
        getPreferences(context).edit().putString(PREFERENCES_KEY_LANGUAGE, lg).apply();
    }

    public static String getLanguage(@NonNull Context context) {
        if(sLanguage == null) {
            // Without a saved value, the device locale's language is cached in memory but not
            // written to preferences.
            sLanguage = getPreferences(context).getString(PREFERENCES_KEY_LANGUAGE, Locale.getDefault().getLanguage());
        }

        return sLanguage;
    }
}
