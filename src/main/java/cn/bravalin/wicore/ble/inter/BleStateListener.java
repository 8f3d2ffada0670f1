/*
 * Callback told when the phone's Bluetooth is switched on or off.
 */
package cn.bravalin.wicore.ble.inter;

/**
 * 手机蓝牙开关状态
 */
public interface BleStateListener {

    void onBleStateOn();

    void onBleStateOff();
}
