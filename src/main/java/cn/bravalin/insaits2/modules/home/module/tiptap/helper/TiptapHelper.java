/*
 * Runs one tip-tap session over the BLE sensor. The constructor creates the session's entity with
 * a random id and registers a data listener, which onUnRegisterListener removes again. Callers set
 * the callback, enable notifications with sendNotifyCommand, then call sendStartTrain; a state
 * report of tip-tap training marks the session as running, and a later idle report triggers a read
 * of the final record. Live counts arrive both as notifications and as plain reads, while the
 * final record is accepted only once under mEndLock. sendStopTrain asks the device to stop and
 * reports failure if no final record was taken within three seconds.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap.helper;

import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.util.UUID;

public class TiptapHelper {
    /**
     * isTraining is set once the device reports tip-tap training (state 4, type 3); isTrainEnd
     * marks that the final record was handled, and both are read from several threads.
     */
    protected boolean isTraining;
    protected boolean isTrainEnd;
    protected TiptapEntity mTiptapEntity;
    protected long mStartTimeMillis;
    protected TiptapHelperCallback mTiptapHelperCallback;
    /**
     * Zero-length array used only as the monitor that serialises final-record handling in
     * precessData.
     */
    protected byte[] mEndLock = new byte[0];

    public void onUnRegisterListener() {
        /* 注销监听 */
        BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
    }

    public TiptapHelper(int trainType) {
        mTiptapEntity = new TiptapEntity(TiptapEntity.TiptapType.getByIndex(trainType));
        // A random UUID with its dashes removed gives a 32-character hex id.
        mTiptapEntity.id = UUID.randomUUID().toString().replace("-", "");

        /* 注册监听 */
        BLEService.getInstance().registerDataListener(mSensorDataListener);
    }

    public void sendStartTrain(boolean isReset) {
        // Repeats while a session is running are ignored unless isReset forces a restart. Clearing
        // isTrainEnd re-enables the stop and final-record paths, and clearing isRequestEndData
        // makes the new session's reads live counts until its final record is requested.
        if (isReset || !isTraining) {
            isTrainEnd = false;
            isRequestEndData = false;
            //  0x04：开始一项训练
            byte[] data = new byte[9];
            // Payload: byte 0 is tip-tap type 3 (the value checked in state changes and records),
            // bytes 1–2 hold the train time from shortToByte, and the start timestamp is copied
            // from offset 3 into the rest of the 9-byte buffer.
            data[0] = 3;
            data = DataUtil.copyBytesToBytes(DataUtil.shortToByte((short) mTiptapEntity.getTrainTime()), data, 1);
            mStartTimeMillis = System.currentTimeMillis();
            // The entity takes the same start instant sent to the device; saveToEntity later
            // overwrites it with the start time the device reports.
            mTiptapEntity.setCreateTime(mStartTimeMillis);
            byte[] timeMills = DataUtil.timeMills2Bytes(mStartTimeMillis);
            data = DataUtil.copyBytesToBytes(timeMills, data, 3);

            byte[] bs = DataUtil.makeCommand((byte) 4, data);

            BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, bs);
            /* 修改恢复记录的时间 */
            SpUtils.getInstance().putLong("record_recover_time", mStartTimeMillis);
            // Type and type index are stored next to the time; precessData resets that time to 0
            // once the final record is delivered.
            SpUtils.getInstance().putInt("record_recover_type", Constant.TRAIN_TYPE_TIP_TAP);
            SpUtils.getInstance().putInt("record_recover_type_index", mTiptapEntity.getTiptapType().getType());
        }
    }

    /**
     * @param isOnClickEnd 是不是点击停止引起的停止，如果false是点的 结束，或完成条件自动停止
     */
    public void sendStopTrain(boolean isOnClickEnd) {
        // Skipped once the final record was handled, since the session is already over.
        if (!isTrainEnd) {
            byte[] data = new byte[1];
            // 0xFF as the mode byte means stop; as a signed byte it is the -1 that
            // onWriteCommandResult checks for a failed stop write.
            data[0] = (byte) 0xFF;

            byte[] bs = DataUtil.makeCommand((byte) 4, data);
            BLEService.getInstance().getBleManager().joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_W_CHANGE_MODEL, bs);

            // Timeout: if precessData has not taken a final record three seconds after the stop
            // command, a click stop gets onStopResult(false) and other stops get
            // onResponseResult(false) with the partly filled entity; the final record itself is
            // fetched when the device reports idle.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isTrainEnd) {
                        if (mTiptapHelperCallback != null) {
                            if (isOnClickEnd) {
                                mTiptapHelperCallback.onStopResult(false);
                            } else {
                                mTiptapHelperCallback.onResponseResult(false, mTiptapEntity);
                            }
                        }
                    }
                }
            }).start();
        }


    }

    /**
     * True from sendGetFinishRecordData until the next sendStartTrain; it decides whether a
     * train-data read is the final record or a live count.
     */
    private boolean isRequestEndData;

    private SensorDataListener mSensorDataListener = new SensorDataListener() {
        @Override
        public void onWriteCommandResult(UUID charaUUid, byte[] data, boolean isSuccess) {
            if (Const.UUID_CHARA_W_CHANGE_MODEL.equals(charaUUid)) {//写 改变模式通道
                byte mode = data[2];
                switch (mode) {
                    case -1://结束指令
                        // Only a failed stop write is reported, with a null entity; successful
                        // writes and other mode bytes are ignored.
                        if (!isSuccess) {
                            if (mTiptapHelperCallback != null) {
                                mTiptapHelperCallback.onResponseResult(isSuccess, null);
                            }
                        }
                        break;
                }
            }
        }

        @Override
        public void onReadCommandResult(UUID charaUUid, byte[] data, boolean isSuccess) {
            if (Const.UUID_CHARA_R_TRAIN_DATA.equals(charaUUid)) {//读 训练数据
                // Each read is parsed on its own new thread, so callbacks from precessData arrive
                // on worker threads.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        precessData(data, isSuccess);
                    }
                }).start();

            }
        }

        @Override
        public void onNotifyCommandResult(UUID charaUUid, byte[] data, boolean isSuccess) {

        }

        @Override
        public void onDeviceStateChange(UUID charaUUid, int value, int trainingType) {
            LogUtil.d("TiptapHelper", "state=" + value + " type=" + trainingType);
            if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(charaUUid)) {
                // Idle while a session was running means the device finished, so the final record
                // is requested.
                if (value == 0) {//无训练、无充电
                    if (isTraining) {
                        sendGetFinishRecordData();
                    }
                } else if (value == 4) {//训练中
                    // Only tip-tap training (type 3) marks this helper's session as started; the
                    // remaining time passed on is the configured train time.
                    if (trainingType == 3) {
                        isTraining = true;
                        if (mTiptapHelperCallback != null) {
                            mTiptapHelperCallback.onStartResult(true, mTiptapEntity.getTrainTime());
                        }
                    }
                }
            }
        }

        @Override
        public void onDataUpdated(final byte[] data) {//通知(实时训练数据)
            if (data != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same layout as a read record from byte 1 on; notifications only update
                        // the live count and never finish the session.
                        if (data.length >= 13 && data[0] == 3) {//两点弹击
                            mTiptapEntity = saveToEntity(data, 1, mTiptapEntity);
                            if (mTiptapHelperCallback != null) {
                                mTiptapHelperCallback.onResponseCount(mTiptapEntity.getTimes());
                            }
                        }
                    }
                }).start();
            }
        }
    };

    public void sendNotifyCommand() {
        // Subscribes to the algorithm and device-state characteristics; the idle state change is
        // what leads to the final-record read.
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_ALGORITHM);
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
    }

    public void sendGetFinishRecordData() {
        // Set before the read is queued, so its reply, handled on another thread, is treated as
        // the final record.
        isRequestEndData = true;
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_TRAIN_DATA);
    }

    public void sendGetRecordData() {
        // Leaves isRequestEndData unchanged, so the reply counts as a live update unless a final
        // read was already requested.
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_TRAIN_DATA);
    }

    public void sendGetSensorState() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);

    }

    public void setTiptapHelperCallback(TiptapHelperCallback tiptapHelperCallback) {
        mTiptapHelperCallback = tiptapHelperCallback;
    }

    /**
     * 高位在后，低位在前的
     */
    protected static int getInt2byte(byte[] data, int index) {//两个字节的整型
        // Little-endian 16-bit value read as signed: bytes 0x2C,0x01 give 0x012C = 300, while
        // 0xFF,0xFF give -1 through the short cast.
        return (short) (data[index++] & 0xff | 0xff00 & (data[index] << 8));
    }

    protected static float getFloat1byte(byte[] data, int index) {//一个字节的浮点数
        // Unsigned byte in tenths: 25 gives 2.5, and the largest value 255 gives 25.5.
        return (float) (data[index] & 0xff) / 10;
    }

    /**
     * Fills the entity in place and returns it: times at index, frequency at index+2, duration at
     * index+3 and start time from index+5; with index 1 that is bytes 1–2, 3, 4–5 and 6 onward,
     * and callers require at least 13 bytes.
     */
    public static TiptapEntity saveToEntity(byte[] data, int index, TiptapEntity tiptapEntity) {
        tiptapEntity.setTimes(getInt2byte(data, index));
        tiptapEntity.setFrequency(getFloat1byte(data, index + 2));
        tiptapEntity.setDurationTime(getInt2byte(data, index + 3));
        //前5个字节已解析完，之后是开始时间
        long startTimeMills = DataUtil.resolveTimeMills(data, index + 5);
        tiptapEntity.setCreateTime(startTimeMills);
        return tiptapEntity;
    }

    protected void precessData(byte[] data, boolean isSuccess) {
        if (isSuccess) {
            // Failed reads and records too short for saveToEntity are dropped without any
            // callback.
            if (data == null || data.length < 13) {
                return;
            }

            if (data[0] == 3) {//两点弹击
                if (isRequestEndData) {
                    // The lock with isTrainEnd lets only the first final record through when
                    // several read threads arrive together, and setting it also silences the
                    // sendStopTrain timeout.
                    synchronized (mEndLock) {
                        if (isTrainEnd) {
                            return;
                        }
                        isTrainEnd = true;
                        mTiptapEntity = saveToEntity(data, 1, mTiptapEntity);

                        if (mTiptapHelperCallback != null) {
                            mTiptapHelperCallback.onResponseResult(true, mTiptapEntity);
                        }
                        // Resets the recovery time written by sendStartTrain to 0 once the result
                        // has been delivered.
                        SpUtils.getInstance().putLong("record_recover_time", 0);
                    }
                } else {
                    mTiptapEntity = saveToEntity(data, 1, mTiptapEntity);
                    if (mTiptapHelperCallback != null) {
                        mTiptapHelperCallback.onResponseCount(mTiptapEntity.getTimes());
                    }
                }

                LogUtil.d("TiptapHelper", "mTiptapEntity.getTimes()=" + mTiptapEntity.getTimes());
            }
        }
    }


    /**
     * onResponseCount, onStopResult and most onResponseResult calls come from worker threads
     * started in this class, so UI work in a receiver needs posting to the main thread.
     */
    public interface TiptapHelperCallback {
        void onStartResult(boolean isSuccess, int remainTime);

        void onResponseResult(boolean isSuccess, TiptapEntity tiptapEntity);

        void onStopResult(boolean isSuccess);

        void onResponseCount(int times);
    }
}
