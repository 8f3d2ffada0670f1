/*
 * Callbacks a BLE scan screen implements, so a caller can ask which state it shows, start or stop
 * the scan animation, hand over each found device and report a scan error.
 */
package cn.bravalin.insaits2.modules.ble.ui.inter;

import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;

/**
 * 设备扫描View接口
 */
public interface IBleScanView {

    enum BleViewState {
        Scan,
        Conect,
    }

    enum ScanError {
        NotSupportBle,
        BleClose
    }

    BleViewState getCurrentViewType();

    /**
     * 显示正在扫描动画
     */
    void showScanDevice();

    /**
     * 停止扫描动画
     */
    void showStopScanDevice();

    /**
     * 找到设备
     */
    void findDevice(DeviceEntity deviceEntity);

    /**
     * 显示错误提示
     */
    void showError(ScanError error);

}
