/*
 * Callback through which a reset-password screen learns whether requesting a verification code
 * succeeded.
 */
package cn.bravalin.insaits2.modules.user.ui;

/**
 * 重设密码
 */
public interface IResetPasswordView {

    void getVerificationCodeResult(boolean result);
}
