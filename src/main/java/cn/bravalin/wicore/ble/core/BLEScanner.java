/*
 * Wraps the adapter's LE scanner. The constructor takes the adapter from the Bluetooth system
 * service. startScan runs a low-latency scan filtered to the sensor data service UUID, and each
 * result goes to the listener as a FootBall with its device, signal strength and raw advertisement
 * bytes. The scanner is held between startScan and stopScanBle because stopping must use the same
 * callback instance.
 */
package cn.bravalin.wicore.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import cn.bravalin.wicore.ble.dic.DeviceType;
import cn.bravalin.wicore.ble.inter.ScanListener;
import cn.bravalin.wicore.ble.util.Const;

import java.util.Collections;

/**
 * 扫描广播了传感器数据服务的设备（足球）
 */
public class BLEScanner {

    private final BluetoothAdapter mBluetoothAdapter;
    private ScanListener mScanListener;
    private BluetoothLeScanner mLeScanner;

    public BLEScanner(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter marks a phone without Bluetooth; both isBleSupport and isBleAvailable
        // report it.
        mBluetoothAdapter = manager != null ? manager.getAdapter() : null;
    }

    public void setScanListener(ScanListener scanListener) {
        mScanListener = scanListener;
    }

    public boolean isBleSupport() {
        return mBluetoothAdapter != null;
    }

    public boolean isBleAvailable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * @return true when the scan was started
     */
    public boolean startScan() {
        if (!isBleAvailable()) {
            return false;
        }
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, which can happen between the
        // enabled check and this call.
        if (mLeScanner == null) {
            return false;
        }
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Const.UUID_SERVICE_SENSOR_DATA)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mLeScanner.startScan(Collections.singletonList(filter), settings, mScanCallback);
        return true;
    }

    public void stopScanBle() {
        if (mLeScanner != null) {
            // Stopping fails once Bluetooth is off; the scan has ended with it then.
            if (isBleAvailable()) {
                mLeScanner.stopScan(mScanCallback);
            }
            // The field is cleared in both branches, so a later stop without a new start does
            // nothing.
            mLeScanner = null;
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (mScanListener != null) {
                // A result that has no scan record is passed on with a null record.
                byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : null;
                mScanListener.onDeviceFound(DeviceType.FootBall, result.getDevice(), result.getRssi(), record);
            }
        }
    };
}
