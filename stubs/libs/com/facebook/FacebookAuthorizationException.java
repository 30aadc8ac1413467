// Stand-in for com.facebook.FacebookAuthorizationException (Facebook SDK sign-in, not served by any
// registry): the error kind LoginActivity tells apart in onError.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
