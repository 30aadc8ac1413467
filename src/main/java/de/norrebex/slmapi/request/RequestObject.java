/*
 * Describes one request in fluent style. The HTTP method comes from RequestBuilder, setters choose
 * auth, timeout and refresh options, and the put overloads store the params in the underlying JSON
 * object. sendRequest or sendArrayRequest then hands everything to the builder that created it.
 */
package de.norrebex.slmapi.request;

import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.json.EasyJSONObject;
import de.norrebex.slmapi.request.listeners.RequestListener;

public class RequestObject extends EasyJSONObject {

    private int mMethod;
    private String mUrl;
    private String mAuthToken;
    /**
     * When true, the listener is given this object before sending; noRefresh() turns that off.
     */
    private boolean mRefreshToken = true;
    private boolean mNoTimeout = false;
    private boolean mExtendedTimeout = false;

    private RequestBuilder mRequestBuilderReference;

    public RequestObject(int method, RequestBuilder builderReference) {
        super();
        mMethod = method;
        mRequestBuilderReference = builderReference;
    }

    /**
     * Reads the token from the session cache once, at call time; a token stored later is not seen
     * unless this is called again.
     */
    public RequestObject setAuthorizationHeader() {
        mAuthToken = SessionCache.getAuthToken(mRequestBuilderReference.getContext());
        return this;
    }

    public RequestObject noRefresh() {
        mRefreshToken = false;
        return this;
    }

    public RequestObject noTimeout() {
        mNoTimeout = true;
        return this;
    }

    public RequestObject extendedTimeout() {
        mExtendedTimeout = true;
        return this;
    }

    public RequestObject requestTo(String url) {
        mUrl = url;
        return this;
    }

    /**
     * Does nothing, and never calls the listener, when no URL was set through requestTo. Timeout
     * options combine: extendedTimeout plus noTimeout gives 30000 * 999 ms.
     */
    public void sendRequest(RequestListener requestListener) {
        if (mRequestBuilderReference != null && mUrl != null) {
            if (mRefreshToken && requestListener != null) {
                requestListener.setRequestObject(this);
            }
            mRequestBuilderReference.sendObjectRequest(mMethod, mAuthToken, mUrl, toJSONObject(), mExtendedTimeout, mNoTimeout, requestListener);
        }
    }

    public void sendArrayRequest(RequestListener requestListener) {
        if (mRequestBuilderReference != null && mUrl != null) {
            if (mRefreshToken && requestListener != null) {
                requestListener.setRequestObject(this);
                // Also flags the listener for the array path; sendRequest does not make this call.
                requestListener.setArrayRequest(true);
            }
            mRequestBuilderReference.sendArrayRequest(mMethod, mAuthToken, mUrl, toJSONObject(), mExtendedTimeout, mNoTimeout, requestListener);
        }
    }

    public RequestBuilder getRequestBuilderReference() {
        return mRequestBuilderReference;
    }

    /**
     * Overridden only to narrow the return type, so put calls chain with the other setters.
     */
    @Override
    public RequestObject put(String name, boolean value) {
        super.put(name, value);
        return this;
    }

    @Override
    public RequestObject put(String name, double value) {
        super.put(name, value);
        return this;
    }

    @Override
    public RequestObject put(String name, int value) {
        super.put(name, value);
        return this;
    }

    @Override
    public RequestObject put(String name, long value) {
        super.put(name, value);
        return this;
    }

    @Override
    public RequestObject put(String name, Object value) {
        super.put(name, value);
        return this;
    }
}
