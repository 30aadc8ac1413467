package de.norrebex.slmapi;

public class API {

    public static final String API_URL_DEVELOPMENT = "https://api.dev.chatservice.example";
    public static final String API_URL_PRODUCTION = "https://api.chatservice.example";

    private static final String API_VERSION_STRING = "v2.1.0";
    public static final int API_VERSION = 2;

    /**
     * Reads SLMApi.isDevelopment(), which is false until SLMApi.getInstance has run, so early
     * calls get the production URL.
     */
    private static String getPlainUrl() {
        return SLMApi.isDevelopment() ? API_URL_DEVELOPMENT : API_URL_PRODUCTION;
    }

    public static String getApiUrl() {
        return getPlainUrl();
    }

    public static String getApiVersionString() {
        return API_VERSION_STRING;
    }
}
