/*
 * Registers or logs in by email through the "oauth/email" endpoint and hands the resulting user to
 * a registered callback. registerByEmail builds a JSON body from the credentials, the client id
 * and device details, then posts it with a response handler. On success the handler stores the
 * email under "login_account" and resolves a UserInfo for the email login type. On failure it
 * shows the error description as a tip, unless the code is UNKNOWN, when no tip is shown. In both
 * cases the callback, if set before the response arrives, gets the success flag and the user,
 * which is null on failure.
 */
package cn.bravalin.insaits2.modules.user.helper;

import android.content.Context;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.httpclient.ApiBaseUrl;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.utils.DeviceUtil;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TipHelper;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterHelper
{
    protected Context                 mContext;
    protected RegisterHelperCallback mRegisterHelperCallback;

    public RegisterHelper(Context context){
        mContext = context;
    }

    public void registerByEmail(final String email, final String nickName, String password)
    {
        JSONObject jsonObject = new JSONObject();

        // A JSONException is only printed, so the request is still sent with whatever fields were
        // added before it.
        try {
            jsonObject.put("email", email);
            jsonObject.put("nickname", nickName);
            jsonObject.put("password", password);
            jsonObject.put("clientId", ApiBaseUrl.getClientId());
            String deviceId = DeviceUtil.getDeviceId(BaseApp.getInstance());
            String machineVersion = DeviceUtil.getBuildVersion();
            String machineModel = DeviceUtil.getPhoneModel();
            String verName = DeviceUtil.getVersionName(BaseApp.getInstance());

            jsonObject.put("deviceId", deviceId);
            jsonObject.put("machineVersion", machineVersion);//机器版本
            jsonObject.put("machineModel", machineModel);//机器型号
            jsonObject.put("appVersion", verName);//app版本
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        ApiResponseHandler apiResponseHandler = new ApiResponseHandler()
        {
            @Override
            public void onResponse(boolean success, JsonObject response, ErrorCode errCode)
            {
                // The base handler runs first, before any state is saved or the callback is told.
                super.onResponse(success, response, errCode);
                UserInfo userInfo = null;
                if (success) {
                    // The account is saved only on success, so a failed attempt leaves the
                    // previous stored login email untouched.
                    SpUtils.getInstance().putString("login_account", email);
                    userInfo = UserInfoHelper.resolveLoginInfo(response, Constant.LOGIN_TYPE_EMAIL);
                }
                else {
                    if (errCode != ErrorCode.UNKNOWN) {
                        TipHelper.showTip(mContext,errCode.getDescription());
                    }
                }
                if (mRegisterHelperCallback != null) {
                    mRegisterHelperCallback.onLoginEmailResult(success, userInfo);
                }
            }
        };

        HttpApiClient.post(mContext, "oauth/email", jsonObject, apiResponseHandler);
    }

    public void setRegisterHelperCallback(RegisterHelperCallback registerHelperCallback)
    {
        mRegisterHelperCallback = registerHelperCallback;
    }

    /**
     * Called once per registerByEmail response, with userInfo null whenever success is false.
     */
    public interface RegisterHelperCallback
    {
        void onLoginEmailResult(boolean success, UserInfo userInfo);

    }
}
