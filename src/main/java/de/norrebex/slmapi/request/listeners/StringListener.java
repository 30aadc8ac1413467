package de.norrebex.slmapi.request.listeners;

/**
 * Callback carrying one string result, handed to onSuccess.
 */
public abstract class StringListener {

    public abstract void onSuccess(String result);
    public abstract void onFailure(int code, String message);
}
