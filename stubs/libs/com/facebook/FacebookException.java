// Stand-in for com.facebook.FacebookException (Facebook SDK sign-in, not served by any registry): the error
// handed to FacebookCallback.onError.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
