/*
 * Builds and dispatches Volley JSON requests for the API layer. A caller gets a RequestObject from
 * one of the enqueue methods and fills it in. That object then calls back into sendObjectRequest
 * or sendArrayRequest, which attach auth, device and version headers, set a single-attempt timeout
 * policy and add the request to one lazily created queue. Results reach a RequestListener:
 * onSuccess gets the parsed JSON, onNotAuthenticated gets HTTP 401, and onFailure gets a code and
 * message for anything else. Each request is tagged with its URL, so a newer request to the same
 * URL cancels a pending one.
 */
package de.norrebex.slmapi.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import de.norrebex.slmapi.API;
import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.SLMApi;
import de.norrebex.slmapi.request.listeners.RequestListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBuilder {

    /**
     * Shared instance handed out by getInstance; the public constructor can still create separate
     * builders, each with its own queue.
     */
    private static RequestBuilder msInstance;
    private Context mContext;
    private RequestQueue mRequestQueue;

    public RequestBuilder(Context context) {
        mContext = context;
    }


    /**
     * Creates the shared builder on first call; later calls only swap in the given context, which
     * getHeaders and getUrlWithParams then use. The queue is not rebuilt, so it stays bound to
     * whatever context was set when getRequestQueue first ran.
     */
    public static RequestBuilder getInstance(Context context) {
        if (msInstance == null) {
            msInstance = new RequestBuilder(context);
        } else {
            msInstance.mContext = context;
        }

        return msInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext);
        }

        return mRequestQueue;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * enqueues a request and returns a {@link RequestObject} where you can add the parameters
     * @return the instance of the request
     */
    public RequestObject enqueueGetRequest() {
        // Nothing is queued here; the returned object only carries the HTTP method until its
        // sendRequest or sendArrayRequest is called.
        return new RequestObject(Request.Method.GET, this);
    }



    /**
     * enqueues a request and returns a {@link RequestObject} where you can add the parameters
     * @return the instance of the request
     */
    public RequestObject enqueuePostRequest() {
        return new RequestObject(Request.Method.POST, this);
    }


    public RequestObject enqueuePutRequest() {
        return new RequestObject(Request.Method.PUT, this);
    }

    public RequestObject enqueueDeleteRequest() {
        return new RequestObject(Request.Method.DELETE, this);
    }

    /**
     * Sends params as the JSON body of a request whose response is a JSONObject. The URL is used
     * as given, unlike sendArrayRequest, which moves GET params into the query string. The
     * listener may be null, in which case the result is dropped.
     */
    public void sendObjectRequest(final int method, final String authToken, final String url, final JSONObject params, final boolean extendedTimeout, final boolean noTimeout, final RequestListener requestListener) {
        JsonObjectRequest req = new JsonObjectRequest(method, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (requestListener != null) {
                    requestListener.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                RequestError requestError = getError(error);
                if (requestListener != null) {
                    // Timeout and no-connection errors are checked first because they normally
                    // carry no network response, so getError would only report status 0 for them.
                    // Any other error without a response reaches onFailure with 0 and an empty
                    // message.
                    if (error instanceof TimeoutError) {
                        requestListener.onFailure(ApiConstants.ERROR_CODE_TIMEOUT, "timeout error");
                    } else if (error instanceof NoConnectionError) {
                        requestListener.onFailure(ApiConstants.ERROR_CODE_NO_CONNECTION, "no connection error");
                    } else if (requestError.statusCode == 401) {
                        requestListener.onNotAuthenticated();
                    } else {
                        requestListener.onFailure(requestError.statusCode, requestError.errorMessage);
                    }
                }
            }
        }) {

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // JsonObjectRequest cannot parse an empty body. An empty reply, such as a 204,
                    // is therefore replaced by "{}", and the listener gets an empty object instead
                    // of a parse error.
                    if (response.data.length == 0) {
                        byte[] response_data = "{}".getBytes("UTF8");
                        response = new NetworkResponse(response.statusCode, response_data,
                                response.headers, response.notModified);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Auth and device headers are sent only with a non-empty token; the token replaces
                // the placeholder inside the header value template.
                if (authToken != null && authToken.length() > 0) {
                    headers.put(ApiConstants.AUTH_HEADER_KEY, ApiConstants.AUTH_HEADER_VAL.replace(ApiConstants.AUTH_HEADER_PLACEHOLDER_TOKEN, authToken));

                    // A failure to read the device UUID is swallowed, so the request still goes
                    // out with just the auth header.
                    try {
                        headers.put(ApiConstants.API_DEVICE_UUID, SLMApi.getDeviceUUID(mContext));
                    } catch (Exception e) {
                        // unable to get device uuid
                    }
                }

                try {
                    headers.put(ApiConstants.API_VERSION, API.getApiVersionString());
                } catch (Exception e) {
                    // unable to get x-api-version
                }
                return headers;
            }
        };

        // Timeout in ms is 5000 normally and 30000 when extended; noTimeout multiplies it by 999,
        // e.g. 30000 * 999 = 29,970,000 ms, about 8.3 hours. With zero retries and a backoff of
        // 1.0, each request gets exactly one attempt.
        int timeout = extendedTimeout ? 30000 : 5000;
        int retryCount = 0;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                noTimeout ? timeout * 999 : timeout,
                retryCount,
                1.0f);
        req.setRetryPolicy(retryPolicy);
        // Tagging by URL makes cancelAll drop any earlier request still pending for the same URL,
        // so that request's listener gets no callback and only the newest result arrives.
        req.setTag(url);
        getRequestQueue().cancelAll(url);
        getRequestQueue().add(req);
    }

    public void sendArrayRequest(final int method, final String authToken, final String url, final JSONObject params, final boolean extendedTimeout, final boolean noTimeout, final RequestListener requestListener) {
        // For GET the params become query parameters. The cast picks the constructor that takes a
        // JSONArray body, and the actual body comes from getBody below.
        JsonArrayRequest req = new JsonArrayRequest(method, method == Request.Method.GET ? getUrlWithParams(url, params) : url, (JSONArray) null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (requestListener != null) {
                    requestListener.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                RequestError requestError = getError(error);
                if (requestListener != null) {
                    if (error instanceof TimeoutError) {
                        requestListener.onFailure(ApiConstants.ERROR_CODE_TIMEOUT, "timeout error");
                    } else if (error instanceof NoConnectionError) {
                        requestListener.onFailure(ApiConstants.ERROR_CODE_NO_CONNECTION, "no connection error");
                    } else if (requestError.statusCode == 401) {
                        requestListener.onNotAuthenticated();
                    } else {
                        requestListener.onFailure(requestError.statusCode, requestError.errorMessage);
                    }
                }
            }
        }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    // An empty reply becomes "[]", so the listener receives an empty array rather
                    // than a parse error.
                    if (response.data.length == 0) {
                        byte[] response_data = "[]".getBytes("UTF8");
                        response = new NetworkResponse(response.statusCode, response_data,
                                response.headers, response.notModified);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                if (authToken != null && authToken.length() > 0) {
                    headers.put(ApiConstants.AUTH_HEADER_KEY, ApiConstants.AUTH_HEADER_VAL.replace(ApiConstants.AUTH_HEADER_PLACEHOLDER_TOKEN, authToken));
                    try {
                        headers.put(ApiConstants.API_DEVICE_UUID, SLMApi.getDeviceUUID(mContext));
                    } catch (Exception e) {
                        // unable to get device uuid
                    }
                }

                try {
                    headers.put(ApiConstants.API_VERSION, API.getApiVersionString());
                } catch (Exception e) {
                    // unable to get x-api-version
                }
                return headers;
            }

            @Override
            public byte[] getBody() {
                // Serializes the object params as the body even though the response is an array.
                // It starts as an empty array, so a failed encoding sends no body.
                byte[] body = new byte[0];
                try {
                    body = params.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("lol", "Unable to gets bytes from JSON", uee.fillInStackTrace());
                }
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Same single-attempt policy and per-URL cancellation as in sendObjectRequest.
        int timeout = extendedTimeout ? 30000 : 5000;
        int retryCount = 0;
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                noTimeout ? timeout * 999 : timeout,
                retryCount,
                1.0f);
        req.setRetryPolicy(retryPolicy);
        req.setTag(url);
        getRequestQueue().cancelAll(url);
        getRequestQueue().add(req);
    }

    /**
     * Returns the URL with the params as a query string for GET, and unchanged for any other
     * method.
     */
    public String getUrl(int method, String url, JSONObject params) {
        switch (method) {
            case Request.Method.GET:
                url = getUrlWithParams(url, params);
                break;

            default:
                break;
        }


        return url;
    }

    public String getUrlWithParams(String url, JSONObject params) {
        if (params != null) {
            StringBuilder builder = new StringBuilder(url);

            // get parameters
            JSONArray jsonArray = params.names();

            // names() is null for an object with no keys, and then the URL comes back with nothing
            // appended.
            if (jsonArray != null) {


                for (int i = 0; i < jsonArray.length(); i++) {
                    // Any entry whose name or value fails to read or encode is skipped without
                    // logging.
                    try {
                        String name = jsonArray.getString(i);
                        String data = params.getString(name);

                        builder.append("" + (i == 0 ? "?" : "&") + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8"));
                    } catch (Exception e) {

                    }
                }

            }

            if (SLMApi.getInstance(mContext).shouldPrintGetUrl()) {
                Log.e("GET_URL", builder.toString());
            }
            Log.e("DELEDET", "Params are = " + builder.toString());

            return builder.toString();
        } else {
            return url;
        }
    }

    /**
     * Pulls the HTTP status and the raw body text from a Volley error. It defaults to 0 and ""
     * when there is no error, no response or no body, and decodes the body with the platform
     * default charset.
     */
    private RequestError getError(VolleyError error) {
        int statusCode = 0;
        String errorMessage = "";

        if (error != null) {
            if (error.networkResponse != null) {
                statusCode = error.networkResponse.statusCode;
                if (error.networkResponse.data != null) {
                    errorMessage = new String(error.networkResponse.data);
                }
            }
        }

        return new RequestError(statusCode, errorMessage);
    }

    /**
     * Holder for the status code and message passed on to onFailure.
     */
    private static class RequestError {
        int statusCode;
        String errorMessage;

        public RequestError(int statusCode, String errorMessage) {
            this.statusCode = statusCode;
            this.errorMessage = errorMessage;
        }
    }
}
