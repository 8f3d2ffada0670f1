/*
 * Reads a connected sensor's firmware and hardware versions, usage counters and battery state
 * through the shared BLEService, and passes the parsed results to one SensorHelperCallback. The
 * send methods only queue characteristic reads; the answers come back later to mSensorDataListener
 * and mBatteryStateListener, so registerListener has to be in place for this helper to see them.
 * Read results are parsed on a new thread each, and the two version strings are kept in fields
 * that getVersionInfoStr joins into one display string. The static byte parsers turn raw
 * characteristic bytes into strings and counters, and SensorSaveHelper uses them too.
 */
package cn.bravalin.insaits2.modules.ble.helper;

import android.app.Activity;
import android.text.TextUtils;

import cn.bravalin.insaits2.modules.upgrade.entity.VersionModel;
import cn.bravalin.insaits2.modules.upgrade.helper.UpdateHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.BatteryStateListener;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.model.BatteryInfor;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.util.UUID;

public class SensorInfoHelper {
    private final static String TAG = SensorInfoHelper.class.getSimpleName();
    protected Activity mActivity;
    /**
     * Stays null until a firmware read succeeds with data; getVersionInfoStr skips it while it is
     * empty.
     */
    public String mFirmwareVersionStr;
    /**
     * Raw 8-byte hardware string; getVersionInfoStr needs at least three "_"-separated parts in
     * it.
     */
    public String mHardwareVersionStr;

    protected UpdateHelper mUpdateHelper;
    protected VersionModel mMaxVersionModel;

    /**
     * May stay null; every listener checks it before calling, so results that arrive before it is
     * set are dropped.
     */
    public SensorHelperCallback mSensorHelperCallback;

