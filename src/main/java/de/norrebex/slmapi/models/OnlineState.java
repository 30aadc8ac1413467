/*
 * Holds a user's presence: whether they are online, the chat they are in, when they were last
 * online, and when and in which chat they last typed. The JSON constructor parses the server shape
 * and treats a null input or any parse error as invalid. toJSON builds the outgoing shape from
 * chat_id, online and a typing_info object that only setTypingInfoJson supplies. The parsed typing
 * fields are read-only and are not written back by toJSON.
 */
package de.norrebex.slmapi.models;

import android.util.Log;

import de.norrebex.slmapi.api_utils.JSONUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineState implements Serializable{
    private static final String TAG = "modelsOnlineState";

    private String chatId;
    private boolean online;
    private Date last_online = null;

    private String last_typing_chatId;
    private Date last_typing;

    private JSONObject typing_info_json = null;

    private boolean invalid = false;

    public OnlineState() {
        last_online = null;
        online = false;
        chatId = null;

        last_typing_chatId = null;
        last_typing = null;
    }

    /**
     * Optional keys: chat_id and last_online stay null when absent, and typing_info is only read
     * when present.
     */
    public OnlineState(JSONObject d) {
        if(d != null) {
            try {
                if (d.has("chat_id"))
                    this.chatId = JSONUtils.getStringSave(d, "chat_id");
                else
                    this.chatId = null;

                online = JSONUtils.getBooleanSave(d, "online");

                if(d.has("last_online")) {
                    last_online = ModelUtils.parseISODate(d.getString("last_online"));
                }

                online = JSONUtils.getBooleanSave(d, "online");

                if(d.has("typing_info")) {
                    JSONObject typingInfo = d.getJSONObject("typing_info");

                    // A last_typing that reads as the text "null" clears both typing fields
                    // instead of being parsed as a date.
                    if (!JSONUtils.getStringSave(typingInfo, "last_typing").equals("null")) {
                        Log.e("Log", "LOGIN = " + typingInfo.toString());
                        last_typing = ModelUtils.parseISODate(JSONUtils.getStringSave(typingInfo, "last_typing"));
                        last_typing_chatId = JSONUtils.getStringSave(typingInfo, "chat_id");
                    } else {
                        last_typing = null;
                        last_typing_chatId = null;
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Couldn't set up object! " + e.getMessage());
                invalid = true;
            }
        } else {
            // A null object is marked invalid without logging.
            invalid = true;
        }
    }

    public void setOnline(boolean online){
        this.online = online;
    }

    public void setChatId(String chatId){
        this.chatId = chatId;
    }

    public String getChat_id(){
        return this.chatId;
    }

    public boolean isOnline(){
        return this.online;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public JSONObject toJSON() {
        JSONObject JSONOnlineState = new JSONObject();

        try {
            // org.json drops a key whose value is null, so a null chatId produces no chat_id key
            // rather than JSON null.
            JSONOnlineState.put("chat_id", this.getChat_id());
            JSONOnlineState.put("online", this.isOnline());

            // typing_info is included only after setTypingInfoJson; the parsed last_typing values
            // never reach it.
            if(typing_info_json != null) {
                JSONOnlineState.put("typing_info", typing_info_json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSONOnlineState;
    }

    public void setTypingInfoJson(JSONObject info) {
        this.typing_info_json = info;
    }

    public Date getLast_online() {
        return last_online;
    }

    public void setLast_online(Date lastOnline) {
        this.last_online = lastOnline;
    }

    public Date getLast_typing() {
        return last_typing;
    }

    public String getLast_typing_chatId() {
        return last_typing_chatId;
    }
}
