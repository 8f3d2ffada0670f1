/*
 * Receives the outcomes that UserInfoHelper reports for logins, profile saves, Facebook binding or
 * unbinding and email checks, one method per request kind.
 */
package cn.bravalin.insaits2.modules.user.helper;

import cn.bravalin.insaits2.modules.user.entity.UserInfo;

public interface UserInfoHelperCallback {

    void loginByFacebookResult(boolean isSuccess, UserInfo userInfo);

    void saveUserInfoResult(boolean isSuccess, UserInfo userInfo);

    void onEmailBindFacebookResult(boolean isSuccess, boolean isBind);

    void onCheckEmailResult(int isRegistered);// 0: not registered, 1: registered, -1: request failed

    void onLoginEmailResult(boolean isSuccess, int statusCode, UserInfo userInfo);

}
