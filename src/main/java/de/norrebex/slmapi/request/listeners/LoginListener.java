/*
 * Callback pair: onSuccess receives an SLMSession, onFailure an integer code and message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.SLMSession;

public abstract class LoginListener {

    public abstract void onSuccess(SLMSession session);

    public abstract void onFailure(int code, String message);

}
