package cn.bravalin.insaits2.httpclient;

/**
 * Told whether refreshing the access token worked.
 */
public interface RefreshTokenCallback {
    /**
     * Only a boolean arrives; the reason for a failure is not passed on.
     */
    void onResult(boolean isSuccess);
}
