/*
 * Callback pair whose success carries no data; failure carries a code and message.
 */
package de.norrebex.slmapi.request.listeners;

public abstract class SimpleRequestListener {

    public abstract void onSuccess();

    public abstract void onFailure(int code, String message);

}
