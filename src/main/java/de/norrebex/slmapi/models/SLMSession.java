/*
 * Holds a login session built from a server JSON token: the auth and refresh tokens, the id, three
 * timestamps and the owning User. toJSON writes the object back into the same shape the
 * constructor reads. The user is stored as a nested JSON string, and dates pass through ModelUtils
 * in both directions. Any exception during construction is logged and only sets the invalid flag,
 * so callers must check isInvalid() before trusting getters that may then return null.
 */
package de.norrebex.slmapi.models;

import android.util.Log;

import de.norrebex.slmapi.api_utils.JSONUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SLMSession implements Serializable {
    final private static String TAG = "modelsSession";
    private String _id, authToken, refreshToken;
    private Date updated_at, created_at, expires_at;
    private boolean invalid = false;
    private User user;

    public SLMSession(JSONObject token){
        try {
            authToken = JSONUtils.getStringSave(token,"auth_token");
            refreshToken = JSONUtils.getStringSave(token,"refresh_token");
            _id = JSONUtils.getStringSave(token,"_id");
            updated_at = ModelUtils.parseISODate(JSONUtils.getStringSave(token,"updated_at"));
            created_at = ModelUtils.parseISODate(JSONUtils.getStringSave(token,"created_at"));
            expires_at = ModelUtils.parseISODate(JSONUtils.getStringSave(token,"expires_at"));
            // The user arrives as a string of JSON, matching what toJSON writes, and is parsed
            // again here. Passing from_api false keeps this User out of the database and the user
            // cache.
            user = new User(new JSONObject(JSONUtils.getStringSave(token,"user")),false);
            // An invalid nested user makes the whole session invalid, even though every field was
            // read.
            if(user.isInvalid()) invalid = true;
        } catch (Exception e) {
            Log.e(TAG,"Couldn't set up object! " + e.getMessage());
            invalid = true;
        }
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String get_id() {
        return _id;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public Date getExpires_at() {
        return expires_at;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user){
        this.user = user;
    }

    public boolean isInvalid() {
        return invalid;
    }

    public JSONObject toJSON(){
        JSONObject JSONSession = new JSONObject();
        try {
            JSONSession.put("auth_token",getAuthToken());
            JSONSession.put("refresh_token",getRefreshToken());
            JSONSession.put("_id",get_id());
            // getUser() must be non-null here, because a NullPointerException is not caught by the
            // JSONException handler. The user is written as a string so the constructor can read
            // it back.
            JSONSession.put("user",getUser().toJSON().toString());
            JSONSession.put("updated_at",ModelUtils.ISODateToString(getUpdated_at()));
            JSONSession.put("created_at",ModelUtils.ISODateToString(getCreated_at()));
            JSONSession.put("expires_at",ModelUtils.ISODateToString(getExpires_at()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JSONSession;
    }
}
