/*
 * Sends an email registration through RegisterHelper and, when its callback reports success, opens
 * BleConnectActivity and closes the register screen with RESULT_OK. The progress dialog opened in
 * onRegisterAction is closed in the callback whatever the outcome.
 */
package cn.bravalin.insaits2.modules.user.presenter;

import android.app.Activity;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.modules.user.helper.RegisterHelper;
import cn.bravalin.insaits2.modules.user.ui.IRegisterView;
import cn.bravalin.insaits2.utils.TelephoneUtils;
import cn.bravalin.insaits2.utils.TipHelper;

/**
 * 注册页面相关的控制器
 */

public class RegisterPresenter {
    protected Activity mActivity;
    protected IRegisterView mIRegisterView;
    protected RegisterHelper mRegisterHelper;

    public RegisterPresenter(Activity activity, IRegisterView iRegisterView) {
        this.mActivity = activity;
        this.mIRegisterView = iRegisterView;
        this.mRegisterHelper = new RegisterHelper(activity);
        this.mRegisterHelper.setRegisterHelperCallback(mRegisterHelperCallback);
    }

    /**
     * 完成注册触发
     */
    public void onRegisterAction(String email, String name, String password) {
        // With no network only a tip is shown and the helper is not called.
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showTip(mActivity, R.string.error_no_network);
        } else {
            TipHelper.showProgressDialog(mActivity, R.string.LOADING, false);
            mRegisterHelper.registerByEmail(email, name, password);
        }
    }

    /**
     * Only success moves on; on failure the screen stays open so the form can be sent again.
     */
    protected RegisterHelper.RegisterHelperCallback mRegisterHelperCallback = new RegisterHelper.RegisterHelperCallback() {

        @Override
        public void onLoginEmailResult(boolean success, UserInfo userInfo) {
            TipHelper.dismissProgressDialog();
            if (success) {
                onRegisterSuccess();
            }
        }
    };

    public void onRegisterSuccess() {
        BleConnectActivity.redirectTo(mActivity);
        // RESULT_OK lets a caller that started this screen for a result see that registration
        // finished.
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

}
