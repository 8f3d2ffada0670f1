/*
 * Runs the connect-and-calibrate workflow for a BLE sensor through the shared BLEService
 * singleton. After a connect, it queues reads of battery, hardware version and firmware version.
 * The firmware answer drives an upgrade check, and a passing check leads to a calibration-value
 * read that either reports the connection as good or starts calibration. Device-state
 * notifications then either resume a saved training session or move mCalibrationState through the
 * validation steps, each guarded by a 30-second watchdog thread. Listeners are registered in the
 * constructor and removed by unRegisterListener, and every result leaves through the callback
 * given to setSensorConnectHelperCallback.
 */
package cn.bravalin.insaits2.modules.ble.helper;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.upgrade.UpgradeManager;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.ConnectionListener;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.util.UUID;

public class SensorConnectHelper {

    private static String TAG = SensorConnectHelper.class.getSimpleName();

    protected Activity mActivity;
    /**
     * Written on the BLE callback thread when the hardware-version answer arrives and read on a
     * worker thread when the firmware answer is checked; volatile makes that write visible to the
     * worker.
     */
    protected volatile String mConnectHardwareVersion;
    /**
     * When true, onServiceDiscovered reports a good connection at once and skips the sensor-state
     * reads.
     */
    protected boolean isNotRequestCheck;
    protected SensorConnectHelperCallback mSensorConnectHelperCallback;

    protected UpgradeManager mUpgradeManager;

    /**
     * Set by sendStartCalibration and cleared when the firmware check passes; it picks the
     * calibration branch in state 0 and state 7 notifications and makes
     * sendStartCalibrationAction(true) return early.
     */
    protected boolean isSendCalibration;

    /**
     * Zero-length array used only as the monitor for the synchronized blocks in processReadData
     * and sendStartCalibrationAction.
     */
    protected byte[] mLockCalibration = new byte[0];

    /**
     * Watchdog threads for the first (type 2) and second (type 3) validation steps; a non-null
     * field is interrupted before being replaced or cleared.
     */
    protected Thread mCalibration2Thread;
    protected Thread mCalibration3Thread;
    /**
     * Values used here are 0 (valid or timed out), 1 (calibration requested or first validation
     * prompted), 2 (first validation running) and 3 (second validation running).
     */
    protected int mCalibrationState;

    /**
     * Both listeners are registered before any callback can be set, so events may arrive while
     * mSensorConnectHelperCallback is still null; that is why every use of it is null-checked.
     * Sensor and app upgrade results both go to onResponseUpgradeResult.
     */
    public SensorConnectHelper(Activity activity, final boolean isNotRequestCheck) {
        this.mActivity = activity;
        this.isNotRequestCheck = isNotRequestCheck;
        BLEService.getInstance().registerDataListener(mSensorDataListener);
        BLEService.getInstance().registerConnListener(mConnectionListener);
        mUpgradeManager = new UpgradeManager(mActivity);
        mUpgradeManager.setBroadCast(true);
        mUpgradeManager.setUpgradeManagerCallback(new UpgradeManager.UpgradeManagerCallback() {
            @Override
            public void onUpgrading() {

            }

            @Override
            public void onSensorUpgradeResult(boolean isUpgradeSuccess) {
                if (mSensorConnectHelperCallback != null) {
                    mSensorConnectHelperCallback.onResponseUpgradeResult(isUpgradeSuccess);
                }
            }

            @Override
            public void onAppUpgradeResult(boolean isSuccess) {
                if (mSensorConnectHelperCallback != null) {
                    mSensorConnectHelperCallback.onResponseUpgradeResult(isSuccess);
                }
            }
        });
    }

    /**
     * Removes the same two listener instances the constructor registered on the singleton.
     */
    public void unRegisterListener() {
        BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
        BLEService.getInstance().unregisterConnCallback(mConnectionListener);
    }

