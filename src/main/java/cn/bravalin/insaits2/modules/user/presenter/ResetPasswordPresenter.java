/*
 * Sends verification-code and password-reset requests by email through ResetPasswordHelper, after
 * checking the network, and turns the helper's callbacks into view updates. A code request shows a
 * progress dialog that its callback closes before passing the outcome to the view. A successful
 * reset closes the screen, while a failed one leaves the form open.
 */
package cn.bravalin.insaits2.modules.user.presenter;

import android.app.Activity;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.user.helper.ResetPasswordHelper;
import cn.bravalin.insaits2.modules.user.ui.IResetPasswordView;
import cn.bravalin.insaits2.utils.TelephoneUtils;
import cn.bravalin.insaits2.utils.TipHelper;

/**
 * 重置密码页面
 */

public class ResetPasswordPresenter {

    protected Activity mActivity;
    protected IResetPasswordView mIResetPasswordView;
    protected ResetPasswordHelper mResetPasswordHelper;

    public ResetPasswordPresenter(Activity activity, IResetPasswordView iResetPasswordView) {
        this.mActivity = activity;
        this.mIResetPasswordView = iResetPasswordView;
        this.mResetPasswordHelper = new ResetPasswordHelper(activity);
        this.mResetPasswordHelper.setResetPasswordHelperCallback(mResetPasswordHelperCallback);
    }

    /**
     * 完成修改密码的按钮的触发
     */
    public void onResetPassword(String email, String code, String newPassword) {
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showTip(mActivity, R.string.error_no_network);
        } else {
            // No dialog is opened for this request, matching onResetPasswordResult, which closes
            // none.
            mResetPasswordHelper.resetPasswordByEmail(email, code, newPassword);
        }
    }

    /**
     * 获取验证码
     */
    public void onSendGetVerificationCode(String email) {
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showTip(mActivity, R.string.error_no_network);
        } else {
            TipHelper.showProgressDialog(mActivity, R.string.LOADING, false);
            mResetPasswordHelper.getVerificationCode(email);
        }

    }

    protected ResetPasswordHelper.ResetPasswordHelperCallback mResetPasswordHelperCallback = new ResetPasswordHelper.ResetPasswordHelperCallback() {

        @Override
        public void onGetVerificationCodeResult(boolean success) {
            // The view receives the success flag whether the request worked or not, after the
            // dialog is gone.
            TipHelper.dismissProgressDialog();
            if (mIResetPasswordView != null)
                mIResetPasswordView.getVerificationCodeResult(success);
        }

        @Override
        public void onResetPasswordResult(boolean success) {
            // On failure nothing happens here, so the user stays on the form.
            if (success) {
                mActivity.finish();
            }
        }
    };

}
