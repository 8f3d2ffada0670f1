/*
 * Runs one pull-back training session over BLE. It builds the start and stop commands for the
 * sensor's mode characteristic, requests training-data reads, and decodes the byte records that
 * come back into a PullbackEntity, which it reports through PullbackHelperCallback. The
 * constructor registers an inner SensorDataListener with the BLEService singleton, so
 * onUnRegisterListener must be called to remove it. When the device reports that training has
 * begun, isTraining is set; a later standby state then requests the final record. Reads and
 * notifications are decoded on new threads, and mEndLock with isTrainEnd lets the final result be
 * reported once until sendStartTrain clears isTrainEnd.
 */
package cn.bravalin.insaits2.modules.home.module.pullback.helper;

import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;

import java.util.UUID;

public class PullbackHelper {

    /**
     * Start time in milliseconds: written into the start command, stored on the entity and saved
     * for recovery.
     */
    protected long mStartTimeMillis;
    protected PullbackEntity mPullbackEntity;
    protected PullbackHelperCallback mPullbackHelperCallback;
    /**
     * A zero-length array used only as the monitor for the final-result block in precessData.
     */
    protected byte[] mEndLock = new byte[0];
    /**
     * Set once the final record has been decoded; it makes sendStopTrain return early and keeps
     * the stop-timeout thread silent.
     */
    protected boolean isTrainEnd;
    /**
     * Set when the device reports that training has begun. sendStartTrain skips its work while
     * this is set unless reset is true, and standby after it triggers the final read.
     */
    protected boolean isTraining;
    /**
     * Once set by sendGetFinishRecordData, every later train-data read response is handled as the
     * final record rather than as a progress count.
     */
    private boolean isRequestEndData;

    /**
     * type is an index into PullbackType. The id is a random UUID with its dashes removed, giving
     * 32 hex characters. Registering the listener here means every instance must later be
     * unregistered.
     */
    public PullbackHelper(int type) {
        mPullbackEntity = new PullbackEntity(PullbackEntity.PullbackType.getByIndex(type));
        mPullbackEntity.id = UUID.randomUUID().toString().replace("-", "");
        BLEService.getInstance().registerDataListener(mSensorDataListener);
    }

    public void onUnRegisterListener() {
        BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
    }

