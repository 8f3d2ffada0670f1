package cn.bravalin.wicore.ble.util;

import java.util.UUID;

/**
 * The ball's GATT layout: services, characteristics and the client-config descriptor. The sensor
 * data and upgrade services use the project's own 128-bit UUIDs; the device information service
 * and the client-config descriptor use the standard Bluetooth ones.
 */
public class Const {

    /**
     * The short id fills the block after a4e1, e.g. own(0x0006) gives
     * a4e10006-6b3d-4c8e-9f2a-3d5c7b1e0f42.
     */
    private static UUID own(int shortId) {
        return UUID.fromString(String.format("a4e1%04x-6b3d-4c8e-9f2a-3d5c7b1e0f42", shortId));
    }

    /**
     * E.g. standard(0x2A25) gives 00002a25-0000-1000-8000-00805f9b34fb; %04x prints lowercase,
     * which UUID.fromString accepts.
     */
    private static UUID standard(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    /** 传感器数据服务 */
    public static final UUID UUID_SERVICE_SENSOR_DATA = own(0x0001);
    /** 写：切换模式（训练、校准） */
    public static final UUID UUID_CHARA_W_CHANGE_MODEL = own(0x0002);
    /** 写：设备设置（短名） */
    public static final UUID UUID_CHARA_W_SET_DEVICE = own(0x0003);
    /** 读/通知：电量 */
    public static final UUID UUID_CHARA_R_N_BATTERY = own(0x0004);
    /** 读/通知：设备状态 */
    public static final UUID UUID_CHARA_R_N_DEVICE_STATE_CHANGE = own(0x0005);
    /** 通知：算法实时数据 */
    public static final UUID UUID_CHARA_R_N_ALGORITHM = own(0x0006);
    /** 读：训练记录 */
    public static final UUID UUID_CHARA_R_TRAIN_DATA = own(0x0007);
    /** 读：校准状态 */
    public static final UUID UUID_CHARA_R_CALIBRATION_VALUE = own(0x0008);
    /** 读：使用信息 */
    public static final UUID UUID_CHARA_R_SENSOR_USE_INFO = own(0x0009);

    /** 升级服务及进入升级模式的特征 */
    public static final UUID UUID_SERVICE_SENSOR_UPGRADE = own(0x0101);
    public static final UUID UUID_SERVICE_W_TO_DFU = own(0x0102);

    /** 设备信息服务 */
    public static final UUID UUID_SERVICE_DEVICE_INFO = standard(0x180A);
    /**
     * Standard device information characteristics, read as strings from the ball.
     */
    public static final UUID UUID_CHARA_R_SERIAL_NUMBER = standard(0x2A25);
    public static final UUID UUID_CHARA_R_FIRMWARE_VERSION = standard(0x2A26);
    public static final UUID UUID_CHARA_R_HARDWARE_VERSION = standard(0x2A27);

    /**
     * Written on a characteristic to switch its notifications on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = standard(0x2902);
}
