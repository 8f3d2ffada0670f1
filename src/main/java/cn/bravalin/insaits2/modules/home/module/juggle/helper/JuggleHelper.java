/*
 * Drives one juggling session on the sensor over BLE and turns the sensor's records into a
 * JuggleEntity. The constructor builds the entity with a fresh id and registers a sensor listener,
 * so onUnRegisterListener must be called when the session is done. sendStartJuggle writes the mode
 * command. The device-state notification then marks training as active, and a later return to
 * state 0 triggers a read of the finished record, whose parsed result is reported once. Live
 * counts arrive through data updates or train-data reads and are parsed by saveToEntity into the
 * shared entity, with the parsing callbacks running on newly started threads.
 */
package cn.bravalin.insaits2.modules.home.module.juggle.helper;

import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity.JuggleType;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.util.UUID;

/**
 * 用于拆分数据统一处理
 * 处理所有数据
 */
public class JuggleHelper {

    protected static String TAG = JuggleHelper.class.getSimpleName();

    /**
     * isTraining is set when the device reports training mode 0x01. isTrainEnd is set once the
     * final record has been saved, and it stops both further final reports and the stop watchdog.
     */
    protected boolean isTraining, isTrainEnd;

    protected long mStartTimeMillis;

    /**
     * A zero-length array used only as the monitor that serializes final-record handling.
     */
    protected byte[] mEndLock = new byte[0];

    protected JuggleHelperCallback mJuggleHelperCallback;
    /**
     * Set by sendGetFinishRecordData, so the next train-data read is treated as the final record
     * and not as a live count.
     */
    private boolean isRequestEndData;

    protected JuggleEntity mJuggleEntity;

    /**
     * 初始化
     */
    public JuggleHelper(int juggleType) {
        mJuggleEntity = new JuggleEntity(JuggleType.getByIndex(juggleType));
        // UUID.toString gives 36 characters with 4 dashes, so the id is 32 hex characters.
        mJuggleEntity.id = UUID.randomUUID().toString().replace("-", "");
        // 注册蓝牙事件
        BLEService.getInstance().registerDataListener(mSensorDataListener);
    }

    public void onUnRegisterListener() {
        // 解绑蓝牙事件
        BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
    }

