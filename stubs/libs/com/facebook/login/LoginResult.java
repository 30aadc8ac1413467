// Stand-in for com.facebook.login.LoginResult (Facebook SDK sign-in, not served by any registry): what a
// completed login hands to FacebookCallback.onSuccess; the app reads getAccessToken().
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
