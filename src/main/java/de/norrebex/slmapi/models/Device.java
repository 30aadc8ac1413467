/*
 * Builds a device record from a server JSON object: _id, device_token and token_provider are
 * required, while clear_db is optional with false as default. A missing or mistyped required field
 * is logged and marks the instance invalid. Fields read before the failure stay set and the rest
 * stay null, so callers should test isInvalid before use.
 */
package de.norrebex.slmapi.models;

import android.util.Log;

import org.json.JSONObject;

public class Device {
    private static final String TAG = "modelsOnlineState";

    private String deviceID;
    private String deviceToken;
    private String tokenProvider;
    private boolean clearDB = false;

    private boolean invalid = false;

    public Device(JSONObject d){
        try{
            deviceID = d.getString("_id");
            deviceToken = d.getString("device_token");
            tokenProvider = d.getString("token_provider");

            if(d.has("clear_db")){
                clearDB = d.getBoolean("clear_db");
            }
        }catch (Exception e){
            Log.e(TAG, "Couldn't set up object! " + e.getMessage());
            invalid = true;
        }
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getTokenProvider() {
        return tokenProvider;
    }

    public boolean getClearDB(){
        return clearDB;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
