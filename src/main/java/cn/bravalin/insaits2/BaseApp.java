/*
 * Application object that sets up process-wide state at launch and offers login and logout
 * helpers. onCreate fixes the skin type and copies it into CollapseCalendarView, records itself as
 * the static instance, and sets debug logging. It then starts Fresco, the Facebook SDK and the BLE
 * service. initConfig loads the saved tokens into HttpApiClient and starts tracking the resumed
 * activity. Session data lives in SpUtils preferences, which the user getters read and which
 * logout clears before sending the user to LoginActivity.
 */
package cn.bravalin.insaits2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import cn.bravalin.collapsecalendar.CollapseCalendarView;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.modules.user.LoginActivity;
import cn.bravalin.insaits2.modules.user.entity.Gender;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.util.LogUtil;

import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.login.LoginManager;

public class BaseApp extends Application {

    private static BaseApp mApplication;
    private UserInfo mUserInfo;
    public static boolean mDebuggable;

    public static final int ENV_DEVELOP = 1;
    public static final int ENV_TEST    = 2;
    public static final int ENV_PRO     = 3;
    /**
     * Defaults to the test environment; nothing in this class changes it.
     */
    public static int debug_environment = ENV_TEST;
    protected int mSkinType;    //皮肤样式类型




/*********************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();

        /**---------皮肤设定---------**/
        mSkinType = 1;
        // Copied into the calendar's static field before any screen exists, because each DayView
        // reads it only in its constructor.
        CollapseCalendarView.mSkinType = mSkinType;//日历皮肤类型
        /***********************************/

        mApplication = this;
        //判断是否为debug
        mDebuggable = isApkDebugable();
        // LogUtil keeps its own flag, so the two agree only through this assignment.
        LogUtil.mDebuggable = mDebuggable;
        //初始化Fresco
        Fresco.initialize(this);

        //Facebook的appid,不同皮肤使用不同的id
        if(mSkinType == 1){
            // The Facebook application ID depends on the skin and is set ahead of sdkInitialize,
            // so the SDK starts with it.
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID_SKIN1");
        }else{
            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        }
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.sdkInitialize(getApplicationContext());
        //开启blk服务
        Intent bleService = new Intent(this, BLEService.class);
        // The BLE service is started here once for each launch of the process, independent of any
        // screen.
        startService(bleService);
        initConfig();
    }


    public static BaseApp getInstance() {
        return mApplication;
    }

    public void initConfig() {

        // Missing keys give empty strings, so on first launch or after logout the client receives
        // an empty token and an empty token type.
        String accessToken = SpUtils.getInstance().getString("accessToken", "");
        SpUtils.getInstance().getString("refreshToken", "");
        String tokenType = SpUtils.getInstance().getString("tokenType", "");

        HttpApiClient.setToken(accessToken);
        HttpApiClient.setTokenType(tokenType);

        // 记录当前处于前台的activity
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity,
                                                    Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only resume events update the stored activity; none of the other callbacks clear
                // it, so it stays the last one resumed.
                MyActivityManager.getInstance().setCurrentActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity,
                                          Bundle savedInstanceState) {
            }
        });
    }

    public int getSkinType(){
        return mSkinType;
    }
    private boolean isApkDebugable() {
        try {
            ApplicationInfo info = getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the application flags, so flags with that bit set
            // give true. Any exception falls through to the false below.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The user info is held in memory only, unlike the id, avatar and gender, which the getters
     * read from preferences on each call.
     */
    public void setUserInfo(UserInfo userInfo){
        this.mUserInfo = userInfo;
    }

    public UserInfo getUserInfo(){
        return this.mUserInfo;
    }

    public String getLoginUserId(){
        return SpUtils.getInstance().getString("user_id", "");
    }
    public String getUserAvatar(){
        return SpUtils.getInstance().getString("user_avatar", "");
    }

    public Gender getUserGender(){
        String gender_tag = SpUtils.getInstance().getString("user_gender_tag", "");
        return Gender.getGender(gender_tag);
    }

    public void exit(){
        System.exit(0);
    }

    public void logoutRepeat(){
        // Uses the activity recorded on resume as the context; when none has been recorded yet,
        // nothing happens.
        Activity currentActivity = MyActivityManager.getInstance().getCurrentActivity();
        if (currentActivity != null){
            logout(currentActivity,true);
        }
    }

    public void logout(Context context, boolean repeat){
        /*FB 退出登录 Start*/
        logoutFacebook();
        /*FB 退出登录 End*/
        SpUtils.getInstance().putBoolean("is_save_userinfo",false);
        SpUtils.getInstance().putString("accessToken", "");
        SpUtils.getInstance().putString("refreshToken", "");
        SpUtils.getInstance().putString("expiredIn", "");
        SpUtils.getInstance().putString("tokenType", "");

        SpUtils.getInstance().putString("user_id", "");
        SpUtils.getInstance().putString("user_avatar","");
        SpUtils.getInstance().putString("user_gender_tag","");
        SpUtils.getInstance().putString("user_email","");
        SpUtils.getInstance().putLong("user_birthday",0);
        SpUtils.getInstance().putString("user_nick_name","");
        // Resetting login_type to 0 makes SplashActivity route straight to the login screen on the
        // next start.
        SpUtils.getInstance().putInt("login_type",0);

        SpUtils.clearTrainRecoveryTag();
        LoginActivity.redirectTo(context,repeat);
        // The Bluetooth link is dropped after the redirect starts, and a passed Activity is
        // finished so that back does not return to it.
        BLEService.getInstance().getBleManager().disconnect();
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            activity.finish();
        }
    }

    public void logoutFacebook(){
        clearFacebookData();
        LoginManager.getInstance().logOut();
        ProfileTracker profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

            }
        };
        profileTracker.stopTracking();
    }

    /*清除Facebook数据*/
    public void clearFacebookData(){
        // Blanks each stored Facebook profile field, and the birthday is reset to 0.
        SpUtils.getInstance().putString("fb_user_id","");
        SpUtils.getInstance().putString("fb_nikc_name","");
        SpUtils.getInstance().putLong("fb_birthday",0);
        SpUtils.getInstance().putString("fb_avatar","");
        SpUtils.getInstance().putString("fb_gender","");
        SpUtils.getInstance().putString("fb_email","");
    }
}
