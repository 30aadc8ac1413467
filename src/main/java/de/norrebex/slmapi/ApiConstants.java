/*
 * Gathers, as compile-time strings and numbers, the names the library uses with its server: base
 * URLs, header names, endpoint paths with colon placeholders, request and response key names, and
 * error codes and texts. Only AUTH_HEADER_VAL is an expression, and the compiler folds it into one
 * literal as well. Other classes inline these constants when compiled, so a changed value takes
 * effect there only after they are recompiled. Many values repeat under several names. Changing
 * one constant leaves its twins as they were.
 */
package de.norrebex.slmapi;

public class ApiConstants {

    /**
     * A base with a version path, unlike the hosts in API, which carry no path, so the two are
     * separate sources of the base address.
     */
    public static final String URL_API = "http://api-host.example/v1";
    /**
     * The trailing slash matters: API.getProfileImagesUrl returns this as the base when no server
     * property is set, and the user id is appended with no separator added.
     */
    public static final String URL_AWS_PROFILE_PICTURES = "http://profile-images.example/";


    public static final String API_DEVICE_UUID = "X-SL-DeviceUUID";

    public static final String AUTH_HEADER_KEY = "Authorization";
    public static final String AUTH_HEADER_PLACEHOLDER_TOKEN = "[token]";
    /**
     * Folds to the template Bearer followed by AUTH_HEADER_PLACEHOLDER_TOKEN. A caller puts the
     * real token in place of the placeholder, so a token "abc" gives "Bearer abc".
     */
    public static final String AUTH_HEADER_VAL = "Bearer " + AUTH_HEADER_PLACEHOLDER_TOKEN;

    /**
     * A header name. It is unrelated to API.API_VERSION, which is the int 2, so qualify the class
     * wherever both are in reach.
     */
    public static final String API_VERSION = "X-API-VERSION";

    /**
     * Same text as pmessagesSentAfter below; both name one key.
     */
    public static final String MESSAGE_SEND_AFTER = "sent_after";

    /**
     * The value "_id" is also used by SESSION_ID and by every pmodels ID key, and created_at and
     * updated_at recur too, so values are not unique across these groups.
     */
    public static final String USER_ID = "_id";
    public static final String USER_API_VERSION = "api_version";
    public static final String USER_CHAT_ID = "chat_id";
    public static final String USER_EMAIL = "email_address";
    public static final String USER_PHONE_NUMBER = "phone_number";
    public static final String USER_PROVIDER = "provider";
    public static final String USER_PROVIDER_EMAIL = "email";
    public static final String USER_DISPLAY_NAME = "display_name";
    public static final String USER_ONLINE = "online";
    public static final String USER_VERIFIED = "verified";
    public static final String USER_LASTONLINE = "last_online";
    public static final String USER_ONLINE_STATE = "online_state";
    public static final String USER_TYPING_INFO = "typing_info";
    public static final String USER_LAST_TYPING = "last_typing";
    public static final String USER_PREFERRED_LANGUAGE ="preferred_language";
    public static final String USER_APP_OPENDS = "app_opens";
    public static final String USER_ACTIVATED = "activated";
    public static final String USER_DELETED = "deleted";

    public static final String USER_SEND_DB = "send_db";
    public static final String USER_TELEMETRY = "telemetry";

    public static final String USER_CREATED_AT = "created_at";
    public static final String USER_UPDATED_AT = "updated_at";


    /**
     * Each SESSION_* value equals its pmodelsSession* counterpart, all seven pairs, so either set
     * names the same keys.
     */
    public static final String SESSION_ID = "_id";
    public static final String SESSION_AUTH_TOKEN ="auth_token";
    public static final String SESSION_REFRESH_TOKEN = "refresh_token";
    public static final String SESSION_USER = "user";
    public static final String SESSION_CREATED_AT = "created_at";
    public static final String SESSION_UPDATED_AT = "updated_at";
    public static final String SESSION_EXPIRES_AT = "expires_at";

    public static final String TRANSLATION_DATA = "data";
    public static final String TRANSLATION_MORE_AVAILABLE = "more_available";
    public static final long TRANSLATION_LIMIT = 5000;

