/*
 * Sends the app's HTTP calls through one shared AsyncHttpClient and hands each ApiResponseHandler
 * to it unchanged. Each URL is ApiBaseUrl's base plus a relative path. The token and token type
 * are static state, read each time an authorized call builds its header. So setToken and
 * setTokenType must run before the first authorized call; until then the header value is a single
 * space.
 */
package cn.bravalin.insaits2.httpclient;

import android.content.Context;

import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * The app's calls to the API server at ApiBaseUrl: paths are relative to its base URL, JSON goes
 * out as application/json, RequestParams as a query (GET) or a form body. The *ByAccessToken calls
 * send the token set last, with its type, in the Authorization header.
 */
public class HttpApiClient {
    private static final String JSON = "application/json";
    private static final AsyncHttpClient mClient = new AsyncHttpClient();

    private static String mToken = "";
    private static String mTokenType = "";

    public static void setToken(String token) {
        mToken = token;
    }

    public static void setTokenType(String tokenType) {
        mTokenType = tokenType;
    }

    public static void post(Context context, String path, JSONObject json, ApiResponseHandler handler) {
        // Sends no Authorization header. The json argument must not be null, since toString is
        // called on it.
        mClient.post(context, getUrl(path), jsonEntity(json.toString()), JSON, handler);
    }

    public static void postByAccessToken(Context context, String path, JSONObject json, ApiResponseHandler handler) {
        postByAccessToken(context, path, json.toString(), handler);
    }

    public static void postByAccessToken(Context context, String path, String json, ApiResponseHandler handler) {
        mClient.post(context, getUrl(path), getAuthHeaders(), jsonEntity(json), JSON, handler);
    }

    public static void postByAccessToken(Context context, String path, RequestParams params, ApiResponseHandler handler) {
        // With a null content type, the library sets the body type from the params.
        mClient.post(context, getUrl(path), getAuthHeaders(), params, null, handler);
    }

    public static void getByAccessToken(Context context, String path, RequestParams params, ApiResponseHandler handler) {
        mClient.get(context, getUrl(path), getAuthHeaders(), params, handler);
    }

    public static void getNotAccessToken(Context context, String path, RequestParams params, ApiResponseHandler handler) {
        mClient.get(context, getUrl(path), params, handler);
    }

    public static void putNotAccessToken(Context context, String path, RequestParams params, ApiResponseHandler handler) {
        mClient.put(context, getUrl(path), params, handler);
    }

    public static void deleteByAccessToken(Context context, String path, ApiResponseHandler handler) {
        mClient.delete(context, getUrl(path), getAuthHeaders(), handler);
    }

    private static String getUrl(String path) {
        return ApiBaseUrl.getBaseUrl() + path;
    }

    private static Header[] getAuthHeaders() {
        // For example, type "Bearer" and token "abc" give the header value "Bearer abc".
        return new Header[]{new BasicHeader("Authorization", mTokenType + " " + mToken)};
    }

    private static StringEntity jsonEntity(String json) {
        // The body is encoded as UTF-8, so non-ASCII text in the JSON is kept.
        return new StringEntity(json, "UTF-8");
    }
}
