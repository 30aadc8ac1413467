/*
 * Callback pair: onSuccess receives a list of Message objects, onFailure an integer code and
 * message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.Message;

import java.util.List;

public abstract class MessagesListener {

    public abstract void onSuccess(List<Message> messages);

    public abstract void onFailure(int code, String message);

}
