package cn.bravalin.insaits2.httpclient.handler;

import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.utils.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Turns an API answer into one onResponse call on the thread that made the request: on success
 * the parsed JSON body; on an error the parsed error body (an empty object when there is none or
 * it is not JSON) and the ErrorCode of its integer "code". A success whose body is not a JSON
 * object comes back as an UNKNOWN error.
 */
public class ApiResponseHandler extends TextHttpResponseHandler {
    private static final String TAG = "ApiResponseHandler";

    /**
     * The default only logs failures; subclasses override it. errCode is null on success, and
     * response is never null.
     */
    public void onResponse(boolean success, JsonObject response, ErrorCode errCode) {
        if (!success) {
            Logger.d(TAG, "api error " + errCode + ": " + response);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // A 2xx answer whose body is not a JSON object is reported as a failure.
        JsonObject body = parse(responseString);
        if (body == null) {
            onResponse(false, new JsonObject(), ErrorCode.UNKNOWN);
        } else {
            onResponse(true, body, null);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        JsonObject body = parse(responseString);
        if (body == null) {
            body = new JsonObject();
        }
        ErrorCode errorCode = ErrorCode.UNKNOWN;
        JsonElement code = body.get("code");
        // Only a numeric code counts; a code sent as text or as an object stays UNKNOWN.
        if (code != null && code.isJsonPrimitive() && code.getAsJsonPrimitive().isNumber()) {
            errorCode = ErrorCode.fromCode(code.getAsInt());
        }
        onResponse(false, body, errorCode);
    }

    private static JsonObject parse(String text) {
        try {
            // A null body counts as no body. Malformed JSON throws a RuntimeException from Gson,
            // which is caught here, so parse never throws and returns null instead.
            JsonElement element = JsonParser.parseString(text == null ? "" : text);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
