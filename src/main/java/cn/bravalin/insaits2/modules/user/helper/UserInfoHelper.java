/*
 * Drives the account requests of the user module: Facebook and email login, email existence
 * checks, profile saving, Facebook binding and unbinding, token refresh and the country list. Each
 * instance method builds a request, sends it through HttpApiClient and, in an anonymous
 * ApiResponseHandler, shows tips on failure and reports to the UserInfoHelperCallback set by
 * setUserInfoHelperCallback. Both login paths pass the server reply to resolveLoginInfo, which
 * persists tokens and the user record in SpUtils and installs the token on HttpApiClient.
 * setRefreshTokenInfo does the same for the token refresh reply. The callback must be set before a
 * reply arrives, or that result is dropped.
 */
package cn.bravalin.insaits2.modules.user.helper;

import android.app.Activity;
import android.content.Context;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.common.LoginTimePref;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.RefreshTokenCallback;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.user.entity.CountryModel;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.utils.DeviceUtil;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TipHelper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoHelper {
    /**
     * Used for tips and as the request context of most instance methods; the UNAUTHORIZED branch
     * of saveUserInfo casts it to Activity, so it must be one whenever that path can run.
     */
    private Context mContext;
    /**
     * Receiver of every instance method's result; while it is null, results are dropped but tips
     * and persistence still happen.
     */
    private UserInfoHelperCallback mUserInfoHelperCallback;

    public UserInfoHelper(Context context) {
        mContext = context;
    }

    /**
     * Facebook login
     */
    public void loginServer(Context context, String fbUserId) {
        // A JSONException from put is only printed, so a failing field leaves the later fields out
        // and the request is still sent.
        JSONObject jsonExtra = new JSONObject();
        try {
            jsonExtra.put("facebookUserId", fbUserId);// fb user id
            jsonExtra.put("clientId", ApiBaseUrl.getClientId());
            jsonExtra.put("deviceId", DeviceUtil.getDeviceId(BaseApp.getInstance()));
            jsonExtra.put("machineVersion", DeviceUtil.getBuildVersion());
            jsonExtra.put("machineModel", DeviceUtil.getPhoneModel());
            jsonExtra.put("appVersion", DeviceUtil.getVersionName(BaseApp.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The success body is a login reply in the shape resolveLoginInfo reads.
        HttpApiClient.post(context, "oauth/facebook", jsonExtra, new ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                // Stays null on failure, and also on success when the userInfo object in the reply
                // cannot be parsed, so the callback must handle isSuccess true with a null user.
                UserInfo userInfo = null;
                if (isSuccess) {
                    userInfo = resolveLoginInfo(jsonObject, Constant.LOGIN_TYPE_FACEBOOK);
                } else {
                    TipHelper.showTip(mContext, errCode.getDescription());
                }

                if (mUserInfoHelperCallback != null) {
                    mUserInfoHelperCallback.loginByFacebookResult(isSuccess, userInfo);
                }
            }
        });
    }

    /**
     * resolve login info
     */
    public static UserInfo resolveLoginInfo(JsonObject jsonObj, int loginType) {
        // The token fields and userId are read outside the try below, so a reply missing any of
        // them throws out of this method before the user info is parsed.
        SpUtils.getInstance().putInt("login_type", loginType);
        SpUtils.getInstance().putString("accessToken", jsonObj.get("accessToken").getAsString());
        SpUtils.getInstance().putString("refreshToken", jsonObj.get("refreshToken").getAsString());
        SpUtils.getInstance().putString("expiredIn", jsonObj.get("expiredIn").getAsString());
        SpUtils.getInstance().putString("tokenType", jsonObj.get("tokenType").getAsString());

        String userId = jsonObj.get("userId").getAsString();
        SpUtils.getInstance().putString("user_id", userId);
        // facebookId is optional: when it is absent or JSON null, any earlier fb_user_id value
        // stays in place.
        JsonElement jsonElement = jsonObj.get("facebookId");
        if (jsonElement != null && !jsonElement.isJsonNull()) {
            SpUtils.getInstance().putString("fb_user_id", jsonElement.getAsString());
        }

        // Installs the new token on HttpApiClient as well as in preferences, the same pair of
        // steps setRefreshTokenInfo takes.
        HttpApiClient.setToken(jsonObj.get("accessToken").getAsString());
        HttpApiClient.setTokenType(jsonObj.get("tokenType").getAsString());

        LoginTimePref.saveLoginTime();

        //resolve userInfo
        UserInfo userInfo = null;
        // Any parse error, including a missing or non-object userInfo, is caught and turned into a
        // null result with is_save_userinfo false; the tokens saved above stay saved either way.
        try {
            JsonObject userInfoJsonObj = jsonObj.getAsJsonObject("userInfo");
            Gson gson = new Gson();
            userInfo = gson.fromJson(userInfoJsonObj, UserInfo.class);
            if (userInfo != null) {
                SpUtils.getInstance().putBoolean("is_save_userinfo", true);
                //set value
                userInfo.setUserId(userId);
                BaseApp.getInstance().setUserInfo(userInfo);
                SpUtils.getInstance().saveUserInfo(userInfo);
            } else {
                SpUtils.getInstance().putBoolean("is_save_userinfo", false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            userInfo = null;
            SpUtils.getInstance().putBoolean("is_save_userinfo", false);
        }

        return userInfo;
    }

    /**
     * save user info
     */
    public void saveUserInfo(Context context, UserInfo userInfo) {
        // A null user sends nothing and never calls the callback.
        if (userInfo != null) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("avatar", userInfo.getAvatar());
                jsonParams.put("nickname", userInfo.getNickname());
                jsonParams.put("email", userInfo.getEmail());
                jsonParams.put("gender", userInfo.getGender());
                jsonParams.put("birthday", userInfo.getBirthday());
                // A country id of zero or below is treated as unset and left out of the body.
                if (userInfo.getCountryId() > 0) {
                    jsonParams.put("countryId", userInfo.getCountryId());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HttpApiClient.postByAccessToken(context, "userInfo", jsonParams, new ApiResponseHandler() {
                @Override
                public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                    super.onResponse(isSuccess, jsonObject, errCode);
                    // On an expired token, the token is refreshed and the whole save is retried
                    // with the same user. A new expiry on the retry refreshes again, so the
                    // callback fires only once the chain ends in success, a failed refresh or
                    // another error.
                    if (errCode == ErrorCode.TOKENEXPIRED) {
                        //refresh token
                        refreshAccessToken(context, new RefreshTokenCallback() {
                            @Override
                            public void onResult(boolean isSuccess) {
                                if (isSuccess) {
                                    //retry
                                    saveUserInfo(context, userInfo);
                                } else {
                                    if (mUserInfoHelperCallback != null) {
                                        mUserInfoHelperCallback.saveUserInfoResult(false, null);
                                    }
                                }
                            }
                        });
                    } else {
                        if (isSuccess) {
                            // Only a confirmed save updates the local copy and the
                            // is_save_userinfo flag.
                            SpUtils.getInstance().putBoolean("is_save_userinfo", true);
                            SpUtils.getInstance().saveUserInfo(userInfo);
                        } else if (errCode == ErrorCode.UNAUTHORIZED) {
                            //log out
                            BaseApp.getInstance().logout((Activity) mContext, true);
                        } else {
                            TipHelper.showWarnTip(mContext, errCode.getDescription());
                        }

                        if (mUserInfoHelperCallback != null) {
                            mUserInfoHelperCallback.saveUserInfoResult(isSuccess, userInfo);
                        }
                    }
                }
            });
        }
    }


    /**
     * bind facebook id
     */
    public void emailBindFacebookId(String fbUserId, String fbNickName) {
        RequestParams extra = new RequestParams();
        extra.put("facebookId", fbUserId);
        extra.put("facebookNickname", fbNickName);
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                super.onResponse(isSuccess, jsonObject, errCode);
                if (!isSuccess) {
                    // For UNKNOWN errors a tip appears only for server code 11008; other codes or
                    // a missing code show nothing.
                    if (errCode == ErrorCode.UNKNOWN) {
                        JsonElement jsonElement = jsonObject.get("code");
                        if (jsonElement != null) {
                            int code = jsonObject.getAsJsonPrimitive("code").getAsInt();
                            if (code == 11008) {
                                TipHelper.showWarnTip(mContext, R.string.email_bind_facebook_error_tip);
                            }
                        }
                    } else {
                        TipHelper.showWarnTip(mContext, errCode.getDescription());
                    }
                }

                if (mUserInfoHelperCallback != null) {
                    // Reported with isBind true, so a shared callback can tell this apart from
                    // unbinding, which passes false.
                    mUserInfoHelperCallback.onEmailBindFacebookResult(isSuccess, true);
                }

            }
        };
        HttpApiClient.postByAccessToken(mContext, "email/bind", extra, apiResponseHandler);
    }

    /**
     * Remove binding
     */
    public void emailUnbindFacebookId() {
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                super.onResponse(isSuccess, jsonObject, errCode);
                // Local Facebook data is cleared only after the server confirms the unbind.
                if (isSuccess) {
                    //remove facebook binding data
                    BaseApp.getInstance().clearFacebookData();
                }
                if (mUserInfoHelperCallback != null) {
                    mUserInfoHelperCallback.onEmailBindFacebookResult(isSuccess, false);
                }
            }
        };
        HttpApiClient.deleteByAccessToken(mContext, "email/bind", apiResponseHandler);
    }

    /**
     * refresh token
     */
    public static void refreshAccessToken(Context context, RefreshTokenCallback refreshTokenCallback) {
        // A refresh-token grant sent as form parameters; the stored refreshToken is read at call
        // time, so a login must have saved it first.
        RequestParams params = new RequestParams();
        params.put("grant_type", "refresh_token");
        params.put("scope", "all");
        params.put("refresh_token", SpUtils.getInstance().getString("refreshToken", ""));
        params.put("client_id", ApiBaseUrl.getClientId());
        params.put("client_secret", ApiBaseUrl.getClientSecret());

        ApiResponseHandler apiResponseHandler = new ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                super.onResponse(isSuccess, jsonObject, errCode);
                if (isSuccess) {
                    // The reply uses snake_case token names, which setRefreshTokenInfo reads
                    // instead of resolveLoginInfo.
                    setRefreshTokenInfo(jsonObject);
                }
                // Called on both outcomes; a null callback just skips the report.
                if (refreshTokenCallback != null) {
                    refreshTokenCallback.onResult(isSuccess);
                }
            }
        };
        HttpApiClient.postByAccessToken(context, "oauth/token", params, apiResponseHandler);
    }

    /**
     * check email
     */
    public void checkEmail(String email) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("email", email);
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                super.onResponse(isSuccess, jsonObject, errCode);
                // Example: success with exists true gives 1, success with exists false or absent
                // gives 0, and any failure gives -1.
                int result = 0;
                if (isSuccess) {
                    JsonElement jsonElement = jsonObject.get("exists");
                    if (jsonElement != null) {
                        boolean isRegister = jsonElement.getAsBoolean();
                        if (isRegister) {
                            result = 1;
                        }
                    }
                } else {
                    // UNKNOWN failures stay silent; other errors show their description.
                    if (errCode != ErrorCode.UNKNOWN) {
                        TipHelper.showTip(mContext, errCode.getDescription());
                    }
                    result = -1;
                }
                if (mUserInfoHelperCallback != null) {
                    mUserInfoHelperCallback.onCheckEmailResult(result);
                }
            }
        };
        HttpApiClient.getNotAccessToken(mContext, "email/exists", requestParams, apiResponseHandler);
    }

    /**
     * login by email
     */
    public void loginByEmail(final String email, String pwd) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("password", pwd);

            jsonObject.put("clientId", ApiBaseUrl.getClientId());
            jsonObject.put("deviceId", DeviceUtil.getDeviceId(BaseApp.getInstance()));
            jsonObject.put("machineVersion", DeviceUtil.getBuildVersion());
            jsonObject.put("machineModel", DeviceUtil.getPhoneModel());
            jsonObject.put("appVersion", DeviceUtil.getVersionName(BaseApp.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiResponseHandler apiResponseHandler = new ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                super.onResponse(isSuccess, jsonObject, errCode);
                UserInfo userInfo = null;
                // Stays -1 for request failures and for a normal successful login; only the
                // code-in-body case sets 1.
                int statusCode = -1;
                if (isSuccess) {
                    // A success reply that still carries a code field counts as a failed login:
                    // isSuccess is forced false, statusCode becomes 1 and nothing is saved.
                    JsonElement jsonElement = jsonObject.get("code");
                    if (jsonElement != null) {
                        jsonObject.getAsJsonPrimitive("code").getAsInt();
                        isSuccess = false;
                        statusCode = 1; // login failed
                        TipHelper.showWarnTip(mContext, R.string.login_fail);
                    } else {
                        // The account is stored before the reply is parsed, so it is kept even if
                        // resolveLoginInfo cannot read the user.
                        SpUtils.getInstance().putString("login_account", email);

                        userInfo = resolveLoginInfo(jsonObject, Constant.LOGIN_TYPE_EMAIL);
                    }
                } else {
                    if (errCode == ErrorCode.UNKNOWN) {
                        TipHelper.showWarnTip(mContext, R.string.login_fail);
                    } else {
                        TipHelper.showWarnTip(mContext, errCode.getDescription());
                    }
                }

                if (mUserInfoHelperCallback != null) {
                    mUserInfoHelperCallback.onLoginEmailResult(isSuccess, statusCode, userInfo);
                }
            }
        };
        HttpApiClient.post(mContext, "oauth/email", jsonObject, apiResponseHandler);
    }

    /**
     * get country list
     */
    public static void getCountryList(final GetCountriesCallback getCountriesCallback) {
        ApiResponseHandler apiResponseHandler = new ApiResponseHandler() {
            @Override
            public void onResponse(boolean isSuccess, JsonObject jsonObject, ErrorCode errCode) {
                super.onResponse(isSuccess, jsonObject, errCode);
                // The callback fires only with a non-empty list; on failure or an empty or missing
                // list it is never called, so the caller gets no signal then.
                List<CountryModel> countries = null;
                if (isSuccess) {
                    JsonElement jsonElement = jsonObject.get("countries");
                    if (jsonElement != null) {
                        Gson gson = new Gson();
                        countries = gson.fromJson(jsonElement, new TypeToken<List<CountryModel>>() {
                        }.getType());

                        // The raw countries JSON is cached under select_nation even when it parses
                        // to an empty list.
                        SpUtils.getInstance().putString("select_nation", jsonElement.toString());
                    }

                    if (countries != null && countries.size() > 0) {
                        if (getCountriesCallback != null) {
                            getCountriesCallback.onResponseCountries(countries);
                        }
                    }
                }
            }
        };
        // Uses the application context, so it needs no screen.
        HttpApiClient.getNotAccessToken(BaseApp.getInstance(), "country", null, apiResponseHandler);
    }

    /**
     * A null reply is ignored; a reply missing any of the four fields throws partway through,
     * after the earlier fields are already saved.
     */
    public static void setRefreshTokenInfo(JsonObject jsonObject) {
        if (jsonObject != null) {
            SpUtils.getInstance().putString("accessToken", jsonObject.get("access_token").getAsString());
            SpUtils.getInstance().putString("refreshToken", jsonObject.get("refresh_token").getAsString());
            SpUtils.getInstance().putString("expiredIn", jsonObject.get("expires_in").getAsString());
            SpUtils.getInstance().putString("tokenType", jsonObject.get("token_type").getAsString());

            HttpApiClient.setToken(jsonObject.get("access_token").getAsString());
            HttpApiClient.setTokenType(jsonObject.get("token_type").getAsString());
        }
    }

    /**
     * Replaces any earlier callback; the last one set receives all later results, including
     * replies to requests sent before it was set.
     */
    public void setUserInfoHelperCallback(UserInfoHelperCallback callback) {
        this.mUserInfoHelperCallback = callback;
    }
}
