package cn.bravalin.insaits2.modules.ble.entity;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One found ball in the scan list. Two entries are the same ball when their addresses match.
 */
public class DeviceEntity implements Parcelable {

    private BluetoothDevice mBluetoothDevice;
    private int mRssi;
    private byte[] mScanRecord;

    public DeviceEntity() {
    }

    protected DeviceEntity(Parcel in) {
        mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mRssi = in.readInt();
        mScanRecord = in.createByteArray();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        mScanRecord = scanRecord;
    }

    public String getDeviceName() {
        return mBluetoothDevice != null ? mBluetoothDevice.getName() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DeviceEntity) || mBluetoothDevice == null) {
            return false;
        }
        BluetoothDevice other = ((DeviceEntity) o).mBluetoothDevice;
        return other != null && mBluetoothDevice.getAddress().equals(other.getAddress());
    }

    @Override
    public int hashCode() {
        return mBluetoothDevice != null ? mBluetoothDevice.getAddress().hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBluetoothDevice, flags);
        dest.writeInt(mRssi);
        dest.writeByteArray(mScanRecord);
    }

    public static final Creator<DeviceEntity> CREATOR = new Creator<DeviceEntity>() {
        @Override
        public DeviceEntity createFromParcel(Parcel in) {
            return new DeviceEntity(in);
        }

        @Override
        public DeviceEntity[] newArray(int size) {
            return new DeviceEntity[size];
        }
    };
}
