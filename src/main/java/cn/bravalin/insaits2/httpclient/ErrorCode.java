package cn.bravalin.insaits2.httpclient;

import cn.bravalin.insaits2.R;

/**
 * The errors the callers tell apart, from the integer "code" of the server's error body. Any other
 * code, or an answer without one, is UNKNOWN; the body still reaches the caller.
 */
public enum ErrorCode {
    /**
     * 0 is also what every unmatched code maps to, so a server code of 0 cannot be told apart from
     * an unknown one.
     */
    UNKNOWN(0, R.string.error_unknown),
    TOKENEXPIRED(10001, R.string.error_token_expired),
    UNAUTHORIZED(10002, R.string.error_unauthorized);

    private final int code;
    /**
     * A string resource id, not the text itself.
     */
    private final int description;

    ErrorCode(int code, int description) {
        this.code = code;
        this.description = description;
    }

    /**
     * The string resource that tells the user about this error.
     */
    public int getDescription() {
        return description;
    }

    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode;
            }
        }
        // Never null, so callers can switch on the result.
        return UNKNOWN;
    }
}
