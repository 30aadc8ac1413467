/*
 * Callback pair: onSuccess receives an Update, onFailure an integer code and message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.Update;

public abstract class UpdateListener {

    public abstract void onSuccess(Update update);

    public abstract void onFailure(int code, String message);

}
