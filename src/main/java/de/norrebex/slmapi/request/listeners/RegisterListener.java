/*
 * Same shape as LoginListener: onSuccess receives an SLMSession, onFailure a code and message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.SLMSession;

public abstract class RegisterListener {

    public abstract void onSuccess(SLMSession session);

    public abstract void onFailure(int code, String message);

}
