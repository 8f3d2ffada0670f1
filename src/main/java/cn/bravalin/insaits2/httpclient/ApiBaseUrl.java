package cn.bravalin.insaits2.httpclient;

import cn.bravalin.insaits2.BaseApp;

/**
 * Where the API server is and how the app introduces itself to it. Every environment talks to the
 * API server on this machine (stubs/api_server.py); the system property {@link #BASE_URL_PROPERTY}
 * moves it, e.g. to the port a test started the server on.
 */
public class ApiBaseUrl {

    public static final String BASE_URL_PROPERTY = "insaits.api.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8080/";

    private static final String CLIENT_ID = "insaits2_android";
    private static final String CLIENT_SECRET = "insaits2_android_secret";

    public static String getBaseUrl() {
        // Read on every call, so a changed property applies to the next request. A trailing slash
        // is added when missing, so paths are joined without a leading slash.
        String url = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getClientId() {
        return CLIENT_ID;
    }

    public static String getClientSecret() {
        return CLIENT_SECRET;
    }

    public static String getAWSBucketName() {
        // Any environment other than develop and test gets the plain bucket name.
        switch (BaseApp.debug_environment) {
            case BaseApp.ENV_DEVELOP:
                return "insaits2-develop";
            case BaseApp.ENV_TEST:
                return "insaits2-test";
            default:
                return "insaits2";
        }
    }

    /**
     * Shared records are linked as this base plus "<type>/<uuid>".
     */
    public static String getShareBaseUrl() {
        // Follows the base URL, including the system property.
        return getBaseUrl() + "share/";
    }
}
