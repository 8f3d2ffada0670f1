/*
 * Startup screen that fades its root layout in over one second and, when the fade ends, picks the
 * next screen from the saved login type. An email login, or a Facebook login with a live,
 * unexpired Facebook access token, goes through loginCheck. loginCheck needs both a stored token
 * and a token type before it installs them, starts the data sync and opens the BLE connect screen.
 * No saved login, missing tokens or an expired Facebook token lead to LoginActivity.
 */
package cn.bravalin.insaits2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.datasync.SyncHelper;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.user.LoginActivity;
import cn.bravalin.insaits2.utils.SpUtils;

import com.facebook.AccessToken;

/**
 * @描述 欢迎页面
 */
public class SplashActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        View rootLayout = findViewById(R.id.layout_splash_root);
        /**
         * 渐变展示启动屏
         */
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(1000);
        aa.setAnimationListener(mAnimationListener);
        // The listener passed above is already non-null here because field initializers run before
        // onCreate.
        rootLayout.setAnimation(aa);
        aa.start();

        /*皮肤设定*/
        if(BaseApp.getInstance().getSkinType() == 1){
            skin1Type();
        }

    }
    /**
     * 渐显动画监听器
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            int lastLoginType = SpUtils.getInstance().getInt("login_type", 0);
            // Login type 0 is the default when none is stored, and it is what logout writes; a
            // value that matches none of the three cases starts no screen and only finishes.
            if (lastLoginType == 0){
                LoginActivity.redirectTo(SplashActivity.this);
            }else if(lastLoginType == Constant.LOGIN_TYPE_EMAIL){
                loginCheck();
            }else if(lastLoginType == Constant.LOGIN_TYPE_FACEBOOK){//F登录
                if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()){
                    loginCheck();
                }else {
                    LoginActivity.redirectTo(SplashActivity.this);
                }
            }
            // Finishing removes the splash, so back from the next screen does not return here.
            finish();
        }

        protected void loginCheck() {
            String accessToken = SpUtils.getInstance().getString("accessToken", "");
            String accessType = SpUtils.getInstance().getString("tokenType", "");
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(accessType)){
                HttpApiClient.setToken(accessToken);
                HttpApiClient.setTokenType(accessType);
                SyncHelper.getInstance().runSyncData();
                BleConnectActivity.redirectTo(SplashActivity.this);
            }else{
                LoginActivity.redirectTo(SplashActivity.this);
            }
        }
    };

    //皮肤样式1，
    protected void skin1Type(){
        View rootLayout = findViewById(R.id.layout_splash_root);
        rootLayout.setBackgroundResource(R.mipmap.pf2_bg_open);
        ImageView imageView = findViewById(R.id.img_splash_logo);
        imageView.setImageResource(R.mipmap.pf2_logo_open);
    }

}