    /**
     * Bracket form. The endpoint paths below use the colon form placeholderUserID, so replacing
     * this text in "/users/:user_id" leaves the path unchanged.
     */
    public static final String PLACEHOLDER_USER_ID = "[user_id]";

    /**
     * Negative, so these can never coincide with an HTTP status code, which is always positive.
     */
    public static final int ERROR_CODE_TIMEOUT = -1;
    public static final int ERROR_CODE_NO_CONNECTION = -2;
    /**
     * Three constants share 403. A test against any one of them is also true for the other two,
     * and they cannot stand as separate case labels in one switch.
     */
    public static final int ERROR_CODE_USER_ALREADY_EXIST = 403;
    public static final int ERROR_CODE_LOGIN_USER_DOES_NOT_EXIST = 404;
    public static final int ERROR_CODE_USER_NOT_VERIFIED = 403;
    public static final int ERROR_CODE_MISSING_PHONE = 403;
    public static final String ERROR_CODE_REQUEST = "You can only obtain one verification code per minute";
    public static final String ERROR_CODE_WRONG = "Wrong verification code";
    public static final String ERROR_USER_ALREADY_VERIFIED="User is already verified!";
    public static final String ERROR_USER_EXISTS = "User already exists";
    /**
     * The password rule here is text only; nothing in this class checks length, digits or special
     * characters.
     */
    public static final String ERROR_USER_PW = "Password must be between 6 and 16 characters long and must contain at least one number and one special character.";
    public static final String ERROR_USER_PHONE = "Phone number already in use";
    /**
     * DEVICE_DATA and its sub-keys are camelCase, while DEVICE_TOKEN, DEVICE_UUID and
     * TOKEN_PROVIDER are snake_case, so copy each spelling exactly.
     */
    public static final String DEVICE_TOKEN = "device_token";
    public static final String DEVICE_UUID = "device_uuid";
    public static final String TOKEN_PROVIDER = "token_provider";
    public static final String DEVICE_DATA = "deviceData";
    public static final String DEVICE_OS = "os";
    public static final String DEVICE_OS_VERSION = "osVersion";
    public static final String DEVICE_CATEGORY = "deviceCategory";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_CARRIER = "carrier";
    public static final String DEVICE_BATTERY = "battery";

    /**
     * Lower-case values rather than key names.
     */
    public static final String tokenProviderApple = "apple";
    public static final String tokenProviderGoogle = "google";

    /**
     * "fb_access_token" differs from pauthFBAccessToken ("access_token") below, so the two cannot
     * stand in for each other.
     */
    public static final String API_USER_PARAM_FACEBOOK_ACCESS_TOKEN = "fb_access_token";
    public static final String API_USER_PARAM_EMAIL = "email";
    public static final String API_USER_PARAM_PHONE = "phone";
    public static final String API_USER_PARAM_USERNAME = "username";

    /**
     * Many of these repeat p-prefixed constants below; for example, API_PARAM_MESSAGE and
     * pmessagesContentBody are both "content_body".
     */
    public static final String API_PARAM_URL = "url";
    public static final String API_PARAM_CRYPT = "crypt";
    public static final String API_PARAM_TYPE = "type";
    public static final String API_PARAM_MESSAGES_IDS = "messages";
    public static final String API_PARAM_MESSAGE_READ = "read";
    public static final String API_PARAM_WORD = "word";
    public static final String API_PARAM_NEW_PASSWORD = "new_password";
    public static final String API_PARAM_OLD_PASSWORD = "old_password";
    public static final String API_PARAM_MESSAGE = "content_body";
    public static final String API_PARAM_DISPLAY_NAME = "display_name";
    public static final String API_PARAM_TO_USER = "to_user";
    public static final String API_PARAM_ONLINE_STATE = "online_state";
    public static final String API_PARAM_PUSH_TEXT = "pushText";
    public static final String API_PARAM_IDS = "ids";
    public static final String API_PARAM_LANGUAGE = "language";
    public static final String API_PARAM_CONTENT = "content";
    public static final String API_PARAM_LOGIN_CODE = "login_code";
    public static final String API_PARAM_REFRESH_TOKEN = "refresh_token";
    public static final String API_PARAM_NUMBERS = "numbers";
    public static final String API_PARAM_VERIFY_CODE = "code";



