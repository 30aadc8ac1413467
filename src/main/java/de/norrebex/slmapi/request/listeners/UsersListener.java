/*
 * Callback pair: onSuccess receives a list of User objects, onFailure a code and message.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.User;

import java.util.List;

public abstract class UsersListener {

    public abstract void onSuccess(List<User> users);

    public abstract void onFailure(int code, String message);

}
