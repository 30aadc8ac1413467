/*
 * Process-wide flag telling whether a message load is running. The polling service and push
 * handling both use it to avoid overlapping loads. Each state change is broadcast with
 * MESSAGE_STATE_CHANGED_INTENT_FILTER so observers can refresh.
 */
package de.norsavex.sl.services;

import android.content.Intent;

import de.norsavex.sl.application.SLApplication;

public class MessagePollingState {

    public static final String MESSAGE_STATE_CHANGED_INTENT_FILTER = "de.sl-app.sl.broadcast.message_polling_state.STATE_CHANGED";

    private static MessagePollingState msInstance;

    public static MessagePollingState getInstance(){
        if(msInstance == null)
            msInstance = new MessagePollingState();
        return msInstance;
    }

    private MessageLoadingState mState;

    public enum MessageLoadingState {
        STATE_LOADING_DONE,
        STATE_LOADING
    }

    private MessagePollingState(){
        mState = MessageLoadingState.STATE_LOADING_DONE;
    }

    public MessageLoadingState getLoadingState(){
        return mState;
    }

    /**
     * Broadcasts on every call, even when the state is unchanged. A failure to send is swallowed,
     * so the state is still updated.
     */
    public void setLoadingState(MessageLoadingState state){
        mState = state;

        try {
            // broadcast for it
            Intent intent = new Intent(MESSAGE_STATE_CHANGED_INTENT_FILTER);
            SLApplication.getAppContext().sendBroadcast(intent);
        }catch (Exception e) {}
    }

    public boolean isLoadingMessages(){
        return mState == MessageLoadingState.STATE_LOADING;
    }
}
