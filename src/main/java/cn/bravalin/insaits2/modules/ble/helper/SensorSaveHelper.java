/*
 * Takes one snapshot of a sensor's serial id, versions and usage counters over BLE and stores it
 * as a SensorInfoModel row once every expected read has answered. The constructor opens the
 * database helper, registers a read listener on the shared BLEService and stamps createTime, and
 * runSaveSensorInfo then queues the reads. Each read result is parsed on its own thread by
 * processReadData, which fills the model, sets one completion flag and calls isSaveOk. Once all
 * four flags are set, isSaveOk removes the listener and inserts the model only if its fields pass
 * the checks, so each instance collects a single time.
 */
package cn.bravalin.insaits2.modules.ble.helper;

import android.text.TextUtils;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.SensorInfoModel;
import cn.bravalin.insaits2.modules.ble.db.SensorInfoDbHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.util.UUID;

public class SensorSaveHelper {
    static final String TAG = SensorSaveHelper.class.getSimpleName();

    protected SensorInfoDbHelper mSensorInfoDbHelper;
    protected SensorInfoModel mSensorInfoModel;

    /**
     * Each flag is set when its read answers, whether or not it succeeded, so a failed read still
     * counts toward completion.
     */
    protected boolean isGetVersionS, isGetSensorIdS, isGetUseTimeS, isGetHardwareVersionS;

    /**
     * The listener is live from construction and is removed only inside isSaveOk after all four
     * flags are set.
     */
    public SensorSaveHelper() {
        mSensorInfoDbHelper = new SensorInfoDbHelper(BaseApp.getInstance());
        BLEService.getInstance().registerDataListener(mSensorDataListener);
        mSensorInfoModel = new SensorInfoModel();
        mSensorInfoModel.createTime = System.currentTimeMillis();
    }


    /**
     * processReadData has no branch for the battery read, so only the version, hardware, use-info
     * and serial reads drive the save.
     */
    public void runSaveSensorInfo() {
        sendGetBattery();
        sendGetUseTime();
        sendGetVersion();

    }

    public void sendGetVersion() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_FIRMWARE_VERSION);
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_HARDWARE_VERSION);
        // The serial-number read is queued only here, and its parsed value becomes the model id.
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_SERIAL_NUMBER);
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

        }

        @Override
        public void onReadCommandResult(final UUID uuid, final byte[] data, final boolean isSuccess) {
            // A new thread per result means several results can be processed at once, and isSaveOk
            // may run from any of them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processReadData(uuid, data, isSuccess);
                }
            }).start();

        }

        @Override
        public void onNotifyCommandResult(UUID uuid, byte[] data, boolean isSuccess) {

        }

        @Override
        public void onDeviceStateChange(UUID uuid, int state, int type) {
        }

        @Override
        public void onDataUpdated(byte[] data) {

        }
    };

    /**
     * A failed or empty read stores null, 0 or "", so the checks in isSaveOk then refuse to
     * insert.
     */
    protected void processReadData(UUID uuid, byte[] data, boolean isSuccess) {
        if (Const.UUID_CHARA_R_FIRMWARE_VERSION.equals(uuid)) {//获取版本
            String version = null;
            if (isSuccess && data != null) {
                version = SensorInfoHelper.getVersion(data, 0);
            }
            mSensorInfoModel.version = version;
            isGetVersionS = true;
            isSaveOk();
        } else if (Const.UUID_CHARA_R_HARDWARE_VERSION.equals(uuid)) {//获取硬件版本
            String hardwareV = null;
            if (isSuccess && data != null) {
                hardwareV = SensorInfoHelper.getHardwareVersion(data, 0);
            }
            mSensorInfoModel.hardwareVersion = hardwareV;
            isGetHardwareVersionS = true;
            isSaveOk();
        } else if (Const.UUID_CHARA_R_SENSOR_USE_INFO.equals(uuid)) {//传感器使用信息
            // Zero defaults fail the "< 1" checks, so no row is saved when the use-info read
            // fails.
            int chargingTime = 0, chargingNumber = 0, useTime = 0;
            if (isSuccess && data != null) {
                chargingTime = SensorInfoHelper.getSecondTime(data, 0);//充电时长
                chargingNumber = SensorInfoHelper.getSecondTime(data, 4);//充电次数
                useTime = SensorInfoHelper.getSecondTime(data, 8);//总使用时长
                SensorInfoHelper.getSecondTime(data, 12);
            }
            // Holds the database helper's monitor while it writes the counters, sets the flag and
            // checks for completion.
            synchronized (mSensorInfoDbHelper) {
                mSensorInfoModel.chargeNumberTotal = chargingNumber;
                mSensorInfoModel.chargeTimeTotal = chargingTime;
                mSensorInfoModel.durationTime = useTime;
                isGetUseTimeS = true;
                isSaveOk();
            }

        } else if (Const.UUID_CHARA_R_SERIAL_NUMBER.equals(uuid)) {
            // An empty id is rejected by TextUtils.isEmpty in isSaveOk.
            String sensorId = "";
            if (isSuccess && data != null) {
                sensorId = SensorInfoHelper.getSensorId(data, 0);
            }
            mSensorInfoModel.id = sensorId;
            isGetSensorIdS = true;
            isSaveOk();
        }
    }

    /**
     * Saves only when all four reads have answered; the checks run in order and the first one that
     * fails is logged instead of inserting. For example, id "FF0C0B0A0201", version "1.0.3", 5
     * charges, 3600 charge time and 7200 duration are inserted, but 0 charges is logged and
     * nothing is saved.
     */
    public void isSaveOk() {
        if (isGetSensorIdS && isGetUseTimeS && isGetVersionS && isGetHardwareVersionS) {
            // Unregistering first means no later read results reach this instance.
            BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
            // The name is read from the manager at completion, not when collection started.
            mSensorInfoModel.name = BLEService.getInstance().getBleManager().getBleName();
            if (TextUtils.isEmpty(mSensorInfoModel.id)) {
                LogUtil.d(TAG, "保存球信息失败! mSensorInfoModel.id == null");
            } else if (TextUtils.isEmpty(mSensorInfoModel.version)) {
                LogUtil.d(TAG, "保存球信息失败! mSensorInfoModel.version == null");
            } else if (mSensorInfoModel.chargeNumberTotal < 1) {
                LogUtil.d(TAG, "保存球信息失败! chargeNumberTotal < 1");
            } else if (mSensorInfoModel.chargeTimeTotal < 1) {
                LogUtil.d(TAG, "保存球信息失败! chargeTimeTotal < 1");
            } else if (mSensorInfoModel.durationTime < 1) {
                LogUtil.d(TAG, "保存球信息失败! durationTime < 1");
            } else {
                mSensorInfoDbHelper.insert(mSensorInfoModel, false);
                LogUtil.d(TAG, "保存球信息成功");
            }
        }

    }
}
