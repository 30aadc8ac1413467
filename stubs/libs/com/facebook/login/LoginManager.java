// Stand-in for com.facebook.login.LoginManager (Facebook SDK sign-in, not served by any registry). Only what
// LoginActivity and LogoutManager call. There is no Facebook here: a login always completes, with the
// access token of this install (made once from random bytes and kept in the app's SharedPreferences). It
// becomes the current AccessToken and goes, as a LoginResult, to each registered callback's onSuccess on the
// main thread after logInWithReadPermissions returns. logOut clears the current token.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginManager {

    private static final String PREFS_NAME = "com.facebook.stand-in";
    private static final String KEY_TOKEN = "access_token";

    private static LoginManager instance;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        callbacks.remove(callbackManager);
    }

    /**
     * Logs in with this install's token; the permissions asked for are not checked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken accessToken = new AccessToken(installToken(activity));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                LoginResult result = new LoginResult(accessToken);
                for (FacebookCallback<LoginResult> callback : new ArrayList<>(callbacks.values())) {
                    callback.onSuccess(result);
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static String installToken(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder();
            for (byte b : random) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
