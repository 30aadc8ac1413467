/*
 * Callback pair: onSuccess receives one User, onFailure an integer code and message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.User;

public abstract class UserListener {

    public abstract void onSuccess(User user);

    public abstract void onFailure(int code, String message);

}