    /**
     * 连接设备
     *
     * @param deviceEntity
     */
    public void connectDevice(DeviceEntity deviceEntity) {
        // Only a result of 1 from connect queues the version reads; any other value ends this
        // method with no callback.
        int result = BLEService.getInstance().getBleManager().connect(deviceEntity.getBluetoothDevice());
        BLEService.getInstance().getBleManager().setBleName(deviceEntity.getDeviceName());
        if (result == 1) {
            sendGetSensorVersion();
        }
    }

    /**
     * 获取sensor相关信息
     */
    public void sendGetSensorState() {
        // battery
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_BATTERY);
        // device state
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
    }

    /**
     * Queues a battery read, sleeps 200 ms on the calling thread, then queues the hardware read
     * before the firmware read so mConnectHardwareVersion is set when the firmware answer is
     * checked. Callers include onDeviceStateChange, so the sleep blocks the thread delivering that
     * event. An interrupted sleep is only logged, and the version reads are still queued.
     */
    public void sendGetSensorVersion() {
        // battery
        try {
            BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_BATTERY);
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // hardware version
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_HARDWARE_VERSION);
        // firmware version
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_DEVICE_INFO, Const.UUID_CHARA_R_FIRMWARE_VERSION);
    }

    /**
     * 获取calibration的状态
     */
    public void sendGetCalibrationState() {
        // The answer is handled in the calibration-value branch of processReadData.
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_CALIBRATION_VALUE);
    }

    /**
     * 请求校准
     */
    public void sendStartCalibration() {
        // Enables notifications on the device-state characteristic so the type 1 to 3 state-7
        // events reach onDeviceStateChange, then writes command 6 with payload 1.
        LogUtil.w(TAG, "sendStartCalibration()");
        // register notify
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
        // request calibration
        byte[] data = new byte[1];
        data[0] = 1;
        byte[] command = DataUtil.makeCommand((byte) 6, data);
        BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, command);

        // From here on, state 0 and state 7 notifications follow the calibration path rather than
        // the connect path.
        isSendCalibration = true;
    }

    /**
     * 请求校准验证
     */
    public void sendStartCalibrationValidation() {
        LogUtil.w(TAG, "sendStartCalibrationValidation");
        // register notify
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
        // request calibration validation
        byte[] data = new byte[1];
        // Same command 6 as start (payload 1) and stop (payload 0xFF); only the payload byte
        // differs.
        data[0] = 2;
        byte[] command = DataUtil.makeCommand((byte) 6, data);
        BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, command);
    }

    /**
     * 停止校准
     */
    public void sendStopCalibration() {
        LogUtil.w(TAG, "sendStopCalibration");
        byte[] data = new byte[1];
        // 0xFF is the payload this class sends to stop; the watchdog threads also send it on
        // timeout.
        data[0] = (byte) 0xFF;
        byte[] command = DataUtil.makeCommand((byte) 6, data);
        BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, command);
    }

    private SensorDataListener mSensorDataListener = new SensorDataListener() {
        @Override
        public void onReadCommandResult(final UUID uuid, final byte[] data, final boolean isSuccess) {
            // The hardware version is stored at once on the BLE callback thread, so the firmware
            // check, whose read is sent after this answer, finds it. Other read results are
            // handled on a new thread per result, off the BLE callback thread.
            if (Const.UUID_CHARA_R_HARDWARE_VERSION.equals(uuid)) {
                processReadData(uuid, data, isSuccess);
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processReadData(uuid, data, isSuccess);
                }
            }).start();
        }

        @Override
        public void onWriteCommandResult(UUID uuid, byte[] data, boolean isSuccess) {

        }

        @Override
        public void onNotifyCommandResult(UUID uuid, byte[] data, boolean isSuccess) {

        }

        @Override
        public void onDataUpdated(byte[] data) {
        }

        @Override
        public void onDeviceStateChange(UUID uuid, int deviceState, final int type) {
            // Only device-state-characteristic events are handled, and only states 0, 4 and 7; any
            // other state is logged and ignored.
            LogUtil.w(TAG, "state==" + deviceState + " type=" + type);
            if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(uuid)) {
                // While calibrating, state 0 reruns the version reads if the second validation was
                // running (3), reports 3 if at state 1, and otherwise (0 or 2) restarts
                // calibration with result 1. Outside calibration it reruns the version reads.
                if (deviceState == 0) {
                    if (isSendCalibration) {
                        if (mCalibrationState == 3) {
                            sendGetSensorVersion();
                        } else if (mCalibrationState == 1) {
                            if (mSensorConnectHelperCallback != null) {
                                LogUtil.w(TAG, "mSensorConnectHelperCallback");
                                mSensorConnectHelperCallback.onCalibrationValidation(3);
                            }
                        } else {
                            sendStartCalibrationAction(false);
                        }
                    } else {
                        sendGetSensorVersion();
                    }
                } else if (deviceState == 4) {
                    // map the sensor's training type to the type saved for record recovery
                    int trainingType = -1;
                    // Example: sensor type 2 gives trainingType 3, type 4 gives 1; unknown types
                    // leave -1.
                    switch (type) {
                        case 1:
                            trainingType = 0;
                            break;
                        case 2:
                            trainingType = 3;
                            break;
                        case 3:
                            trainingType = 2;
                            break;
                        case 4:
                            trainingType = 1;
                            break;
                        default:
                            break;
                    }
                    int saveType = SpUtils.getInstance().getInt("record_recover_type", -1);
                    // A match resumes the saved session with its stored index and elapsed seconds;
                    // any mismatch falls back to the version reads.
                    if (saveType == trainingType) {
                        int subType = SpUtils.getInstance().getInt("record_recover_type_index", -1);
                        long saveTime = SpUtils.getInstance().getLong("record_recover_time", 0);
                        // Elapsed seconds since the saved recovery time. For example, a saved time
                        // 90,000 ms before now gives a startTime of 90. The cast to int is applied
                        // after dividing by 1000, so a long millisecond difference cannot overflow.
                        int startTime = (int) ((System.currentTimeMillis() - saveTime) / 1000);
                        LogUtil.w(TAG, "startTime=" + startTime);
                        if (mSensorConnectHelperCallback != null) {
                            mSensorConnectHelperCallback.onShowTrainWnd(saveType, subType, startTime);
                        }
                    } else {
                        sendGetSensorVersion();
                    }
                } else if (deviceState == 7) {
                    // State 7 with no calibration requested from this side sends stop, then asks
                    // the UI to start calibration through onRequestCalibration, since
                    // isSendCalibration is false and the guard passes.
                    if (!isSendCalibration) {
                        sendStopCalibration();
                        sendStartCalibrationAction(true);
                    } else if (type == 1) { // 提醒首次校验
                        // Type 1 prompts the first validation and reports 2.
                        mCalibrationState = 1;
                        if (mSensorConnectHelperCallback != null) {
                            LogUtil.w(TAG, "mSensorConnectHelperCallback");
                            mSensorConnectHelperCallback.onCalibrationValidation(2);
                        }
                    } else if (type == 2) { // 首次校验
                        // Type 2 replaces any earlier first-validation watchdog. The new thread
                        // sleeps 30 s; if the state is still 2 it resets to 0, sends stop and
                        // shows an error tip. An interrupt during the sleep ends the thread with
                        // no action, which is how sendStartCalibrationAction cancels it. A later
                        // type 3 moves the state to 3, so this check then only logs.
                        if (mCalibration2Thread != null) {
                            mCalibration2Thread.interrupt();
                            mCalibration2Thread = null;
                        }
                        mCalibration2Thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.w(TAG, "mCalibration2Thread start()" + mCalibrationState);
                                try {
                                    Thread.sleep(30 * 1000);
                                    if (mCalibrationState == 2) {
                                        mCalibrationState = 0;
                                        sendStopCalibration();
                                        // The tip is posted to the main looper because Android UI
                                        // work must run on the main thread, and this runs on the
                                        // watchdog thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                TipHelper.showWarnTip(mActivity, R.string.sensor_calibration_error);
                                            }
                                        });
                                        LogUtil.w(TAG, "mCalibration2Thread stop() success=>" + mCalibrationState);
                                    } else {
                                        LogUtil.w(TAG, "mCalibration2Thread stop() fail=>" + mCalibrationState);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        mCalibration2Thread.start();
                        // The state is set after start(), but the thread sleeps 30 s before
                        // reading it, so it sees 2 unless another event changed it; the callback
                        // result here is 4.
                        mCalibrationState = 2;
                        if (mSensorConnectHelperCallback != null) {
                            mSensorConnectHelperCallback.onCalibrationValidation(4);
                        }
                    } else if (type == 3) {
                        // Type 3 mirrors type 2 for the second validation: a 30-second watchdog
                        // that stops calibration only if the state is still 3, with callback
                        // result 5.
                        if (mCalibration3Thread != null) {
                            mCalibration3Thread.interrupt();
                            mCalibration3Thread = null;
                        }
                        mCalibration3Thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.w(TAG, "mCalibration3Thread start()" + mCalibrationState);
                                try {
                                    Thread.sleep(30 * 1000);
                                    if (mCalibrationState == 3) {
                                        mCalibrationState = 0;
                                        sendStopCalibration();
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                TipHelper.showWarnTip(mActivity, R.string.sensor_calibration_error);
                                            }
                                        });
                                        LogUtil.w(TAG, "mCalibration3Thread stop() success=>" + mCalibrationState);
                                    } else {
                                        LogUtil.w(TAG, "mCalibration3Thread stop() fail=>" + mCalibrationState);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        mCalibration3Thread.start();
                        mCalibrationState = 3;
                        if (mSensorConnectHelperCallback != null) {
                            mSensorConnectHelperCallback.onCalibrationValidation(5);
                        }
                    }
                }
            }
        }
    };

    /**
     * May be called after construction; events before that are handled without any callback.
     */
    public void setSensorConnectHelperCallback(SensorConnectHelperCallback sensorConnectHelperCallback) {
        this.mSensorConnectHelperCallback = sensorConnectHelperCallback;
    }

    /**
     * onCalibrationValidation results come from: 1 calibration restart, 2 first-validation prompt
     * (type 1), 3 state 0 while at state 1, 4 type 2, 5 type 3. onResponseConnectResult receives
     * (true,false) for a good connection, (false,false) for an upgrade-check code of -1, 1 or 2,
     * and (false,true) after a failed firmware read and disconnect.
     */
    public interface SensorConnectHelperCallback {
        void onShowTrainWnd(int trainingType, int subType, int startTime);

        void onResponseConnectResult(boolean isConnectOk, boolean isDisconnected);

        void onResponseUpgradeResult(boolean isSuccess);

        void onRequestCalibration();

        void onCalibrationValidation(int result);
    }

    /**
     * Dispatches on the characteristic. It runs on the BLE callback thread for the hardware
     * version and on a fresh thread for other reads.
     */
    protected void processReadData(UUID uuid, byte[] data, boolean isSuccess) {
        if (Const.UUID_CHARA_R_HARDWARE_VERSION.equals(uuid)) {
            // Reset first, so a failed read leaves null rather than a version from an earlier
            // connection.
            mConnectHardwareVersion = null;
            if (isSuccess && data != null) {
                mConnectHardwareVersion = SensorInfoHelper.getHardwareVersion(data, 0);
            }
        } else if (Const.UUID_CHARA_R_FIRMWARE_VERSION.equals(uuid)) {
            if (isSuccess) {
                LogUtil.d(TAG, "processReadData()");
                // 检查Sensor固件版本
                String firmwareVersion;
                // A successful read with null data ends here with no callback.
                if (data != null) {
                    firmwareVersion = SensorInfoHelper.getVersion(data, 0);
                    // Codes -1, 1 and 2 stop the connect chain with (false,false); any other code
                    // continues to the calibration-value read.
                    int ret = mUpgradeManager.checkUpgrade(firmwareVersion, mConnectHardwareVersion);
                    if (ret != -1 && ret != 1 && ret != 2) {
                        // Holding the lock keeps the flag reset and the read queueing from
                        // interleaving with the isSendCalibration check in
                        // sendStartCalibrationAction.
                        synchronized (mLockCalibration) {
                            isSendCalibration = false;
                            // 检查 calibration是否正常
                            sendGetCalibrationState();
                        }
                    } else if (mSensorConnectHelperCallback != null) {
                        mSensorConnectHelperCallback.onResponseConnectResult(false, false);
                    }
                }
            } else {
                // A failed firmware read drops the link before reporting (false,true).
                BLEService.getInstance().getBleManager().disconnect();
                if (mSensorConnectHelperCallback != null) {
                    mSensorConnectHelperCallback.onResponseConnectResult(false, true);
                }
            }
        } else if (Const.UUID_CHARA_R_CALIBRATION_VALUE.equals(uuid)) {
            if (isSuccess) {
                if (data != null && data.length > 0) {
                    LogUtil.w(TAG, "calibration state=" + data[0]);
                }
                // At least two bytes are needed to decide. For example, {2, x} sets the state to 0
                // and reports (true,false), while {0, x} starts calibration; a one-byte answer is
                // only logged.
                if (data != null && data.length > 1) {
                    if (data[0] == 2) { // Calibration data is valid
                        mCalibrationState = 0;
                        if (mSensorConnectHelperCallback != null) {
                            mSensorConnectHelperCallback.onResponseConnectResult(true, false);
                        }
                    } else { // Bad calibration data or no cal
                        sendStartCalibrationAction(true);
                    }
                }
            }
        }
    }

    /**
     * With isFirst it asks the UI through onRequestCalibration; otherwise it reports validation
     * result 1. Both set state 1 and interrupt both watchdogs so a pending 30-second timeout
     * cannot send stop or show the error tip.
     */
    protected void sendStartCalibrationAction(boolean isFirst) {
        synchronized (mLockCalibration) {
            if (isFirst) {
                // Returning here also skips interrupting the watchdogs, leaving any running
                // validation timer in place.
                if (isSendCalibration) {
                    return;
                }
                mCalibrationState = 1;
                if (mSensorConnectHelperCallback != null) {
                    mSensorConnectHelperCallback.onRequestCalibration();
                }
            } else {
                mCalibrationState = 1;
                if (mSensorConnectHelperCallback != null) {
                    mSensorConnectHelperCallback.onCalibrationValidation(1);
                }
            }
            if (mCalibration2Thread != null) {
                LogUtil.w(TAG, "mCalibration2Thread interrupt()");
                mCalibration2Thread.interrupt();
                mCalibration2Thread = null;
            }
            if (mCalibration3Thread != null) {
                LogUtil.w(TAG, "mCalibration3Thread interrupt()");
                mCalibration3Thread.interrupt();
                mCalibration3Thread = null;
            }
        }
    }

    private ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting() {

        }

        @Override
        public void onDisconnected() {

        }

        // Once services are found, it either reports success immediately or queues the battery and
        // device-state reads.
        @Override
        public void onServiceDiscovered() {
            if (isNotRequestCheck) {
                if (mSensorConnectHelperCallback != null) {
                    mSensorConnectHelperCallback.onResponseConnectResult(true, false);
                }
            } else {
                sendGetSensorState();
            }
        }

        @Override
        public void onConnectFail() {

        }
    };
}
