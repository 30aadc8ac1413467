/*
 * Callback pair: onSuccess receives one Message, onFailure an integer code and message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.Message;

public abstract class MessageListener {

    public abstract void onSuccess(Message message);

    public abstract void onFailure(int code, String message);

}
