/*
 * Coordinates auth token refreshes so that concurrent callers share one refresh call. Each
 * requestTokenUpdate posts to the main looper, adds its listener to a shared set, and starts
 * UsersAPI.refreshAuthToken only if no refresh is in progress. Every queued listener then gets the
 * outcome, after which the set is cleared and the in-progress flag reset, so the next request
 * starts a fresh refresh. A 404 from the refresh also broadcasts BROADCAST_ACCOUNT_DELETED.
 */
package de.norrebex.slmapi.request.calls;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.request.listeners.LoginListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RefreshTokenHandler {

    public static final String BROADCAST_ACCOUNT_DELETED = "de.norsavex.sl.broadcasts.refresh_token_handler.FAILED_NOT_FOUND";

    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    private static RefreshTokenHandler msInstance;
    /**
     * A HashSet, so a listener registered twice during one refresh is called once.
     */
    private Set<OnTokenUpdateListener> mTokenUpdateListeners = new HashSet<>();
    /**
     * Set by the posted runnable and cleared by the callbacks; setRefreshingToken lets outside
     * code change it directly.
     */
    private boolean mRefreshing = false;

    public interface OnTokenUpdateListener {
        void onTokenUpdate(SLMSession session);
        void onError(int statusCode);
    }

    private RefreshTokenHandler() {

    }

    public static RefreshTokenHandler getInstance() {
        if (msInstance == null) {
            msInstance = new RefreshTokenHandler();
        }

        return msInstance;
    }

    public boolean isRefreshingToken() {
        return mRefreshing;
    }

    public void setRefreshingToken(boolean isRefreshing) {
        this.mRefreshing = isRefreshing;
    }

    public void requestTokenUpdate(final Context context, final OnTokenUpdateListener listener) {
        // Posting to the main looper runs the registration and the flag check one at a time with
        // other calls to this method.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mTokenUpdateListeners.add(listener);

                    if (!mRefreshing) {
                        mRefreshing = true;
                        UsersAPI.refreshAuthToken(context, SessionCache.getRefreshToken(context), new LoginListener() {

                            @Override
                            public void onSuccess(SLMSession session) {
                                callSuccess(session);
                            }

                            @Override
                            public void onFailure(int statusCode, String errorMessage) {
                                callError(statusCode);
                                // Listeners are told about the error first; the broadcast follows
                                // only for 404.
                                if (statusCode == 404) {
                                    context.sendBroadcast(new Intent(BROADCAST_ACCOUNT_DELETED));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception while starting the refresh fails every waiting listener with
                    // status 0 and resets the flag.
                    callError(0);
                    Log.e("REFRESH_TOKEN_HANDLER", "unable to refresh token: "+e.getLocalizedMessage());
                }
            }

        });
    }

    private void callSuccess(SLMSession session) {
        try {
            // Iterates over a copy so the set may change during a callback; an exception from one
            // listener does not stop the others.
            for (OnTokenUpdateListener listener : new ArrayList<>(mTokenUpdateListeners)) {
                try {
                    listener.onTokenUpdate(session);
                } catch (Exception e) {
                    // unable to execute for this listener
                }
            }

            mTokenUpdateListeners.clear();
            mRefreshing = false;
        } catch (Exception e) {
            Log.e("REFRESH_TOKEN_HANDLER", "unable to call listeners: "+e.getLocalizedMessage());
        }
    }

    private void callError(int statusCode) {
        try {
            // Same copy-and-continue loop as callSuccess, passing only the status code.
            for (OnTokenUpdateListener listener : new ArrayList<>(mTokenUpdateListeners)) {
                try {
                    listener.onError(statusCode);
                } catch (Exception e) {
                    // unable to execute for this listener
                }
            }

            mTokenUpdateListeners.clear();
            mRefreshing = false;
        } catch (Exception e) {
            Log.e("REFRESH_TOKEN_HANDLER", "unable to call listeners: "+e.getLocalizedMessage());
        }
    }
}
