/*
 * Callback pair: onSuccess receives an OnlineState, onFailure an integer code and message text.
 */
package de.norrebex.slmapi.request.listeners;

import de.norrebex.slmapi.models.OnlineState;

public abstract class OnlineStateListener {

    public abstract void onSuccess(OnlineState state);

    public abstract void onFailure(int code, String message);

}
