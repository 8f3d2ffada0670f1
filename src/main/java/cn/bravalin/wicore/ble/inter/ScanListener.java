/*
 * Callback that receives each scan hit with its type, device, signal strength and advertisement
 * bytes.
 */
package cn.bravalin.wicore.ble.inter;

import android.bluetooth.BluetoothDevice;

import cn.bravalin.wicore.ble.dic.DeviceType;

public interface ScanListener {
    void onDeviceFound(DeviceType type, BluetoothDevice device, int rssi, byte[] scanRecord);
}
