package cn.bravalin.wicore.ble.inter;

import java.util.UUID;

/**
 * Replies and notifications from the ball, passed on by BleManager.
 */
public interface SensorDataListener {

    /**
     * uuid names the characteristic the reply belongs to.
     */
    void onReadCommandResult(UUID uuid, byte[] data, boolean isSuccess);

    void onWriteCommandResult(UUID uuid, byte[] data, boolean isSuccess);

    void onNotifyCommandResult(UUID uuid, byte[] data, boolean isSuccess);

    /** 算法通知数据 */
    void onDataUpdated(byte[] data);

    /** 设备状态：高 4 位状态，低 4 位类型 */
    void onDeviceStateChange(UUID uuid, int state, int type);
}