    /**
     * Key names, not version numbers.
     */
    public static final String BUILD_VERSION = "build_version";
    public static final String APP_VERSION = "app_version";


    /**
     * These bracket placeholders occur in no endpoint path below, which use placeholderMessageID
     * and placeholderUserID instead.
     */
    public static final String PLACEHOLDER_MESSAGE_ID = "[message_id]";
    public static final String PLACEHOLDER_LANGUAGE = "[language]";

    /**
     * A broadcast action is matched character for character, so sender and receiver must use this
     * exact string.
     */
    public static final String BROADCAST_ACTION_SESSION_EXPIRED = "de.norsavex.sl.BROADCAST.Session-Expired";

    //Endpoints
    public static final String authGetSession = "/auth";
    /**
     * Paths start with a slash and the base URLs end without one, so a path is appended directly,
     * e.g. API_URL_PRODUCTION followed by authRefreshToken.
     */
    public static final String authGetSessionFacebook = "/auth/facebook/oauth";
    public static final String authRefreshToken = "/auth/refresh";

    /**
     * usersDeleteAccount, usersUpdatePassword, usersGetMe and usersUpdateUsername below are all
     * "/users/me", so the path alone does not tell these requests apart.
     */
    public static final String usersRegister = "/users";
    /**
     * Filled by replacing placeholderUserID, e.g. "/users/:user_id" with the id "42" becomes
     * "/users/42".
     */
    public static final String usersGetUser = "/users/:user_id";
    public static final String usersSetOnlineState = "/users/me/onlineState";
    public static final String usersGetMe = "/users/me";
    public static final String usersDeleteAccount = "/users/me";
    public static final String usersUpdatePassword = "/users/me";

    public static final String contactsMatchContacts = "/contacts";

    public static final String translationsGetNew = "/translations";

    public static final String ntwordsAddOne = "/ntwords";

    public static final String userVerificationGetVerificationCode = "/users/me/verificationCode";
    public static final String userVerificationVerifyCode = "/users/me/verify";

    public static final String devicesRegisterDevice = "/devices";

    public static final String usersGetOnlineState = "/users/:user_id/onlineState";
    public static final String usersUpdateUsername = "/users/me";
    public static final String usersGetProfileImageUploadURL = "/users/me/imageURL";

    /**
     * messagesSendMessage equals messagesGetAll, and messagesGetOne equals messagesSetRead; within
     * each pair, only what goes with the path differs.
     */
    public static final String messagesSendMessage = "/messages";
    public static final String messagesGetAll = "/messages";
    public static final String messagesGetAllWithUser = "/users/:user_id/messages";
    public static final String messagesGetOne = "/messages/:message_id";
    public static final String messagesSetRead = "/messages/:message_id";

    /**
     * String.replace swaps every occurrence, and each path above contains at most one placeholder,
     * so a single replace per path is enough.
     */
    public static final String placeholderMessageID = ":message_id";
    public static final String placeholderUserID = ":user_id";

    /**
     * pmessagesToUser has the same text as API_PARAM_TO_USER and pmodelsMessageToUser.
     */
    public static final String pmessagesToUser = "to_user";
    public static final String pmessagesSentAfter = "sent_after";
    public static final String pmessagesCrypt = "crypt";
    public static final String pmessagesContentBody = "content_body";
    public static final String pmessagesPushText = "pushText";
    public static final String pmessagesRead = "read";

    public static final String pmodelsMessageID = "_id";
    public static final String pmodelsMessageV = "__v";
    public static final String pmodelsMessageFromUser = "from_user";
    public static final String pmodelsMessageSendState = "send_state";
    public static final String pmodelsMessageRead = "read";
    public static final String pmodelsMessageCrypt = "crypt";
    public static final String pmodelsMessageType = "type";
    public static final String pmodelsMessageCreatedAt = "created_at";
    public static final String pmodelsMessageUpdatedAt = "updated_at";
    public static final String pmodelsMessageToUser = "to_user";
    public static final String pmodelsMessageContent = "content";
    public static final String pmodelsMessageSentAt = "sent_at";
    public static final String pmodelsMessageLanguage = "language";