    /**
     * The start command is wrapped by makeCommand with code 4 and queued on the mode-change
     * characteristic. The start time and training type are also saved under record_recover keys so
     * that an interrupted session can be recovered later.
     */
    public void sendStartTrain(boolean reset) {
        if (!reset && isTraining) return;
        isTrainEnd = false;
        byte[] bytes = new byte[9];
        bytes[0] = 0x02;
        //0x02训练参数类型，1-2 训练时长，3 起为开始时间
        byte[] intervalTime = DataUtil.shortToByte((short) mPullbackEntity.getTrainTime());
        bytes = DataUtil.copyBytesToBytes(intervalTime, bytes, 1);
        // One timestamp goes both into the command and onto the entity, so the device record and
        // the local entity share the same start time.
        mStartTimeMillis = System.currentTimeMillis();
        mPullbackEntity.setCreateTime(mStartTimeMillis);
        byte[] timeMills2Bytes = DataUtil.timeMills2Bytes(mStartTimeMillis);
        bytes = DataUtil.copyBytesToBytes(timeMills2Bytes, bytes, 3);

        byte[] bleCmd = DataUtil.makeCommand((byte) 4, bytes);
        BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, bleCmd);
        SpUtils.getInstance().putLong("record_recover_time", mStartTimeMillis);
        SpUtils.getInstance().putInt("record_recover_type", Constant.TRAIN_TYPE_PULL_BACK);
        SpUtils.getInstance().putInt("record_recover_type_index", mPullbackEntity.getPullbackType().getType());
    }

    /**
     * Sends a one-byte payload of -1 under command code 4. A background thread then waits 3 s, and
     * if no final record has arrived it reports failure: through onStopResult when the user tapped
     * end, otherwise as a failed onResponseResult with no entity.
     */
    public void sendStopTrain(final boolean isOnClickEnd) {
        if (isTrainEnd)
            return;
        byte[] bytes = {-1};//停止采集
        byte[] bleCmd = DataUtil.makeCommand((byte) 4, bytes);
        BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, bleCmd);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isTrainEnd && mPullbackHelperCallback != null) {
                    if (isOnClickEnd) {
                        mPullbackHelperCallback.onStopResult(false);
                    } else {
                        mPullbackHelperCallback.onResponseResult(false, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Enables notifications for the algorithm and device-state characteristics. Callers invoke
     * this before each action, so notifications are enabled again after a reconnect.
     */
    public void sendNotifyCommand() {
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_ALGORITHM);
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
    }

    /**
     * The flag must be set before the read is queued, so the response is taken as the final
     * record.
     */
    public void sendGetFinishRecordData() {
        isRequestEndData = true;
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_TRAIN_DATA);
    }

    /**
     * A plain read: its response goes through precessData as a progress count, unless end data was
     * requested earlier.
     */
    public void sendGetRecordData() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_TRAIN_DATA);
    }

    public void sendGetSensorState() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
    }

    public void setPullbackHelperCallback(PullbackHelperCallback pullbackHelperCallback) {
        mPullbackHelperCallback = pullbackHelperCallback;
    }

    public interface PullbackHelperCallback {
        void onStartResult(boolean isSuccess, int time);

        void onStopResult(boolean isSuccess);

        void onResponseCount(int count);

        void onResponseResult(boolean isSuccess, PullbackEntity pullbackEntity);
    }

    /**
     * Decodes two bytes little-endian: data[start]=0x2C with data[start+1]=0x01 gives 0x012C =
     * 300.
     */
    protected static int getInt2byte(byte[] data, int start) {
        short times = (short) (data[start] & 0xFF | 0xFF00 & data[start + 1] << 8);//小端 2 bytes
        return times;
    }

    /**
     * Decodes one unsigned byte in tenths, so 0x19 (25) gives 2.5.
     */
    protected static float getFloat1byte(byte[] data, int start) {
        return (float) (data[start] & 0xFF) / 10;//平均频率 1 bytes
    }

    /**
     * Record layout from startIndex: a 2-byte count, a 1-byte frequency, a 2-byte duration, then
     * the start time decoded by resolveTimeMills at startIndex+5. The passed entity is changed in
     * place and then returned. Callers pass 1 because byte 0 is the 0x02 tag.
     */
    public static PullbackEntity saveToEntity(byte[] data, int startIndex, PullbackEntity pullbackEntity) {
        pullbackEntity.setTimes(getInt2byte(data, startIndex));
        pullbackEntity.setFrequency(getFloat1byte(data, startIndex + 2));
        int durationTime = getInt2byte(data, startIndex + 3);//训练总时间
        pullbackEntity.setDurationTime(durationTime);
        long startTimeMills = DataUtil.resolveTimeMills(data, startIndex + 5);
        pullbackEntity.setCreateTime(startTimeMills);
        return pullbackEntity;
    }

    /**
     * Ignores any response that failed, is null, is shorter than 13 bytes, or is not tagged 0x02.
     * The lock with the isTrainEnd check means that, of several read threads carrying final data,
     * only the first stores it, clears the recovery tag and reports the result.
     */
    protected void precessData(byte[] data, boolean isSuccess) {
        if (isSuccess && data != null) {
            if (data.length >= 13 && data[0] == 0x02) {
                if (isRequestEndData) {
                    synchronized (mEndLock) {
                        if (!isTrainEnd) {
                            isTrainEnd = true;
                            mPullbackEntity = saveToEntity(data, 1, mPullbackEntity);
                            SpUtils.clearTrainRecoveryTag();
                            if (mPullbackHelperCallback != null) {
                                mPullbackHelperCallback.onResponseResult(true, mPullbackEntity);
                            }
                        }
                    }
                } else {
                    mPullbackEntity = saveToEntity(data, 1, mPullbackEntity);
                    if (mPullbackHelperCallback != null) {
                        mPullbackHelperCallback.onResponseCount(mPullbackEntity.getTimes());
                    }
                }
            }
        }
    }

    private SensorDataListener mSensorDataListener = new SensorDataListener() {

        @Override
        public void onWriteCommandResult(UUID uuid, byte[] bytes, boolean isSuccess) {
            if (Const.UUID_CHARA_W_CHANGE_MODEL.equals(uuid)) {
                // The byte at index 2 of the written command selects the case. Only a failed write
                // in the -1 (stop) case is reported, as a failed final result with no entity.
                byte flag = bytes[2];
                switch (flag) {
                    case -1://结束训练
                        if (!isSuccess && mPullbackHelperCallback != null) {
                            mPullbackHelperCallback.onResponseResult(isSuccess, null);
                        }
                        break;
                }
            }
        }

        @Override
        public void onReadCommandResult(UUID uuid, final byte[] data, final boolean isSuccess) {
            // Decoding runs on a new thread, so callbacks reach PullbackHelperCallback off the BLE
            // callback thread.
            if (Const.UUID_CHARA_R_TRAIN_DATA.equals(uuid)) {//训练数据
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        precessData(data, isSuccess);
                    }
                }).start();
            }
        }

        @Override
        public void onNotifyCommandResult(UUID uuid, byte[] bytes, boolean isSuccess) {

        }

        @Override
        public void onDeviceStateChange(UUID uuid, int state, int model) {
            if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(uuid)) {
                // Training begins when state is 4 and model is 2; the view is then told the
                // configured training time.
                if (state == 4) {//训练模式
                    if (model == 2) {//训练开始
                        isTraining = true;
                        if (mPullbackHelperCallback != null) {
                            mPullbackHelperCallback.onStartResult(true, mPullbackEntity.getTrainTime());
                        }
                    }
                } else if (state == 0) {//待机
                    // A return to standby after training means the device finished by itself, so
                    // the final record is requested.
                    if (isTraining) {//曾经训练
                        sendGetFinishRecordData();
                    }
                }
            }
        }

        @Override
        public void onDataUpdated(final byte[] data) {
            if (data != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Notified data is checked as precessData checks it.
                        if (data.length >= 13 && data[0] == 0x02) {
                            mPullbackEntity = saveToEntity(data, 1, mPullbackEntity);
                            if (mPullbackHelperCallback != null) {
                                mPullbackHelperCallback.onResponseCount(mPullbackEntity.getTimes());
                            }
                        }
                    }
                }).start();
            }
        }
    };
}
