/*
 * Callback through which a registration screen learns whether registration succeeded.
 */
package cn.bravalin.insaits2.modules.user.ui;

/**
 * 注册
 */
public interface IRegisterView {

    void showRegisterResult(boolean result);

}