    public static final String pmodelsTranslationID = "_id";
    public static final String pmodelsTranslationNumber = "translation_number";
    public static final String pmodelsTranslationOriginal = "original";
    public static final String pmodelsTranslationTranslated = "translation";
    public static final String pmodelsTranslationLanguage = "language";
    public static final String pmodelsTranslationDateCreated = "date_created";
    public static final String pmodelsTranslationDateChanged = "date_changed";
    public static final String pmodelsTranslationDeleted = "deleted";

    public static final String pmodelsDeviceID = "_id";
    public static final String pmodelsDeviceDeviceToken = "device_token";
    public static final String pmodelsDeviceTokenProvider = "token_provider";

    /**
     * pmodelsUserEmail is "email_address", the same text as USER_EMAIL, pauthEmail and
     * pusersEmail.
     */
    public static final String pmodelsUserID = "_id";
    public static final String pmodelsUserV = "__v";
    public static final String pmodelsUserEmail = "email_address";
    public static final String pmodelsUserPhoneNumber = "phone_number";
    public static final String pmodelsUserProvider = "provider";
    public static final String pmodelsUserProviderEmail = "email";
    public static final String pmodelsUserProviderFacebook = "facebook";
    public static final String pmodelsUserDisplayName = "display_name";
    public static final String pmodelsUserVerified = "verified";
    public static final String pmodelsUserCreatedAt = "created_at";
    public static final String pmodelsUserUpdatedAt = "updated_at";
    public static final String pmodelsUserChatID = "chat_id";
    public static final String pmodelsUserOnline = "online";
    public static final String pmodelsUserOnlineState = "online_state";

    public static final String pmodelsSessionID = "_id";
    public static final String pmodelsSessionCreatedAt = "created_at";
    public static final String pmodelsSessionUpdatedAt = "updated_at";
    public static final String pmodelsSessionExpiresAt = "expires_at";
    public static final String pmodelsSessionUser = "user";
    public static final String pmodelsSessionAuthToken = "auth_token";
    public static final String pmodelsSessionRefreshToken = "refresh_token";

    /**
     * "email_address" here differs from API_USER_PARAM_EMAIL ("email"), so these keys are not
     * interchangeable.
     */
    public static final String pauthEmail = "email_address";
    public static final String pauthFBAccessToken = "access_token";
    public static final String pauthRefreshToken = "refresh_token";
    public static final String pauthPassword = "password";

    public static final String pusersEmail = "email_address";
    public static final String pusersChatID = "chat_id";
    public static final String pusersPassword = "password";
    public static final String pusersDisplayName = "display_name";
    public static final String pusersOnline = "online";
    public static final String pusersOnlineState = "online_state";
    public static final String pusersNewPassword = "new_password";
    public static final String pusersOldPassword = "old_password";
    public static final String pusersURL = "url";

    public static final String ptranslationsLastChanged = "last_changed";

    public static final String pdevicesTokenProvider = "token_provider";
    /**
     * "device_id" is a different key from pdevicesDeviceUUID ("device_uuid").
     */
    public static final String pdevicesDeviceID = "device_id";
    public static final String pdevicesDeviceToken = "device_token";
    public static final String pdevicesDeviceUUID = "device_uuid";
    public static final String pdevicesDeviceData = "deviceData";

    public static final String pntWordsWord = "word";

    public static final String pcontactsNumbers = "numbers";

    /**
     * Same text as API_PARAM_VERIFY_CODE; puserVerificationCodeType matches API_PARAM_TYPE.
     */
    public static final String puserVerificationCode = "code";
    public static final String puserVerificationPhoneNumber = "phone_number";
    public static final String puserVerificationCodeType = "type";
    public static final String puserVerificationCodeTypeNumber = "number";


    public static final String responseMessage = "message";

    /**
     * Same text as AUTH_HEADER_KEY. The template below uses "[authToken]", not "[token]", so
     * replacing AUTH_HEADER_PLACEHOLDER_TOKEN in pAuthHeaderValue leaves it unchanged.
     */
    public static final String pAuthHeaderKey = "Authorization";
    public static final String pAuthHeaderValue = "Bearer [authToken]";
    public static final String placeholderAuthToken = "[authToken]";


}
