// Stand-in for com.facebook.AccessToken (Facebook SDK sign-in, not served by any registry). Only what the app
// calls: getToken() and getCurrentAccessToken(); LoginManager (stand-in) sets the current token on login and
// clears it on logout. It is kept for the running process only.
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
