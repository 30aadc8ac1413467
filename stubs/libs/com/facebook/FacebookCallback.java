// Stand-in for com.facebook.FacebookCallback (Facebook SDK sign-in, not served by any registry): the three
// outcomes LoginActivity's callback implements.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
