/*
 * Drives the login screen through two routes, Facebook and email, both handed to one
 * UserInfoHelper whose results come back through mUserInfoHelperCallback. The Facebook route gets
 * an access token, either an existing one or through the SDK login flow. It then fetches profile
 * fields with a Graph "me" request, caches them in SpUtils under "fb_" keys, and asks the helper
 * to log in to the server with the Facebook user id. A first Facebook login then builds and saves
 * a UserInfo from those cached keys, while the email route checks the address before logging in
 * with a password. Each of these paths ends its success in onLoginSuccess, which casts the Context
 * to Activity, so the Context given must be the hosting Activity.
 */
package cn.bravalin.insaits2.modules.user.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.datasync.SyncHelper;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.user.RegisterActivity;
import cn.bravalin.insaits2.modules.user.entity.Gender;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelper;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelperCallback;
import cn.bravalin.insaits2.modules.user.ui.ILoginView;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TelephoneUtils;
import cn.bravalin.insaits2.utils.TimeUtil;
import cn.bravalin.insaits2.utils.TipHelper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录相关的控制层
 */

public class LoginPresenter {
    private Context mContext;
    private ILoginView mILoginView;
    private UserInfoHelper mUserInfoHelper;


    public LoginPresenter(Context mContext, ILoginView iLoginView) {
        this.mContext = mContext;
        this.mILoginView = iLoginView;
        // Field initialisers run before the constructor body, so mUserInfoHelperCallback already
        // exists here and every helper result reaches it from the first request on.
        mUserInfoHelper = new UserInfoHelper(this.mContext);
        mUserInfoHelper.setUserInfoHelperCallback(mUserInfoHelperCallback);
    }

