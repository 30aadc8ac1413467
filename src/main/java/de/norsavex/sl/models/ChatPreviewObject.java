package de.norsavex.sl.models;

import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.User;
import de.norsavex.sl.adapter.ChatMessagesAdapter;

import java.util.Date;

/**
 * Object to preview a chat.
 *
 */
public class ChatPreviewObject {

    /**
     * The allowed values for onlineState. A new preview starts as OFFLINE.
     */
    public final static int ONLINE_STATE_OFFLINE = 0;
    public final static int ONLINE_STATE_ONLINE = 1;
    public final static int ONLINE_STATE_IN_CHAT = 2;


    private User slUser;
    private Message lastChatMessage;
    private int onlineState;
    private boolean selected=false;

    /**
     * The last-message getters read from lastChatMessage without a null check. It must be set
     * before they are called.
     */
    public ChatPreviewObject(User user, Message lastChatMessage){
        this.slUser = user;
        this.lastChatMessage = lastChatMessage;
        this.onlineState = ONLINE_STATE_OFFLINE;
    }

    /**
     * The selection flag starts as false.
     */
    public void setIsSelected(boolean isSelected){
        this.selected = isSelected;
    }

    public boolean isSelected(){
        return this.selected;
    }

    /**
     * Returns the online state of the SLUser.
     * @return online state, one of ONLINE_STATE_OFFLINE, ONLINE_STATE_ONLINE or ONLINE_STATE_IN_CHAT
     */
    public int getOnlineState(){
        return this.onlineState;
    }

    /**
     * Set the online satate of the SLUser.
     * @param onlineState one of ONLINE_STATE_OFFLINE, ONLINE_STATE_ONLINE or ONLINE_STATE_IN_CHAT
     */
    public void setOnlineState(int onlineState) {
        // The value is not checked against the three ONLINE_STATE_ constants.
        this.onlineState = onlineState;
    }

    /**
     * Returns the last chat message as String.
     */
    public String getLastChatMessage(){
        return lastChatMessage.getReadText();
    }

    /**
     * Returns the date of the last chat message.
     */
    public Date getLastChatMessageDate() {
        return lastChatMessage.getCreated_at();
    }

    /**
     * Returns when the last chat message was sent, formatted for display
     */
    public String getLastChatMessageWhen(){
        return ChatMessagesAdapter.getWhen(false, lastChatMessage.getCreated_at());
    }

    /**
     * Returns the user name of the last chat partner.
     */
    public String getUserName(){
        // This reads from slUser, which must be non-null here.
        return slUser.getDisplay_name();
    }

    /**
     * Returns the SLUser.
     */
    public User getUser() {
        return slUser;
    }

    public void setUser(User user){
        this.slUser = user;
    }

    public Message getLastChatMessageObject(){
        return this.lastChatMessage;
    }

    public void setLastChatMessageObject(Message lastChatMessage) {
        this.lastChatMessage = lastChatMessage;
    }
}
