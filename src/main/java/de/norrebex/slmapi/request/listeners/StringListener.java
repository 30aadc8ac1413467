package de.norrebex.slmapi.request.listeners;

/**
 * Callback carrying one string result, named uid in onSuccess.
 */
public abstract class StringListener {

    public abstract void onSuccess(String uid);
    public abstract void onFailure(int code, String message);
}
