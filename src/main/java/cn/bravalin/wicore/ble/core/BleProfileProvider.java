/*
 * Decides whether a discovered GATT server is a supported device by delegating to
 * FootBallProfile.matchDevice.
 */
package cn.bravalin.wicore.ble.core;

import android.bluetooth.BluetoothGatt;

/**
 * 通过服务UUID去匹配设备的协议，屏蔽差异化
 */
public class BleProfileProvider {

    /**
     * 查找到相符合支持的服务设备，返回真
     *
     * @param gatt
     * @return
     */
    public static boolean findProfile(BluetoothGatt gatt) {
        return FootBallProfile.matchDevice(gatt);
    }
}