    public SensorInfoHelper(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Both listeners go on the singleton service; pair each call with unRegisterListener so the
     * service stops calling into this helper.
     */
    public void registerListener() {
        BLEService.getInstance().registerDataListener(mSensorDataListener);
        BLEService.getInstance().registerBatterChangedListener(mBatteryStateListener);
    }

    public void unRegisterListener() {
        BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
        BLEService.getInstance().unregisterBatteryChangedListener(mBatteryStateListener);
    }

    /**
     * Success is reported by onWriteCommandResult below, which reads the short name back from the
     * manager when a set-device write with first command byte 4 succeeds.
     */
    public void sendSetName(String name) {
        BLEService.getInstance().getBleManager().setDeviceName(name);
    }

    /**
     * Each queued read answers separately, so the callback gets two onResponseVersion calls.
     * onReadCommandResult has no branch for the battery characteristic, so battery values reach
     * the callback only through mBatteryStateListener.
     */
    public void sendGetSensorDetail() {
        sendGetVersion();
        sendGetBattery();
        sendGetUseTime();
    }

    public void sendGetVersion() {
        // Firmware and hardware versions are two separate reads on the device-info service, and
        // each one triggers its own callback.
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_FIRMWARE_VERSION);
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_HARDWARE_VERSION);
    }

    public void sendGetUseTime() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_SENSOR_USE_INFO);
    }

    public void sendGetBattery() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_BATTERY);
    }


    private SensorDataListener mSensorDataListener = new SensorDataListener() {

        @Override
        public void onWriteCommandResult(UUID uuid, byte[] command, boolean isSuccess) {
            // Only writes to the set-device characteristic are looked at, and command[0] picks the
            // operation.
            if (Const.UUID_CHARA_W_SET_DEVICE.equals(uuid)) {
                byte cmd = command[0];
                switch (cmd) {
                    case 4://设置设备短名
                        if (isSuccess) {
                            if (mSensorHelperCallback != null) {
                                mSensorHelperCallback.onResponseSensorName(BLEService.getInstance().getBleManager().getDeviceShortName());
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onReadCommandResult(UUID uuid, final byte[] data, final boolean isSuccess) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Const.UUID_CHARA_R_FIRMWARE_VERSION.equals(uuid)) {//获取版本
                        if (isSuccess) {
                            if (data != null) {
                                // Only the first 5 bytes are decoded; if data is null the old
                                // value stays and the callback still fires.
                                mFirmwareVersionStr = getVersion(data, 0);
                            } else {
                                LogUtil.d(TAG, "获取固件版本失败 data = null" + "s");
                            }
                            if (mSensorHelperCallback != null) {
                                // Each version read reports the joined string, so the first answer
                                // may give only one part and the second gives both.
                                mSensorHelperCallback.onResponseVersion(getVersionInfoStr());
                            }
                        } else {
                            LogUtil.e(TAG, "获取固件版本失败 isSuccess = false");
                        }
                    } else if (Const.UUID_CHARA_R_HARDWARE_VERSION.equals(uuid)) {//获取硬件版本
                        if (isSuccess) {
                            if (data != null) {
                                mHardwareVersionStr = getHardwareVersion(data, 0);
                            } else {
                                LogUtil.e(TAG, "获取硬件版本失败 data = nulls");
                            }
                            if (mSensorHelperCallback != null) {
                                mSensorHelperCallback.onResponseVersion(getVersionInfoStr());
                            }
                        } else {
                            LogUtil.e(TAG, "获取硬件版本失败 isSuccess = false");
                        }
                    } else if (Const.UUID_CHARA_R_SENSOR_USE_INFO.equals(uuid)) {//传感器使用信息
                        // The payload holds four little-endian 32-bit values at offsets 0, 4, 8
                        // and 12. Only the last two are reported, passed in the order last-charge
                        // use time, then total.
                        if (isSuccess && data != null) {
                            getSecondTime(data, 0);//充电总时长
                            getSecondTime(data, 4);//充电次数
                            int totalUseTime = getSecondTime(data, 8);//总使用时长
                            int lastChargingUseTime = getSecondTime(data, 12);//上次充电后使用时长

                            if (mSensorHelperCallback != null) {
                                mSensorHelperCallback.onResponseUseTime(lastChargingUseTime, totalUseTime);
                            }

                        } else {
                            LogUtil.e(TAG, "获取充电次数失败！");
                        }
                    }
                }
            }).start();


        }

        @Override
        public void onNotifyCommandResult(UUID uuid, byte[] data, boolean isSuccess) {

        }

        @Override
        public void onDeviceStateChange(UUID uuid, int state, int type) {
            if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(uuid) && state == 0) {
            }
        }

        @Override
        public void onDataUpdated(byte[] data) {

        }
    };

    private BatteryStateListener mBatteryStateListener = new BatteryStateListener() {
        @Override
        public void onBatteryStateChanged(BatteryInfor batteryInfor) {
            // Volume goes out as the percentage and state as the sensor status, one after the
            // other on the same callback.
            if (mSensorHelperCallback != null) {
                mSensorHelperCallback.onResponseBattery(batteryInfor.getVolume());
                mSensorHelperCallback.onResponseSensorStatus(batteryInfor.getState());
            }
        }
    };

    /**
     * Copies 5 bytes starting at beginIndex and decodes them with the platform default charset.
     * data must hold at least beginIndex + 5 bytes, or the copy throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getVersion(byte[] data, int beginIndex) {//前5个字节是版本号
        int length = 5;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = data[i + beginIndex];
        }
        return new String(bytes);
    }

    /**
     * Same as getVersion but copies 8 bytes, so data needs beginIndex + 8 bytes.
     */
    public static String getHardwareVersion(byte[] data, int beginIndex) {//前8个字节是硬件版本号
        int length = 8;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = data[i + beginIndex];
        }
        return new String(bytes);
    }

    /**
     * Renders 6 bytes as 12 uppercase hex digits, last byte first. For example, bytes 01 02 0A 0B
     * 0C FF give "FF0C0B0A0201".
     */
    public static String getSensorId(byte[] data, int beginIndex) {//6组字节
        int length = 6;
        StringBuilder stringBuilder = new StringBuilder();
        String str;
        int value;
        for (int i = 0; i < length; i++) {
            // index runs from 5 down to 0, which reverses the byte order.
            int index = length - i - 1;
            // Masking with 0xFF stops sign extension, so a byte of -1 becomes "ff" and not
            // "ffffffff".
            value = data[index + beginIndex] & 0xFF;//1 byte
            str = Integer.toHexString(value);
            // Zero-pads single-digit values, so 0x0A is written as "0a" before uppercasing.
            if (str.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(str);
        }

        return stringBuilder.toString().toUpperCase();

    }

    /**
     * Joins 4 bytes as an unsigned little-endian 32-bit value held in an int. For example, 10 0E
     * 00 00 gives 0x0E10 = 3600, and a value whose top byte is 0x80 or more comes out negative.
     */
    public static int getSecondTime(byte[] data, int beginIndex) {
        int byte_1 = data[beginIndex];
        int byte_2 = data[beginIndex + 1];
        int byte_3 = data[beginIndex + 2];
        int byte_4 = data[beginIndex + 3];
        // Shift binds tighter than &, and & binds tighter than |, so each shifted byte is masked
        // before the OR. The masks remove the sign-extended high bits of negative bytes.
        return byte_1 & 0xFF | (byte_2 << 8) & 0xFF00 | (byte_3 << 16) & 0xFF0000 | (byte_4 << 24) & 0xFF000000;
    }


    public void setSensorHelperCallback(SensorHelperCallback sensorHelperCallback) {
        this.mSensorHelperCallback = sensorHelperCallback;
    }

    /**
     * Builds "firmware / part1part2" from the hardware string split on "_". For example, firmware
     * "1.0.3" and hardware "HW_A1_B2" give parts [HW, A1, B2] and the result "1.0.3 / A1B2". It
     * returns "" when neither value is usable.
     */
    public String getVersionInfoStr() {
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(mFirmwareVersionStr)) {
            stringBuilder.append(mFirmwareVersionStr);
        }
        if (!TextUtils.isEmpty(mHardwareVersionStr)) {
            String[] versions = mHardwareVersionStr.split("_");
            if (versions.length > 2) {
                // The separator is added only when firmware text is already there, so a
                // hardware-only result has no leading " / ".
                if (!TextUtils.isEmpty(stringBuilder.toString())) {
                    stringBuilder.append(" / ");
                }
                stringBuilder.append(versions[1]);
                stringBuilder.append(versions[2]);
            } else {
                LogUtil.e(TAG, "获取到的硬件版本格式错误");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * The version and use-time methods are called from worker threads created in
     * onReadCommandResult.
     */
    public interface SensorHelperCallback {
        void onResponseSensorName(String sensorName);//返回球名

        void onResponseVersion(String versionInfoStr);//返回球固件，硬件版本信息

        void onResponseUseTime(int lastChargingUseTime, int totalUseTime);//返回上次充电后使用时长、总使用时长

        void onResponseBattery(int percent);//返回电池电量百分比

        void onResponseSensorStatus(int sensorSate);//返回球状态
    }
}
