package de.norrebex.slmapi.request.listeners;

import android.util.Log;

import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.request.RequestObject;
import de.norrebex.slmapi.request.calls.RefreshTokenHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RequestListener {

    /**
     * Must be set before onNotAuthenticated; if it is null, the refresh throws and is reported as
     * onFailure(0, ...).
     */
    private RequestObject mRequestObject = null;
    /**
     * Must match the original request kind, because the retry picks sendArrayRequest or
     * sendRequest from it.
     */
    private boolean mArrayRequest = false;

    //Abstract Methods
    public abstract void onSuccess(JSONObject content);
    public abstract void onSuccess(JSONArray content);
    public abstract void onFailure(int code, String message);


    /**
     * The current RequestObject needs to be set in order to send a new request (used for auth errors)
     * @param requestObject The current RequestObject instance
     */
    public void setRequestObject(RequestObject requestObject) {
        this.mRequestObject = requestObject;
    }

    /**
     * This flag must be set to know which kind of request should be send
     * @param arrayRequest True if the next request should be an array request
     */
    public void setArrayRequest(boolean arrayRequest) {
        this.mArrayRequest = arrayRequest;
    }

    //Default method to send a new request to refresh the token and handle the errors
    public void onNotAuthenticated() {

        // Any exception while starting the refresh ends in onFailure with code 0, so the caller
        // always hears back from this path.
        try {

            //Request new token and configure the request again
            RefreshTokenHandler.getInstance().requestTokenUpdate(mRequestObject.getRequestBuilderReference().getContext(), new RefreshTokenHandler.OnTokenUpdateListener() {
                @Override
                public void onTokenUpdate(SLMSession session) {
                    // The retry passes this same listener, so its result reaches the original
                    // callbacks.
                    try {

                        //Set new authorization header
                        mRequestObject.setAuthorizationHeader();

                        //Start request again with the same listener
                        if(mArrayRequest) {
                            mRequestObject.sendArrayRequest(RequestListener.this);
                        } else {
                            mRequestObject.sendRequest(RequestListener.this);
                        }

                    } catch (Exception e) {
                        // A failure here ends in onFailure too, so the caller still hears back.
                        onFailure(0, "Unable to set up request.");
                        Log.e("REQUEST_LISTENER", "unable to set session: " + e.getLocalizedMessage());
                    }
                }


                // The refresh errorCode is dropped; callers always see code 0 and a fixed message.
                @Override
                public void onError(int errorCode) {
                    //Notify error via request listener
                    onFailure(0, "Unable to set up request.");
                }
            });

        } catch (Exception e) {
            //Notify error via request listener
            onFailure(0, "Unable to set up request.");
            Log.e("REQUEST_LISTENER", "unable to refresh token: " + e.getLocalizedMessage());
        }

    }


}
