/*
 * Callbacks through which a login screen supplies the email and receives validation results.
 */
package cn.bravalin.insaits2.modules.user.ui;

/**
 * 登录接口
 */
public interface ILoginView {

    String getEmail();

    void onValidEmail();

    void onInValidPassword();
}