    /**
     * 登录
     */
    public void onClickLoginAction() {
        // With no network only a tip is shown and no progress dialog is opened.
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showTip(mContext, R.string.error_no_network);
        } else {
            // An existing token skips the SDK login dialog and goes straight to the Graph request;
            // otherwise this method only starts the SDK flow and fetches nothing itself, so
            // fetching waits for a later call to loginFbSuccess or requestFBUserInfo.
            if (AccessToken.getCurrentAccessToken() != null) requestFBUserInfo();
            else {
                LoginManager.getInstance().logInWithReadPermissions((Activity) mContext, Arrays.asList("public_profile", "user_birthday"));
            }
        }
    }

    /**
     * 邮箱注册触发点击
     */
    public void onClickEmailNext(String email) {
        // The dialog opened here is closed in onCheckEmailResult.
        TipHelper.showProgressDialog(mContext, R.string.LOADING, false);
        mUserInfoHelper.checkEmail(email);
    }

    /**
     * 完成登录邮箱登录
     */
    public void onClickEmailDone(String email, String pwd) {
        // The dialog opened here is closed in onLoginEmailResult.
        TipHelper.showProgressDialog(mContext, R.string.LOADING, false);
        mUserInfoHelper.loginByEmail(email, pwd);
    }

    /**
     * Caches the SDK Profile fields first; the Graph data later overwrites the name and id keys,
     * but the 100x100 avatar written here survives because processFbInfo only fills fb_avatar when
     * it is empty.
     */
    public void loginFbSuccess() {
        boolean hasAccessToken = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();
        if (hasAccessToken && profile != null) {
            String userid = profile.getId();
            String simage = profile.getProfilePictureUri(100, 100).toString();
            SpUtils.getInstance().putString("fb_user_id", userid);
            SpUtils.getInstance().putString("fb_avatar", simage);
            SpUtils.getInstance().putString("fb_nikc_name", profile.getName());
            SpUtils.getInstance().putString("fb_first_name", profile.getFirstName());
            SpUtils.getInstance().putString("fb_last_name", profile.getLastName());
        }
        // Called whether or not a token and profile were available.
        requestFBUserInfo();
    }

    public void requestFBUserInfo() {
        TipHelper.showProgressDialog(mContext, R.string.LOADING, false);
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // A null object means no user data came back, so the dialog is closed here and
                    // a failure tip shown.
                    if (object != null) {
                        String fbUserId = processFbInfo(object);
                        // On this path the dialog stays up. loginByFacebookResult closes it on a
                        // failure; otherwise saveUserInfoResult or onLoginSuccess closes it.
                        mUserInfoHelper.loginServer(mContext, fbUserId);
                    } else {
                        TipHelper.dismissProgressDialog();
                        TipHelper.showTip(mContext, R.string.error_login_fb_fail);
                    }
                }
            });
            Bundle parameters = new Bundle();
            // processFbInfo reads these same field names, so a change to this list needs a
            // matching change there.
            parameters.putString("fields", "id,name,first_name,last_name,gender,birthday,email,picture");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * 解析Facebook返回的信息
     */
    public static String processFbInfo(JSONObject jsonObject) {
        String avatar = "";
        // A missing field yields null rather than an exception, because getJSonObjetToString
        // catches the error, and those nulls are passed on to SpUtils.putString as they are.
        String fbUserId = getJSonObjetToString(jsonObject, "id");
        String fbNickName = getJSonObjetToString(jsonObject, "name");
        String fb_first_name = getJSonObjetToString(jsonObject, "first_name");
        String fb_last_name = getJSonObjetToString(jsonObject, "last_name");
        String fb_gender = getJSonObjetToString(jsonObject, "gender");
        String fb_birthday = getJSonObjetToString(jsonObject, "birthday");
        String fb_email = getJSonObjetToString(jsonObject, "email");
        // The avatar URL sits at picture.data.url; if any level is missing, avatar stays the empty
        // string.
        try {
            JSONObject picture = jsonObject.getJSONObject("picture");
            JSONObject pictureData = picture.getJSONObject("data");
            avatar = pictureData.get("url").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SpUtils.getInstance().putString("fb_nikc_name", fbNickName);
        SpUtils.getInstance().putString("fb_first_name", fb_first_name);
        SpUtils.getInstance().putString("fb_last_name", fb_last_name);
        SpUtils.getInstance().putString("fb_user_id", fbUserId);
        SpUtils.getInstance().putString("fb_gender", fb_gender);
        SpUtils.getInstance().putString("fb_email", fb_email);
        // An avatar cached earlier, such as the Profile picture from loginFbSuccess, is kept; the
        // Graph URL is stored only when no avatar is cached yet.
        if (TextUtils.isEmpty(SpUtils.getInstance().getString("fb_avatar", "")))
            SpUtils.getInstance().putString("fb_avatar", avatar);
        // The birthday is expected as MM/dd/yyyy and stored as epoch milliseconds; a value that
        // yields no Date leaves any earlier fb_birthday in place.
        Date fbBirthday = TimeUtil.stringToDate(fb_birthday, "MM/dd/yyyy");
        if (fbBirthday != null) {
            SpUtils.getInstance().putLong("fb_birthday", fbBirthday.getTime());
        }
        // The returned id is null when the response has no id field.
        return fbUserId;
    }

    /**
     * Returns the field as text, or null when it is absent; numbers are converted with toString,
     * and a JSON null comes back as the text "null".
     */
    public static String getJSonObjetToString(JSONObject jsonObject, String fieldName) {
        String value = null;
        try {
            value = jsonObject.get(fieldName).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Routes UserInfoHelper results back to the login view; onEmailBindFacebookResult is not used
     * by this screen and does nothing.
     */
    @SuppressWarnings("all")
    private UserInfoHelperCallback mUserInfoHelperCallback = new UserInfoHelperCallback() {
        @Override
        public void loginByFacebookResult(boolean success, UserInfo userInfo) {
            if (success) {
                // A successful call with no user info means a first Facebook login, so a profile
                // is built from the cached Facebook data and saved. Otherwise the user goes
                // straight in. On failure the dialog is closed; the helper has shown the error.
                if (userInfo == null)
                    saveInfoByFacebook();
                 else onLoginSuccess();
            } else {
                TipHelper.dismissProgressDialog();
            }
        }

        @Override
        public void saveUserInfoResult(boolean success, UserInfo userInfo) {
            TipHelper.dismissProgressDialog();
            if (success) {
                onLoginSuccess();
            }
        }

        @Override
        public void onCheckEmailResult(int result) {
            TipHelper.dismissProgressDialog();
            // A result of 1 calls onValidEmail, -1 does nothing beyond closing the dialog, and any
            // other value, e.g. 0, opens RegisterActivity with the email the view holds.
            if (result == 1) {
                if (mILoginView != null) {
                    mILoginView.onValidEmail();
                }
            } else if (result != -1) {
                RegisterActivity.redirectTo(mContext, mILoginView.getEmail());
            }
        }

        @Override
        public void onEmailBindFacebookResult(boolean success, boolean isBind) {
        }

        @Override
        public void onLoginEmailResult(boolean success, int errorCode, UserInfo userInfo) {
            TipHelper.dismissProgressDialog();
            if (success) {
                onLoginSuccess();
            } else {
                // Only errorCode 1 is reported to the view as a wrong password; other failures
                // just close the dialog.
                if (errorCode == 1) {
                    if (mILoginView != null) {
                        mILoginView.onInValidPassword();
                    }
                }
            }
        }
    };

    /**
     * Builds a profile from the fb_ keys cached by processFbInfo and loginFbSuccess, using empty
     * strings or 0 where nothing was cached, and saves it; saveUserInfoResult then completes the
     * login.
     */
    public void saveInfoByFacebook() {
        TipHelper.showProgressDialog(mContext, R.string.LOADING, false);
        UserInfo userInfo = new UserInfo();
        userInfo.setAvatar(SpUtils.getInstance().getString("fb_avatar", ""));
        userInfo.setBirthday(SpUtils.getInstance().getLong("fb_birthday", 0l));
        userInfo.setGender(Gender.getGender(SpUtils.getInstance().getString("fb_gender", "")));
        String nickname = SpUtils.getInstance().getString("fb_nikc_name", "");
        // A name over 30 characters falls back to the first name, which is cut to its first 29
        // characters if it is also over 30; e.g. a 40-character first name becomes 29 characters,
        // while one of exactly 30 is kept whole.
        if (nickname.length() > 30) {
            nickname = SpUtils.getInstance().getString("fb_first_name", "");
            if (nickname.length() > 30 )
                nickname = nickname.substring(0, 29);
        }
        userInfo.setNickname(nickname);
        userInfo.setEmail(SpUtils.getInstance().getString("fb_email", ""));
        mUserInfoHelper.saveUserInfo(mContext, userInfo);
    }

    public void onLoginSuccess() {
        TipHelper.dismissProgressDialog();
        // finish() closes the login screen after the next one starts, so Back does not return to
        // it.
        SyncHelper.getInstance().runSyncData(false);
        BleConnectActivity.redirectTo(mContext);
        ((Activity) mContext).finish();
    }

}
