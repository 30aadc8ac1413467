package de.norrebex.slmapi;

public class API {

    public static final String API_URL_DEVELOPMENT = "https://api.dev.chatservice.example";
    public static final String API_URL_PRODUCTION = "https://api.chatservice.example";

    /**
     * System property with the base URL of a local API server (e.g. http://127.0.0.1:8080). When
     * set, the API and the profile pictures are taken from there instead of the hosts above.
     */
    public static final String SERVER_URL_PROPERTY = "slmapi.server.url";

    private static final String API_VERSION_STRING = "v2.1.0";
    public static final int API_VERSION = 2;

    /**
     * Reads SLMApi.isDevelopment(), which is false until SLMApi.getInstance has run, so early
     * calls get the production URL.
     */
    private static String getPlainUrl() {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        if (server != null) return server;
        return SLMApi.isDevelopment() ? API_URL_DEVELOPMENT : API_URL_PRODUCTION;
    }

    public static String getApiUrl() {
        return getPlainUrl();
    }

    /**
     * Base for profile pictures, ending with a slash: the user id is appended directly.
     */
    public static String getProfileImagesUrl() {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        return server != null ? server + "/profile-images/" : ApiConstants.URL_AWS_PROFILE_PICTURES;
    }

    public static String getApiVersionString() {
        return API_VERSION_STRING;
    }
}
