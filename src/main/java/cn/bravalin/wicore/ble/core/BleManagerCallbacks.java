package cn.bravalin.wicore.ble.core;

import android.bluetooth.BluetoothDevice;

import cn.bravalin.wicore.ble.model.BatteryInfor;

/**
 * Events raised by BleManager about one device. BLEService passes connection, battery and
 * link-loss events on to its listener lists.
 */
public interface BleManagerCallbacks {

    /**
     * Method called when the device gets connected
     *
     * @param device the device that got connected
     */
    void onDeviceConnected(final BluetoothDevice device);

    /**
     * Method called when the device is connecting
     *
     * @param device the device that is connecting
     */
    void onDeviceConnecting(final BluetoothDevice device);

    /**
     * Method called when the device gets ready.
     *
     * @param device the device that is ready
     */
    void onDeviceReady(final BluetoothDevice device);

    /**
     * Method called when the device started the disconnection process.
     *
     * @param device the device that got disconnecting
     */
    void onDeviceDisconnecting(final BluetoothDevice device);

    /**
     * Method called when the device gets disconnected.
     *
     * @param device the device that got disconnected
     */
    void onDeviceDisconnected(final BluetoothDevice device);

    /**
     * Method called when the required service is not supported by the device.
     *
     * @param device the device that does not supports required service
     */
    void onDeviceNotSupported(final BluetoothDevice device);

    /**
     * Method called when the boding process is required.
     *
     * @param device the device that requires bonding
     */
    void onBondingRequired(final BluetoothDevice device);

    /**
     * Method called when the device has been successfully bonded.
     *
     * @param device the device to which the bonding was made
     */
    void onBonded(final BluetoothDevice device);

    /**
     * Method called when an error has occurred
     *
     * @param message a message describing the error
     * @param errorCode error code. See your device manufacturer for more details
     */
    void onError(final BluetoothDevice device, final String message, final int errorCode);

    /**
     * Returns true to let manager subscribe to the Battery Level Characteristic.
     *
     * @param device the device that supports Battery Service
     * @return true if notifications should be enabled on connectivity
     */
    boolean shouldEnableBatteryLevelNotifications(final BluetoothDevice device);

    /**
     * Callback raised when the battery level gets changed.
     *
     * @param infor new battery level to pass the value
     */
    void onBatteryStateChanged(final BatteryInfor infor);

    /**
     *  Link Loss occur
     * @param device the device on which that got happen
     */
	void onLinklossOccur(BluetoothDevice device);
}
