/*
 * Collects the pieces of one API request: an action name, an optional auth token, the device's
 * ANDROID_ID and a set of parameters. Each addParameter overload writes the same key into both a
 * JSONObject and a string map, so either form can be sent. The getters hand out both collections
 * live, not as copies.
 */
package de.norsavex.sl.models;

import android.provider.Settings;
import android.util.Log;

import de.norsavex.sl.application.SLApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Object used to submit requests to the API.
 *
 */
public class ApiRequestObject {

    protected static final String TAG = "ApiRequestObj";

    private String action;
    private String deviceID;
    private String mAuthToken;
    private JSONObject parameters;
    private Map<String, String> parametersAsMap;
    
    /**
     * Reads ANDROID_ID once here, so the application context from SLApplication must already be
     * available when a request is built.
     */
    public ApiRequestObject(String action) {
        mAuthToken = null;
        this.parameters   = new JSONObject();
        this.parametersAsMap   = new HashMap<>();
        this.action       = action;

        this.deviceID = Settings.Secure.getString(SLApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Chains first so that the token assigned below is not reset to null by the other constructor.
     */
    public ApiRequestObject(String action, String authToken) {
        this(action);
        mAuthToken = authToken;
    }

    /**
     * Trims before storing. A null value throws inside the try, is logged, and leaves both
     * collections unchanged. A repeated key overwrites its earlier value in both.
     */
    public void addParameter(String key, String value) {
        try {
            this.parameters.put(key, value.trim());
            parametersAsMap.put(key,value.trim());
        } catch(Exception e) {
            Log.e(TAG, "Couldn't add parameter. " + e.getMessage());
        }
    }

    public void addParameter(String key, int value) {
        try {
            this.parameters.put(key, value);
            parametersAsMap.put(key,String.valueOf(value));
        } catch(Exception e) {
            Log.e(TAG, "Couldn't add parameter. " + e.getMessage());
        }
    }

    /**
     * Stored as text in both collections, so addParameter("b", true) yields the JSON string
     * "true", while the int overload keeps 5 as a JSON number.
     */
    public void addParameter(String key, boolean value) {
        try {
            this.parameters.put(key, String.valueOf(value));
            parametersAsMap.put(key, String.valueOf(value));
        }catch(Exception e) {
            Log.e(TAG, "Couldn't add parameter. " + e.getMessage());
        }
    }

    public void addParameter(String key, JSONObject value) {
        try {
            this.parameters.put(key, value);
            parametersAsMap.put(key, value.toString());
        }catch(Exception e) {
            Log.e(TAG, "Couldn't add parameter. " + e.getMessage());
        }
    }

    public void addParameter(String key, Object value) {
        try {
            this.parameters.put(key, value.toString());
            parametersAsMap.put(key, value.toString());
        }catch(Exception e) {
            Log.e(TAG, "Couldn't add parameter. " + e.getMessage());
        }
    }
    
    public JSONObject getParameters() {
        return parameters;
    }

    public Map<String,String> getParametersAsMap(){
        return parametersAsMap;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }
}