    /**
     * 发送开始颠球
     */
    public void sendStartJuggle(boolean isReset) {
        // A start command is sent only when forced or when not already training; the end flags are
        // cleared so that the new session can report its own result.
        if (isReset || !isTraining) {
            isTrainEnd = false;
            isRequestEndData = false;
            // To change juggle mode
            byte[] data = new byte[9];

            // mode
            data[0] = 0x01;

            // duration
            byte[] durationBytes = DataUtil.shortToByte((short) mJuggleEntity.getJuggleTime());
            data = DataUtil.copyBytesToBytes(durationBytes, data, 1);

            // timestamp
            mStartTimeMillis = System.currentTimeMillis();
            // The local start time is stored as createTime; saveToEntity later overwrites it with
            // the timestamp from the device.
            mJuggleEntity.setCreateTime(mStartTimeMillis);
            byte[] timeBytes = DataUtil.timeMills2Bytes(mStartTimeMillis);
            data = DataUtil.copyBytesToBytes(timeBytes, data, 3);
            byte[] command = DataUtil.makeCommand((byte) 0x4, data);
            BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, command);

            // 训练恢复缓存
            SpUtils.getInstance().putLong("record_recover_time", mStartTimeMillis);
            SpUtils.getInstance().putInt("record_recover_type", 0);
            SpUtils.getInstance().putInt("record_recover_type_index", mJuggleEntity.getJuggleType().getJuggleTypeIndex());
        }
    }

    /**
     * 发送停止颠球
     */
    public void sendStopJuggle(final boolean isOnClickEnd) {
        // Once the final record has arrived, stop does nothing.
        if (!isTrainEnd) {
            LogUtil.d(TAG, "sendStopJuggle()");
            // To change juggle mode
            byte[] data = new byte[]{(byte) 0xFF};
            byte[] command = DataUtil.makeCommand((byte) 0x4, data);
            BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, command);

            // Watchdog: if no final record has set isTrainEnd within 3 seconds, a failure is
            // reported. A user-initiated stop gets onStopJuggleResult(false), and any other stop
            // gets onResponseJuggleResult(false, entity).
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3 * 1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isTrainEnd) {
                        if (mJuggleHelperCallback != null) {
                            if (isOnClickEnd) {
                                mJuggleHelperCallback.onStopJuggleResult(false);
                            } else {
                                mJuggleHelperCallback.onResponseJuggleResult(false, mJuggleEntity);
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * notify 实时计数
     */
    public void sendNotifyCommand() {
        // Live count notifications are requested only for timed types, not FREE; device-state
        // notifications are always requested.
        if (mJuggleEntity.getJuggleType() != JuggleType.FREE) {
            BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_ALGORITHM);
        }

        // notify device state change
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
    }

    /**
     * 发送
     * 获取记录数据
     */
    public void sendGetFinishRecordData() {
        isRequestEndData = true;
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_TRAIN_DATA);
    }

    /**
     * 发送获取传感器状态
     */
    public void sendGetSensorState() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
    }

    /**
     * 发送获取当前颠球记录
     */
    public void sendGetCurrentJuggleData() {
        // Reads the same characteristic as sendGetFinishRecordData but leaves the flag alone, so
        // the reply is handled as a live count.
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_TRAIN_DATA);
    }

    public void setJuggleHelperCallback(JuggleHelperCallback juggleHelperCallback) {
        this.mJuggleHelperCallback = juggleHelperCallback;
    }

    /**
     * 处理记录数据
     */
    protected void precessData(byte[] data, boolean isSuccess) {
        // Replies that failed, are shorter than 19 bytes, or do not start with 0x01 are ignored.
        if (isSuccess) {
            if (data != null && data.length >= 19) {
                if (data[0] == 0x01) {
                    if (isRequestEndData) {
                        // Each read is parsed on its own thread; the lock plus the isTrainEnd
                        // check mean only the first final record is saved and reported.
                        synchronized (mEndLock) {
                            if (!isTrainEnd) {
                                isTrainEnd = true;
                                // 保存数据
                                mJuggleEntity = saveToEntity(data, 1, mJuggleEntity);
                                SpUtils.getInstance().putLong("record_recover_time", 0L);
                                if (mJuggleHelperCallback != null) {
                                    mJuggleHelperCallback.onResponseJuggleResult(true, mJuggleEntity);
                                }
                            }
                        }
                    } else {
                        // 保存数据
                        mJuggleEntity = saveToEntity(data, 1, mJuggleEntity);
                        if (mJuggleHelperCallback != null) {
                            mJuggleHelperCallback.onResponseJuggleCount(mJuggleEntity.getTimes());
                        }
                    }
                }
            }
        }
    }

    private SensorDataListener mSensorDataListener = new SensorDataListener() {
        @Override
        public void onReadCommandResult(UUID charaUuid, final byte[] data, final boolean isSuccess) {
            // Only train-data reads are handled, and parsing moves to a new thread, so callbacks
            // from here do not run on the caller's thread.
            if (Const.UUID_CHARA_R_TRAIN_DATA.equals(charaUuid)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        precessData(data, isSuccess);
                    }
                }).start();
            }
        }

        @Override
        public void onNotifyCommandResult(UUID charaUuid, byte[] data, boolean isSuccess) {

        }

        @Override
        public void onWriteCommandResult(UUID charaUuid, byte[] data, boolean isSuccess) {
            if (Const.UUID_CHARA_W_CHANGE_MODEL.equals(charaUuid)) {
                // Only a failed write whose third byte is 0xff is reported, as a failed result;
                // successful writes wait for the device-state notification.
                switch (data[2]) {
                    case (byte) 0xff:
                        if (!isSuccess) {
                            if (mJuggleHelperCallback != null) {
                                mJuggleHelperCallback.onResponseJuggleResult(isSuccess, mJuggleEntity);
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onDataUpdated(final byte[] trainingData) {
            if (trainingData != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the same length and first-byte check as precessData, but always
                        // reports a live count, even after an end request.
                        if (trainingData.length >= 19 && trainingData[0] == 0x01) {
                            mJuggleEntity = saveToEntity(trainingData, 1, mJuggleEntity);
                            if (mJuggleHelperCallback != null) {
                                mJuggleHelperCallback.onResponseJuggleCount(mJuggleEntity.getTimes());
                            }
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onDeviceStateChange(UUID charaUuid, int state, int trainingMode) {
            if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(charaUuid)) {
                // A return to state 0 while training means the device has ended the session, so
                // the finished record is requested.
                if (state == 0) {
                    // Free Mode
                    if (isTraining) {
                        sendGetFinishRecordData();
                    }
                } else if (state == 0x4) {
                    // Train Mode
                    if (trainingMode == 0x01) {
                        // Training counts as started only when the device enters state 0x4 with
                        // training mode 0x01.
                        isTraining = true;
                        if (mJuggleHelperCallback != null) {
                            mJuggleHelperCallback.onStartJuggleResult(true);
                        }
                    }
                }
            }
        }
    };


    /**
     * byte[] 转 short
     */
    protected static int getShort2byte(byte[] data, int beginIndex) {
        // Little-endian, for example bytes 0x2C,0x01 give 0x012C = 300. The short cast makes a
        // high byte of 0x80 or above negative, so 0xFF,0xFF gives -1.
        return (short) ((data[beginIndex] & 0xff) | ((data[beginIndex + 1] << 8) & 0xff00));
    }

    /**
     * byte[] 转 展示 float 类型
     */
    protected static float getFloat2byte(byte[] data, int beginIndex) {
        // Little-endian like getShort2byte but without the short cast, so the range is 0 to
        // 6553.5; for example 0x7B,0x00 gives 123 / 10 = 12.3.
        return ((data[beginIndex] & 0xff) | ((data[beginIndex + 1] << 8) & 0xff00)) / 10.0f;
    }

    protected static float getFloat1byte(byte[] data, int beginIndex) {

        // A single unsigned byte in tenths, from 0 to 25.5; for example 0x2D gives 4.5.
        return (data[beginIndex] & 0xff) / 10.0f;
    }

    /**
     * 保存颠球记录
     */
    public static JuggleEntity saveToEntity(byte[] data, int beginIndex, JuggleEntity juggleEntity) {
        // 保存本地记录
        juggleEntity.setTimes(getShort2byte(data, beginIndex));
        // Fields follow beginIndex in this order: count (2 bytes), calories (2), revolution (2),
        // consecutive count (2), drops (2), frequency (1) and duration (2), then the timestamp at
        // offset 13. With beginIndex 1 the timestamp starts at byte 14. The entity passed in is
        // modified and returned.
        float calories = getFloat2byte(data, beginIndex + 2);
        // Power is 0.45 times the calories, rounded to one decimal; for example, 12.3 gives 5.535,
        // which becomes 55 and then 5.5.
        float result = (float) (calories * 0.45);
        juggleEntity.setPower(Math.round(result * 10) / 10f);
        juggleEntity.setRevolution(getFloat2byte(data, beginIndex + 4));
        juggleEntity.setConsecutiveTimes(getShort2byte(data, beginIndex + 6));
        juggleEntity.setDrops(getShort2byte(data, beginIndex + 8));
        juggleEntity.setFrequency(getFloat1byte(data, beginIndex + 10));
        juggleEntity.setDurationTime(getShort2byte(data, beginIndex + 11));

        // 时间戳
        long startTimeMills = DataUtil.resolveTimeMills(data, beginIndex + 13);
        // The device timestamp replaces the createTime that sendStartJuggle set locally.
        juggleEntity.setCreateTime(startTimeMills);
        return juggleEntity;
    }

    /**
     * 对外的回调类
     */
    public interface JuggleHelperCallback {

        // 开始颠球事件
        void onStartJuggleResult(boolean isSuccess);

        // 停止颠球事件
        void onStopJuggleResult(boolean isSuccess);

        // 颠球实时计数
        void onResponseJuggleCount(int count);

        // 响应颠球结果, 无论成功失败
        void onResponseJuggleResult(boolean isSuccess, JuggleEntity juggleEntity);

    }
}
