/*
 * Drives the two-step email password reset: requesting a verification code, then submitting that
 * code with a new password. getVerificationCode sends the email as form parameters with a PUT that
 * skips the access token, to "email/code". resetPasswordByEmail posts a JSON body of email, code
 * and password to "email/password". Each response handler shows a tip on failure, from the error
 * code's description, or a fixed warning string when the code is UNKNOWN, then reports only the
 * success flag to the registered callback. Callers must set the callback before responses arrive
 * to hear either result.
 */
package cn.bravalin.insaits2.modules.user.helper;

import android.content.Context;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.utils.TipHelper;

import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordHelper
{
    protected Context                 mContext;
    protected ResetPasswordHelperCallback mResetPasswordHelperCallback;

    public ResetPasswordHelper(Context context){
        mContext = context;
    }

    public void getVerificationCode(String email)
    {
        RequestParams requestParams = new RequestParams();
        requestParams.put("email", email);

        ApiResponseHandler apiResponseHandler = new ApiResponseHandler()
        {
            @Override
            public void onResponse(boolean success, JsonObject response, ErrorCode errCode)
            {
                super.onResponse(success, response, errCode);
                // Unlike failures with a known code, an UNKNOWN code still shows the generic
                // code-request warning, so the user always sees a message on failure.
                if (!success) {
                    if (errCode != ErrorCode.UNKNOWN) {
                        TipHelper.showTip(mContext,errCode.getDescription());
                    }else {
                        TipHelper.showWarnTip(mContext,R.string.get_verification_code_error);
                    }
                }
                if (mResetPasswordHelperCallback != null) {
                    mResetPasswordHelperCallback.onGetVerificationCodeResult(success);
                }
            }
        };

        HttpApiClient.putNotAccessToken(mContext, "email/code", requestParams, apiResponseHandler);

    }

    public void resetPasswordByEmail(String email, String code, String newPassword)
    {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("email", email);
            jsonObject.put("code", code);
            jsonObject.put("password", newPassword);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        ApiResponseHandler apiResponseHandler = new ApiResponseHandler()
        {
            @Override
            public void onResponse(boolean success, JsonObject jsonObject, ErrorCode errCode)
            {
                super.onResponse(success, jsonObject, errCode);

                if (!success) {
                    if (errCode != ErrorCode.UNKNOWN) {
                        TipHelper.showTip(mContext,errCode.getDescription());
                    }else {
                        TipHelper.showWarnTip(mContext,R.string.reset_password_fail);
                    }
                }
                if (mResetPasswordHelperCallback != null) {
                    mResetPasswordHelperCallback.onResetPasswordResult(success);
                }
            }
        };
        HttpApiClient.post(mContext, "email/password", jsonObject, apiResponseHandler);
    }

    public void setResetPasswordHelperCallback(ResetPasswordHelperCallback resetPasswordHelperCallback)
    {
        mResetPasswordHelperCallback = resetPasswordHelperCallback;
    }

    /**
     * Each method reports one request's outcome; nothing beyond the success flag is passed back.
     */
    public interface ResetPasswordHelperCallback
    {
        void onGetVerificationCodeResult(boolean success);

        void onResetPasswordResult(boolean success);
    }
}
