package cn.bravalin.insaits2.modules.ble.ui.inter;

/**
 * 设备连接View接口
 */
public interface IBleConnectView {

    /**
     * 跳过连接的扫描动作
     */
    void skipConnectAction();

    /**
     * 显示连接Loading
     */
    void showConnectLoading();

    /**
     * 连接设备失败
     */
    void connectDeviceFail();
    /**
     * 连接设备成功
     */
    void connectDeviceSuccess();
}
