/*
 * Static client calls for a chat backend's account, device, presence, message and translation
 * endpoints. Each builds one HTTP request through the shared RequestBuilder and turns the JSON
 * reply into model objects for a listener. Calls made without authorization chain noRefresh, and
 * five of them (registerUser, registerFacebookUser, loginWithCode, verifyNoAuth, refreshAuthToken)
 * store the SLMSession from an object reply in SessionCache before notifying the listener. The
 * other RequestBuilder calls chain setAuthorizationHeader instead. Replies that need model parsing
 * or database writes are handled in an AsyncTask, so the listener runs later on the main thread
 * through onPostExecute. sendImage alone builds a Volley multipart request itself, with its own
 * headers, error mapping and retry policy, and adds it to RequestBuilder's queue.
 */
package de.norrebex.slmapi.request.calls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.norrebex.slmapi.API;
import de.norrebex.slmapi.ApiConstants;
import de.norrebex.slmapi.SLMApi;
import de.norrebex.slmapi.Translator;
import de.norrebex.slmapi.api_utils.AppHelper;
import de.norrebex.slmapi.api_utils.BatteryUtils;
import de.norrebex.slmapi.api_utils.JSONUtils;
import de.norrebex.slmapi.cache.SessionCache;
import de.norrebex.slmapi.cache.UserCache;
import de.norrebex.slmapi.models.Device;
import de.norrebex.slmapi.models.Message;
import de.norrebex.slmapi.models.OnlineState;
import de.norrebex.slmapi.models.SLMSession;
import de.norrebex.slmapi.models.Translation;
import de.norrebex.slmapi.models.Update;
import de.norrebex.slmapi.models.User;
import de.norrebex.slmapi.request.RequestBuilder;
import de.norrebex.slmapi.request.listeners.LoginListener;
import de.norrebex.slmapi.request.listeners.MessageListener;
import de.norrebex.slmapi.request.listeners.MessagesListener;
import de.norrebex.slmapi.request.listeners.OnlineStateListener;
import de.norrebex.slmapi.request.listeners.RegisterDeviceListener;
import de.norrebex.slmapi.request.listeners.RegisterListener;
import de.norrebex.slmapi.request.listeners.RequestListener;
import de.norrebex.slmapi.request.listeners.SimpleRequestListener;
import de.norrebex.slmapi.request.listeners.StringListener;
import de.norrebex.slmapi.request.listeners.TranslationsListener;
import de.norrebex.slmapi.request.listeners.UpdateListener;
import de.norrebex.slmapi.request.listeners.UserListener;
import de.norrebex.slmapi.request.listeners.UsersListener;
import de.norrebex.slmapi.volley.VolleyMultipartRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

    /**
     * Paths are appended to API.getApiUrl(); bracketed parts such as [user_id], [message_id] and
     * [language] are swapped with String.replace before sending, e.g. ROUTE_GET_USER with id abc
     * becomes /users/abc.
     */
    private static final String ROUTE_AUTH = "/auth";
    private static final String ROUTE_AUTH_CODE = "/auth/code";
    private static final String ROUTE_REFRESH_AUTH = "/auth/refresh";
    private static final String ROUTE_REGISTER_NEW_FACEBOOK_USER = "/auth/facebook/oauth";
    private static final String ROUTE_VERIFY = "/users/me/verify";
    private static final String ROUTE_REGISTER_NEW_USER = "/users";
    private static final String ROUTE_GET_USER = "/users/[user_id]";
    /**
     * These three share /users/me; the HTTP method chosen by the caller tells them apart, PUT for
     * username and password changes and DELETE for removing the account.
     */
    private static final String ROUTE_USER_UPDATE_USERNAME = "/users/me";
    private static final String ROUTE_USER_UPDATE_PASSWORD = "/users/me";
    private static final String ROUTE_USER_DELETE = "/users/me";
    private static final String ROUTE_USER_GET_PROFILE_PICTURE_URL = "/users/me/imageURL";
    private static final String ROUTE_VERIFY_NO_AUTH = "/users/me/verifyNoAuth";
    private static final String ROUTE_RESEND_CODE = "/users/me/resendCode";
    private static final String ROUTE_RESEND_CODE_NO_AUTH = "/users/me/resendCodeNoAuth";
    private static final String ROUTE_REGISTER_DEVICE = "/devices";
    /**
     * Ends with a slash because deleteDevice appends the device UUID directly to it.
     */
    private static final String ROUTE_DELETE_DEVICE = "/devices/";
    private static final String ROUTE_TRANSLATIONS = "/translations/";
    private static final String ROUTE_USER_GET_ONLINESTATE = "/users/[user_id]/onlineState";
    /**
     * Query fragments joined in this order by getTranslations, since the ? must come first and
     * limit is added with &; e.g. language de, last_index 0 and limit 50 give
     * /translations/de?last_index=0&limit=50.
     */
    private static final String ROUTE_LAST_INDEX = "?last_index=";
    private static final String ROUTE_LIMIT = "&limit=";
    private static final String ROUTE_MESSAGES = "/messages";
    /**
     * Uses a colon placeholder rather than brackets, so getMessage replaces the text :message_id;
     * a bracketed replace would leave this path unchanged.
     */
    private static final String ROUTE_GET_MESSAGE = "/messages/:message_id";
    private static final String ROUTE_MESSAGE_SET_READ = "/messages/[message_id]";
    private static final String ROUTE_MESSAGES_WITH_USER = "/users/[user_id]/messages";
    private static final String ROUTE_USER_SET_ONLINESTATE = "/users/me/onlineState";
    /**
     * Same path as ROUTE_MESSAGES; getAllMessages reads it with GET while sendMessage posts to it.
     */
    private static final String ROUTE_SEND_MESSAGE = "/messages";
    /**
     * Multipart endpoint used only by sendImage, outside the RequestBuilder chain.
     */
    private static final String ROUTE_SEND_IMAGE = "/mediamessages";
    private static final String ROUTE_MESSAGES_SET_READ = "/messages/readstates";
    private static final String ROUTE_MATCH_CONTACTS = "/contacts";
    private static final String ROUTE_APP_OPENS = "/users/me/appopens";
    private static final String ROUTE_ADD_WORD = "/ntwords/[language]";
    private static final String ROUTE_UPDATE = "/petessoupdate/android";
    private static final String ROUTE_DELETE_CHATS = "/deletemessages";

    /**
     * Register new User
     *
     * @param context
     * @param email
     * @param phone
     * @param listener
     */
    public static void registerUser(final @NonNull Context context, @Nullable String email, @NonNull String phone, @NonNull String username, @Nullable final RegisterListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .noRefresh()
                .put("email", TextUtils.isEmpty(email) ? null : email.toLowerCase().trim())
                .put("phone", phone.trim())
                .put("username", username.trim())
                .requestTo(API.getApiUrl() + ROUTE_REGISTER_NEW_USER)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The reply is parsed into a session and stored before the listener runs,
                        // so a listener that reads SessionCache already sees the new session.
                        SLMSession slmSession = new SLMSession(jsonObject);
                        SessionCache.setCurrentSession(context, slmSession);

                        if (listener != null) {
                            listener.onSuccess(slmSession);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // An array reply carries no session: the listener gets null and
                        // SessionCache is left as it was.
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        // Failures are forwarded unchanged with the status code and message passed
                        // in by RequestBuilder.
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Register new Facebook User
     *
     * @param context
     * @param phone
     * @param facebookAccessToken
     * @param listener
     */
    public static void registerFacebookUser(final @NonNull Context context,
                                            @Nullable String phone,
                                            @NonNull String facebookAccessToken,
                                            @Nullable final RegisterListener listener) {
        // Here phone is optional: null stays null and any other value is trimmed, while the access
        // token is sent exactly as given.
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .noRefresh()
                .put("fb_access_token", facebookAccessToken)
                .put("phone", phone != null ? phone.trim() : null)
                .requestTo(API.getApiUrl() + ROUTE_REGISTER_NEW_FACEBOOK_USER)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        SLMSession slmSession = new SLMSession(jsonObject);
                        SessionCache.setCurrentSession(context, slmSession);

                        if (listener != null) {
                            listener.onSuccess(slmSession);
                        }
                    }

                    // An array reply is dropped without calling the listener, unlike registerUser,
                    // which reports null for it.
                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Posts only the trimmed phone to /auth/code and keeps no state; loginWithCode later sends the
     * same phone together with a login_code to /auth.
     */
    public static void sendLoginCode(final @NonNull Context context,
                                     @NonNull String phone,
                                     @Nullable final SimpleRequestListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .noRefresh()
                .put("phone", phone.trim())
                .requestTo(API.getApiUrl() + ROUTE_AUTH_CODE)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The reply body is ignored; any successful reply, object or array, counts
                        // as success.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Both the phone and the code are trimmed, so surrounding whitespace from pasted input is
     * never sent.
     */
    public static void loginWithCode(final @NonNull Context context,
                                     @NonNull String phone,
                                     @NonNull String loginCode,
                                     @Nullable final LoginListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .noRefresh()
                .put("phone", phone.trim())
                .put("login_code", loginCode.trim())
                .requestTo(API.getApiUrl() + ROUTE_AUTH)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The session from the reply replaces whatever SessionCache held before
                        // the listener is told.
                        SLMSession slmSession = new SLMSession(jsonObject);
                        SessionCache.setCurrentSession(context, slmSession);

                        if (listener != null) {
                            listener.onSuccess(slmSession);
                        }
                    }

                    // An array reply yields no session, so the listener receives null and the
                    // cache keeps its old value.
                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Counterpart of resendVerifyCode for callers without a session: the account is named by the
     * trimmed phone and the chain uses noRefresh instead of an authorization header.
     */
    public static void resendVerifyCodeNoAuth(@NonNull Context context, @NonNull String phone, @Nullable final SimpleRequestListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .noRefresh()
                .put("phone", phone.trim())
                .requestTo(API.getApiUrl() + ROUTE_RESEND_CODE_NO_AUTH)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The reply content is not read; reaching this callback is the success
                        // signal.
                        if (listener != null) {
                            listener.onSuccess();
                        }

                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Sends no body fields, so the account is identified only by the authorization header.
     */
    public static void resendVerifyCode(@NonNull Context context, @Nullable final SimpleRequestListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_RESEND_CODE)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        if (listener != null) {
                            listener.onSuccess();
                        }

                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Unlike verify, this sends no authorization header, identifies the account by phone and code,
     * and stores the session from the reply.
     */
    public static void verifyNoAuth(final @NonNull Context context,
                                    @NonNull String phone,
                                    @NonNull String verifyCode,
                                    @Nullable final LoginListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .noRefresh()
                .put("phone", phone.trim())
                .put("code", verifyCode.trim())
                .requestTo(API.getApiUrl() + ROUTE_VERIFY_NO_AUTH)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // Stored before the callback, as in the login calls, so the listener and
                        // any later request see the same session.
                        SLMSession slmSession = new SLMSession(jsonObject);
                        SessionCache.setCurrentSession(context, slmSession);

                        if (listener != null) {
                            listener.onSuccess(slmSession);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Verify User
     *
     * @param context
     * @param verifyCode
     * @param listener
     */
    public static void verify(final @NonNull Context context, @NonNull String verifyCode, @Nullable final RegisterListener listener) {
        // Sends the trimmed code under the current authorization; the reply is parsed as a user,
        // not a session.
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .setAuthorizationHeader()
                .put("code", verifyCode.trim())
                .requestTo(API.getApiUrl() + ROUTE_VERIFY)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The user from the reply replaces the cached current user, and the
                        // listener is handed the session already held in SessionCache rather than
                        // one built from this reply.
                        User user = new User(jsonObject);
                        UserCache.setCurrentUser(context, user);

                        if (listener != null) {
                            listener.onSuccess(SessionCache.getCurrentSession(context));
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // An array reply updates no cache and reports null.
                        if (listener != null) {
                            listener.onSuccess(null);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Refresh the auth token
     *
     * @param context
     * @param refreshToken
     * @param listener
     */
    public static void refreshAuthToken(final @NonNull Context context, @NonNull String refreshToken, @Nullable final LoginListener listener) {
        // Chains noRefresh, like the login calls, and sends only the trimmed refresh token.
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .noRefresh()
                .put("refresh_token", refreshToken.trim())
                .requestTo(API.getApiUrl() + ROUTE_REFRESH_AUTH)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The new session overwrites the cached one, and the listener gets the
                        // very object that was stored.
                        SLMSession slmSession = new SLMSession(jsonObject);
                        SessionCache.setCurrentSession(context, slmSession);

                        if (listener != null) {
                            listener.onSuccess(slmSession);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // An array reply leaves the current session in place and reports null.
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Gets Translations from API
     *
     * @param context
     * @param language
     * @param last_index
     * @param limit
     * @param listener
     */
    public static void getTranslations(@NonNull Context context, @NonNull String language, final long last_index, final long limit, @NonNull final TranslationsListener listener) {
        // listener is required because every branch calls it without a check. The URL is built by
        // plain concatenation, so language goes straight into the path; e.g. en, last_index 200
        // and limit 100 give /translations/en?last_index=200&limit=100.
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .noTimeout()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_TRANSLATIONS + language + ROUTE_LAST_INDEX + last_index + ROUTE_LIMIT + limit)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {

                        // Read on the callback thread before parsing starts, so the flag travels
                        // with the parsed list to onPostExecute.
                        final boolean hasMore = JSONUtils.getBooleanSave(jsonObject, "more_available");
                        /**
                         * Parse translations, replacing apostrophes with backticks
                         */
                        new AsyncTask<Void, Void, List<Translation>>() {

                            @Override
                            protected List<Translation> doInBackground(Void... params) {

                                List<Translation> translations = new ArrayList<Translation>();

                                try {
                                    // A missing or non-array data field lands in the outer catch,
                                    // and the listener still receives an empty list together with
                                    // the hasMore flag.
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // The inner try skips only the broken entry, so one bad
                                        // item does not drop the rest of the page.
                                        try {
                                            JSONObject trans = jsonArray.getJSONObject(i);
                                            // The swap works on the serialized entry, keys and
                                            // values alike, and runs only when an apostrophe is
                                            // present; e.g. a value it's becomes it`s and the text
                                            // is parsed back into a new object.
                                            if (jsonArray.getJSONObject(i).toString().contains("'")) {
                                                trans = new JSONObject(jsonArray.getJSONObject(i).toString().replaceAll("'", "`"));
                                            }
                                            Translation translation = new Translation(trans);
                                            translations.add(translation);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The list is never null on this path; at worst it is empty.
                                return translations;
                            }

                            @Override
                            protected void onPostExecute(List<Translation> translations) {

                                // Runs on the main thread once doInBackground has finished, so
                                // listener code may touch the UI.
                                listener.onSuccess(translations, hasMore);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // An array reply is reported as no translations and no further pages.
                        listener.onSuccess(null, false);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        // Failures skip parsing entirely and reach the listener directly.
                        listener.onFailure(statusCode, errorMessage);

                    }
                });
    }

    /**
     * Collects device details into a nested deviceData object, then posts it with the push token,
     * token provider, device UUID and app and build versions under the current authorization.
     */
    public static void registerDevice(@NonNull Context context,
                                      @NonNull String deviceToken,
                                      @NonNull String tokenProvider,
                                      @NonNull String appVersion,
                                      int buildVersion,
                                      @Nullable final RegisterDeviceListener listener) {
        // If any put throws, the fields after it are skipped, but the request is still sent with
        // whatever was collected.
        JSONObject deviceData = new JSONObject();
        try {
            deviceData.put("os", "Android");
            deviceData.put("osVersion", Build.VERSION.SDK_INT);
            deviceData.put("deviceCategory", Build.MANUFACTURER);
            deviceData.put("deviceType", Build.MODEL);
            // The system setting may be absent; org.json removes a key whose value is null, so
            // deviceName is then missing from deviceData.
            deviceData.put("deviceName", Settings.System.getString(context.getContentResolver(), "device_name"));
            deviceData.put("battery", BatteryUtils.getBatteryLevel(context));

            // The carrier comes from the network operator name reported by TelephonyManager.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = manager.getNetworkOperatorName();
            deviceData.put("carrier", carrierName);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .setAuthorizationHeader()
                .put("device_token", deviceToken)
                .put("token_provider", tokenProvider)
                .put("device_uuid", SLMApi.getDeviceUUID(context))
                .put("app_version", appVersion)
                .put("build_version", buildVersion)
                .put("deviceData", deviceData)
                .requestTo(API.getApiUrl() + ROUTE_REGISTER_DEVICE)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The reply is parsed into a Device and handed over; nothing is cached
                        // here.
                        Device device = new Device(jsonObject);

                        if (listener != null) {
                            listener.onSuccess(device);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // An array reply is reported as a null device.
                        if (listener != null) {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Targets /devices/ followed by SLMApi.getDeviceUUID, matching the device_uuid that
     * registerDevice sent; both reply shapes count as success.
     */
    public static void deleteDevice(@NonNull Context context, @Nullable final SimpleRequestListener listener) {
        RequestBuilder.getInstance(context)
                .enqueueDeleteRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_DELETE_DEVICE + SLMApi.getDeviceUUID(context))
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Get User from api
     *
     * @param context
     * @param userId
     * @param listener
     */
    public static void getUser(final @NonNull Context context, @NonNull String userId, @NonNull final UserListener listener) {
        // listener is required: success and failure both call it without a null check.
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_GET_USER.replace("[user_id]", userId))
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {

                        // User parsing runs on the thread pool and the listener is called from
                        // onPostExecute on the main thread.
                        new AsyncTask<Void, Void, User>() {
                            @Override
                            protected void onPostExecute(User user) {
                                super.onPostExecute(user);
                                listener.onSuccess(user);
                            }

                            @Override
                            protected User doInBackground(Void... params) {
                                return new User(jsonObject);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }

                    // An array reply calls nothing, so the listener then receives neither success
                    // nor failure.
                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        listener.onFailure(statusCode, errorMessage);
                    }
                });
    }

    /**
     * Delete the User from the api
     *
     * @param context
     * @param listener
     */
    public static void deleteAccount(final @NonNull Context context, @Nullable final SimpleRequestListener listener) {
        // Sends DELETE to /users/me; only an object reply is reported as success, and no local
        // cache is cleared by this method.
        RequestBuilder.getInstance(context)
                .enqueueDeleteRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_USER_DELETE)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Change users password
     *
     * @param context
     * @param oldPassword
     * @param newPassword
     * @param listener
     */
    public static void updatePassword(final @NonNull Context context, @NonNull String oldPassword, @NonNull String newPassword, @Nullable final UserListener listener) {
        // Both passwords are sent exactly as given; unlike the login inputs they are not trimmed.
        RequestBuilder.getInstance(context)
                .enqueuePutRequest()
                .setAuthorizationHeader()
                .put("old_password", oldPassword)
                .put("new_password", newPassword)
                .requestTo(API.getApiUrl() + ROUTE_USER_UPDATE_PASSWORD)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {

                        // execute() queues the task on AsyncTask's shared serial executor, so this
                        // parse waits behind other serially run tasks, while most AsyncTasks in
                        // this class use THREAD_POOL_EXECUTOR.
                        new AsyncTask<Void, Void, User>() {

                            @Override
                            protected void onPostExecute(User user) {
                                super.onPostExecute(user);

                                if (listener != null) {
                                    listener.onSuccess(user);
                                }
                            }

                            @Override
                            protected User doInBackground(Void... params) {
                                // The parsed user goes to the listener but is not written to
                                // UserCache, unlike in verify.
                                return new User(jsonObject);
                            }
                        }.execute();
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * The name is sent as display_name on the same /users/me PUT used for passwords, without
     * trimming.
     */
    public static void updateUsername(final @NonNull Context context, @NonNull String username, @Nullable final UserListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePutRequest()
                .setAuthorizationHeader()
                .put("display_name", username)
                .requestTo(API.getApiUrl() + ROUTE_USER_UPDATE_USERNAME)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {

                        new AsyncTask<Void, Void, User>() {

                            @Override
                            protected void onPostExecute(User user) {
                                super.onPostExecute(user);

                                if (listener != null) {
                                    listener.onSuccess(user);
                                }
                            }

                            @Override
                            protected User doInBackground(Void... params) {
                                // Parsed on the serial executor, like updatePassword, and not
                                // cached.
                                return new User(jsonObject);
                            }
                        }.execute();
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * The state is built from an empty OnlineState so only the fields set here are sent. The
     * typing info is applied only when typingInfo is non-null.
     */
    public static void setOnlineState(final @NonNull Context context, @NonNull boolean online, @Nullable String chatId, @Nullable JSONObject typingInfo, @Nullable final UserListener listener) {
        OnlineState onlineState = new OnlineState(null);
        onlineState.setOnline(online);
        onlineState.setChatId(chatId);
        if (typingInfo != null) {
            onlineState.setTypingInfoJson(typingInfo);
        }

        // The whole state object is nested under online_state, and the reply is parsed as a User
        // rather than an OnlineState.
        RequestBuilder.getInstance(context)
                .enqueuePutRequest()
                .setAuthorizationHeader()
                .put("online_state", onlineState.toJSON())
                .requestTo(API.getApiUrl() + ROUTE_USER_SET_ONLINESTATE)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {

                        new AsyncTask<Void, Void, User>() {

                            @Override
                            protected void onPostExecute(User user) {
                                super.onPostExecute(user);

                                if (listener != null) {
                                    listener.onSuccess(user);
                                }
                            }

                            @Override
                            protected User doInBackground(Void... params) {
                                // The parsed user goes to the listener; this call updates no
                                // cache.
                                return new User(jsonObject);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * listener is required, since every branch calls it directly.
     */
    public static void getOnlineState(final @NonNull Context context, @NonNull String userId, @NonNull final OnlineStateListener listener) {
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_USER_GET_ONLINESTATE.replace("[user_id]", userId))
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        OnlineState onlineState = new OnlineState(jsonObject);
                        // Only when the reply has a last_online value and a non-empty chat_id is
                        // the user that User.getUser returns for that chat id given the new time
                        // and saved with update(); e.g. a reply with chat_id empty skips the save
                        // but the state is still reported. This runs in the callback itself, not
                        // in an AsyncTask.
                        if (onlineState.getLast_online() != null && onlineState.getChat_id() != null && !onlineState.getChat_id().equals("")) {
                            User user = User.getUser(onlineState.getChat_id());
                            if (user != null) {
                                user.setLast_online(onlineState.getLast_online());
                                user.update();
                            }
                        }
                        // Reported whether or not a local user was found and updated.
                        listener.onSuccess(onlineState);
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                        // An array reply is reported as a null state.
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        listener.onFailure(statusCode, errorMessage);
                    }
                });
    }

    public static void getProfilePictureUrl(final @NonNull Context context, @NonNull final StringListener listener) {
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_USER_GET_PROFILE_PICTURE_URL)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {
                        try {
                            // A reply without a readable url string lands in the catch, which
                            // reports status 0 with a fixed message instead of success.
                            String url = jsonObject.getString("url");
                            listener.onSuccess(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailure(0, "No Url in response!");
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {
                        // An array reply is reported as a null URL, not as a failure.
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        listener.onFailure(statusCode, errorMessage);
                    }
                });
    }

    /**
     * sendArrayRequest is chained because only the array branch parses messages; an object reply
     * is ignored. sent_after is added through put, and extendedTimeout gives the larger reply more
     * time.
     */
    public static void getAllMessages(final @NonNull Context context, @NonNull String sent_after, @NonNull final MessagesListener listener) {
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .extendedTimeout()
                .setAuthorizationHeader()
                .put("sent_after", sent_after)
                .requestTo(API.getApiUrl() + ROUTE_MESSAGES)
                .sendArrayRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                    }

                    @Override
                    public void onSuccess(final JSONArray jsonArray) {

                        new AsyncTask<Void, Void, List<Message>>() {
                            @Override
                            protected void onPostExecute(List<Message> messages) {
                                super.onPostExecute(messages);

                                listener.onSuccess(messages);
                            }

                            @Override
                            protected List<Message> doInBackground(Void... params) {
                                List<Message> messages = new ArrayList<Message>();

                                // Each entry is parsed on its own; one that is not an object is
                                // skipped, so the list can be shorter than the reply array.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        Message message = new Message(jsonArray.getJSONObject(i));
                                        messages.add(message);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Built on the thread pool; an empty reply array yields an empty
                                // list, not null.
                                return messages;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        listener.onFailure(statusCode, errorMessage);
                    }
                });
    }

    /**
     * Same flow as getAllMessages, scoped to one user's path through [user_id], but parsed with
     * execute() on the serial executor.
     */
    public static void getAllMessagesWithUser(final @NonNull Context context, @NonNull String userId, @NonNull String sent_after, @NonNull final MessagesListener listener) {
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .extendedTimeout()
                .setAuthorizationHeader()
                .put("sent_after", sent_after)
                .requestTo(API.getApiUrl() + ROUTE_MESSAGES_WITH_USER.replace("[user_id]", userId))
                .sendArrayRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // Here an object reply is reported as a null list rather than ignored.
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onSuccess(final JSONArray jsonArray) {

                        // Entries that fail to parse are skipped one by one, as in getAllMessages.
                        new AsyncTask<Void, Void, List<Message>>() {
                            @Override
                            protected void onPostExecute(List<Message> messages) {
                                super.onPostExecute(messages);

                                listener.onSuccess(messages);
                            }

                            @Override
                            protected List<Message> doInBackground(Void... params) {
                                List<Message> messages = new ArrayList<Message>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        Message message = new Message(jsonArray.getJSONObject(i));
                                        messages.add(message);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return messages;
                            }
                        }.execute();
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        listener.onFailure(statusCode, errorMessage);
                    }
                });
    }

    /**
     * The id replaces the :message_id placeholder; the message is parsed on the thread pool and
     * not persisted.
     */
    public static void getMessage(final @NonNull Context context, @NonNull String messageId, @NonNull final MessageListener listener) {
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_GET_MESSAGE.replace(":message_id", messageId))
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {

                        new AsyncTask<Void, Void, Message>() {
                            @Override
                            protected void onPostExecute(Message message) {
                                super.onPostExecute(message);

                                listener.onSuccess(message);
                            }

                            @Override
                            protected Message doInBackground(Void... params) {
                                return new Message(jsonObject);
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        listener.onFailure(statusCode, errorMessage);
                    }
                });
    }

    public static void messageSetRead(final @NonNull Context context, @NonNull String messageId, boolean readState, @Nullable final MessageListener listener) {
        // An id containing Local_Id: is treated as local: no request is made and the listener gets
        // null at once, on the calling thread.
        if (messageId.contains("Local_Id:")) {

            if (listener != null) {
                listener.onSuccess(null);
            }

        } else {
            RequestBuilder.getInstance(context)
                    .enqueuePutRequest()
                    .setAuthorizationHeader()
                    .put("read", readState)
                    .requestTo(API.getApiUrl() + ROUTE_MESSAGE_SET_READ.replace("[message_id]", messageId))
                    .sendRequest(new RequestListener() {
                        @Override
                        public void onSuccess(final JSONObject jsonObject) {

                            new AsyncTask<Void, Void, Message>() {

                                @Override
                                protected void onPostExecute(Message message) {
                                    super.onPostExecute(message);

                                    if (listener != null) {
                                        listener.onSuccess(message);
                                    }
                                }

                                @Override
                                protected Message doInBackground(Void... params) {

                                    // The reply is parsed and handed on; this method does not save
                                    // the message locally.
                                    return new Message(jsonObject);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onSuccess(JSONArray jsonArray) {

                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage) {

                            if (listener != null) {
                                listener.onFailure(statusCode, errorMessage);
                            }
                        }
                    });
        }
    }

    public static void messagesSetRead(final @NonNull Context context, @NonNull final List<Message> messages, @Nullable final SimpleRequestListener listener) {

        JSONArray ids = new JSONArray();

        // The filter checks get_id() while the value sent is getObjectId(); messages whose id
        // contains Local_Id: are left out of the request.
        for (Message message : messages) {
            if (!message.get_id().contains("Local_Id:")) {
                ids.put(message.getObjectId());
            }
        }

        // When the list is empty or every message was local, no request is sent and the listener
        // succeeds immediately.
        if (ids.length() == 0) {

            if (listener != null) {
                listener.onSuccess();
            }

        } else {
            RequestBuilder.getInstance(context)
                    .enqueuePostRequest()
                    .setAuthorizationHeader()
                    .put("messages", ids)
                    .requestTo(API.getApiUrl() + ROUTE_MESSAGES_SET_READ)
                    .sendRequest(new RequestListener() {
                        @Override
                        public void onSuccess(final JSONObject jsonObject) {

                            new AsyncTask<Void, Void, Boolean>() {

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);

                                    // The listener is called only when at least one message was
                                    // updated; if none were, it receives neither success nor
                                    // failure.
                                    if (result && listener != null) {
                                        listener.onSuccess();
                                    }
                                }

                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    // The reply is read as a map from object id to boolean; e.g. a
                                    // reply with a1 true and b2 false marks only a1 read and saves
                                    // it, so the result is true.
                                    Boolean didUpdateMessage = false;

                                    for (Message message : messages) {
                                        if (jsonObject.has(message.getObjectId())) {

                                            try {
                                                // A value that cannot be read as a boolean throws
                                                // and skips only that message.
                                                if (jsonObject.getBoolean(message.getObjectId())) {
                                                    // Objects in the caller's list are changed in place
                                                    // on the worker thread, so the caller sees read set
                                                    // on them after the callback.
                                                    message.setRead(true);
                                                    message.update();
                                                    didUpdateMessage = true;
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    return didUpdateMessage;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        @Override
                        public void onSuccess(JSONArray jsonArray) {

                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage) {

                            if (listener != null) {
                                listener.onFailure(statusCode, errorMessage);
                            }
                        }
                    });
        }
    }

    public static void sendMessage(final @NonNull Context context, @NonNull Message tempMessage, @Nullable final MessageListener listener) {
        // Takes the recipient from the message's to_user, so getTo_user() must be non-null.
        sendMessage(context, tempMessage.getTo_user().get_id(), tempMessage, listener);
    }

    public static void sendMessage(final @NonNull Context context, @NonNull String userId, @NonNull Message tempMessage, @Nullable final MessageListener listener) {
        // Sends type 0 while sendImage sends type 1; content_body carries the content, pushText
        // the read text, and crypt and language come from the message.
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .setAuthorizationHeader()
                .put("to_user", userId)
                .put("content_body", tempMessage.getContent())
                .put("pushText", tempMessage.getReadText())
                .put("crypt", tempMessage.isEncrypted())
                .put("language", tempMessage.getLanguage())
                .put("type", "0")
                .requestTo(API.getApiUrl() + ROUTE_SEND_MESSAGE)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject) {

                        new AsyncTask<Void, Void, Message>() {

                            @Override
                            protected void onPostExecute(Message message) {
                                super.onPostExecute(message);

                                if (listener != null) {
                                    listener.onSuccess(message);
                                }
                            }

                            // The reply is persisted as SENT before the listener sees
                            // it, on the worker thread.
                            @Override
                            protected Message doInBackground(Void... params) {
                                // A new Message is built from the reply and returned; tempMessage
                                // itself is not modified by this method.
                                Message message = new Message(jsonObject);
                                message.setSent_state(Message.SentState.SENT);
                                message.update();
                                return message;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * numbers is posted as given; sendArrayRequest is used because the matched users arrive as an
     * array.
     */
    public static void matchContacts(final @NonNull Context context, @NonNull JSONArray numbers, @Nullable final UsersListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .setAuthorizationHeader()
                .put("numbers", numbers)
                .requestTo(API.getApiUrl() + ROUTE_MATCH_CONTACTS)
                .sendArrayRequest(new RequestListener() {
                    // An object reply is ignored and the listener is not called.
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                    }

                    @Override
                    public void onSuccess(final JSONArray jsonArray) {

                        new AsyncTask<Void, Void, List<User>>() {

                            @Override
                            protected void onPostExecute(List<User> users) {
                                super.onPostExecute(users);

                                if (listener != null) {
                                    listener.onSuccess(users);
                                }
                            }

                            @Override
                            protected List<User> doInBackground(Void... params) {
                                List<User> users = new ArrayList<User>();

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    try {
                                        // Catching Exception rather than only JSONException means
                                        // any failure building a User drops just that entry.
                                        User user = new User(jsonArray.getJSONObject(i));
                                        users.add(user);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                // May be empty when nothing matched or every entry failed to
                                // parse.
                                return users;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * A PUT with no body fields; only an object reply is reported as success.
     */
    public static void appOpens(@NonNull Context context, @Nullable final SimpleRequestListener listener) {
        RequestBuilder.getInstance(context)
                .enqueuePutRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_APP_OPENS)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    public static void addWord(@NonNull Context context, @NonNull String word, @NonNull String language, @Nullable final SimpleRequestListener listener) {
        // language becomes a path segment through [language], and the word is the only body field.
        RequestBuilder.getInstance(context)
                .enqueuePostRequest()
                .setAuthorizationHeader()
                .put("word", word)
                .requestTo(API.getApiUrl() + ROUTE_ADD_WORD.replace("[language]", language))
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    public static void getUpdate(@NonNull final Context context, @Nullable final UpdateListener listener) {
        RequestBuilder.getInstance(context)
                .enqueueGetRequest()
                .setAuthorizationHeader()
                .requestTo(API.getApiUrl() + ROUTE_UPDATE)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The current language from Translator is read when the reply arrives and
                        // passed to Update together with the raw reply.
                        String lg = Translator.getLanguage(context);
                        Update update = new Update(jsonObject, lg);
                        if (listener != null) {
                            listener.onSuccess(update);
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }

    /**
     * Builds its own Volley multipart request instead of going through the RequestBuilder chain,
     * so headers, error handling and retry policy are all set in this method before the request
     * joins RequestBuilder's queue.
     */
    public static void sendImage(final @NonNull Context context, @NonNull final Message tempMessage, @Nullable final MessageListener listener) {

        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, API.getApiUrl() + ROUTE_SEND_IMAGE,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        // response.data is decoded with the platform default charset.
                        String resultResponse = new String(response.data);

                        try {
                            // If the body is not a JSON object the exception is printed and the
                            // listener is not called.
                            final JSONObject resultObj = new JSONObject(resultResponse);

                            new AsyncTask<Void, Void, Message>() {

                                @Override
                                protected void onPostExecute(Message message) {
                                    super.onPostExecute(message);

                                    if (listener != null) {
                                        listener.onSuccess(message);
                                    }
                                }

                                // The reply is persisted as SENT on the worker thread,
                                // so the stored row is already updated before onPostExecute hands
                                // the message to the listener on the main thread.
                                @Override
                                protected Message doInBackground(Void... params) {
                                    // The listener receives the message parsed from the reply, not
                                    // tempMessage, which stays unchanged.
                                    Message message = new Message(resultObj);
                                    message.setSent_state(Message.SentState.SENT);
                                    message.update();

                                    return message;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Without a server response the status comes from the Volley error class:
                        // TimeoutError gives 408 with Request timeout, NoConnectionError gives 503
                        // with Failed to connect server, and any other class keeps 0 with Unknown
                        // error.
                        NetworkResponse networkResponse = error.networkResponse;
                        int statusCode = 0;
                        String errorMessage = "Unknown error";
                        if (networkResponse == null) {
                            // getClass().equals matches the exact class only, so a subclass of
                            // either error falls through to the status 0 case.
                            if (error.getClass().equals(TimeoutError.class)) {
                                errorMessage = "Request timeout";
                                statusCode = 408;
                            } else if (error.getClass().equals(NoConnectionError.class)) {
                                errorMessage = "Failed to connect server";
                                statusCode = 503;
                            }

                            if (listener != null) {
                                listener.onFailure(statusCode, errorMessage);
                            }

                        } else {
                            // With a server response, the listener receives the server's status
                            // code and the mapped text built below.
                            String result = new String(networkResponse.data);
                            try {
                                // The server body is decoded with the default charset before JSON
                                // parsing.
                                JSONObject response = new JSONObject(result);

                                // If the body is not JSON or lacks "status" or "message", the
                                // JSONException skips the mapping. errorMessage then keeps
                                // "Unknown error".
                                String status = response.getString("status");
                                String message = response.getString("message");

                                Log.e("Error Status", status);
                                Log.e("Error Message", message);

                                // Only these four codes rewrite the text: 404 ignores the server
                                // message, while the others append a hint to it; e.g. 401 with
                                // message Token expired yields Token expired Please login again,
                                // and 403 keeps Unknown error.
                                if (networkResponse.statusCode == 404) {
                                    errorMessage = "Resource not found";
                                } else if (networkResponse.statusCode == 401) {
                                    errorMessage = message + " Please login again";
                                } else if (networkResponse.statusCode == 400) {
                                    errorMessage = message + " Check your inputs";
                                } else if (networkResponse.statusCode == 500) {
                                    errorMessage = message + " Something is getting wrong";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                listener.onFailure(networkResponse.statusCode, errorMessage);
                            }

                        }
                        // Logged for both branches, after the listener has been told.
                        Log.i("Error", errorMessage);
                        error.printStackTrace();
                    }
                }) {
                    /*
                     * Form fields sent along with the image
                     * */
                    @Override
                    protected Map<String, String> getParams() {
                        // The form fields mirror sendMessage's body but with type 1, and crypt is
                        // converted to the text true or false because the map holds strings only.
                        Map<String, String> params = new HashMap<>();
                        // to_user comes from getTo_user(), so the message must carry a recipient,
                        // as in the short sendMessage overload.
                        params.put("to_user", tempMessage.getTo_user().get_id());
                        params.put("type", "1");
                        params.put("language", tempMessage.getLanguage());
                        params.put("crypt", String.valueOf(tempMessage.isEncrypted()));

                        return params;
                    }

                    /*
                     * Image part, read from the Uri held in the message content
                     * */
                    @Override
                    protected Map<String, DataPart> getByteData() {
                        Map<String, DataPart> params = new HashMap<>();
                        try {
                            // getContent() must hold a Uri string the content resolver can open;
                            // the image is decoded to a Drawable and turned into bytes by
                            // AppHelper, sent as image.jpg with type image/jpeg.
                            InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(tempMessage.getContent()));
                            Drawable drawable = Drawable.createFromStream(inputStream, tempMessage.getContent());
                            // The stream is closed right after decoding; if opening or closing
                            // throws IOException the image part is left out and an empty map is
                            // returned.
                            inputStream.close();
                            params.put("image", new DataPart("image.jpg", AppHelper.getFileDataFromDrawable(context, drawable), "image/jpeg"));
                        } catch (IOException e) {
                            Log.e("UserApi", "Could not get Image from Uri");
                        }

                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        String authToken = SessionCache.getAuthToken(context);
                        // The auth header is added only for a non-empty cached token, built from
                        // AUTH_HEADER_VAL by swapping its placeholder for the token.
                        if (authToken != null && authToken.length() > 0) {

                            headers.put(ApiConstants.AUTH_HEADER_KEY, ApiConstants.AUTH_HEADER_VAL.replace(ApiConstants.AUTH_HEADER_PLACEHOLDER_TOKEN, authToken));
                            try {
                                // The device UUID header is sent only alongside the auth header,
                                // and a failure to get it is ignored.
                                headers.put(ApiConstants.API_DEVICE_UUID, SLMApi.getDeviceUUID(context));
                            } catch (Exception e) {

                            }
                        }
                        try {
                            // The API version header is attempted on every upload, with or without
                            // a token, and any exception simply leaves it out.
                            headers.put(ApiConstants.API_VERSION, API.getApiVersionString());
                        } catch (Exception e) {

                        }

                        return headers;
                    }
                };

        // DefaultRetryPolicy takes an initial timeout in milliseconds, a maximum retry count and a
        // backoff multiplier; the count 0 means a failed upload is not retried.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(29970000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //adding the request to volley
        RequestBuilder.getInstance(context).getRequestQueue().add(multipartRequest);
    }

    /**
     * Unlike messagesSetRead, every object id is sent, local ones included, and an empty list
     * still produces a request with an empty ids array.
     */
    public static void deleteMessages(@NonNull Context context, @NonNull List<Message> messages, @Nullable final SimpleRequestListener listener) {
        JSONArray ids = new JSONArray();

        for (Message message : messages) {
            ids.put(message.getObjectId());
        }

        RequestBuilder.getInstance(context)
                .enqueuePutRequest()
                .setAuthorizationHeader()
                .put("ids", ids)
                .requestTo(API.getApiUrl() + ROUTE_DELETE_CHATS)
                .sendRequest(new RequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // Only an object reply is reported; local copies of the messages are not
                        // touched by this method.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray jsonArray) {

                    }

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {

                        if (listener != null) {
                            listener.onFailure(statusCode, errorMessage);
                        }
                    }
                });
    }
}
