/*
 * Callbacks a screen implements to show Bluetooth connection failure, success and progress.
 */
package cn.bravalin.insaits2.modules.home.ui;

public interface IBleStateView {
    /**
     * 蓝牙连接失败
     */
    void onBleConnectFail();

    /**
     * 蓝牙连接成功
     */
    void onBleConnected();

    /**
     * 蓝牙连接中
     */
    void onBleConnecting();
}
