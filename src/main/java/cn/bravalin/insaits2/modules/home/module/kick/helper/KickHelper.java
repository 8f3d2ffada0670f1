/*
 * Runs one kick measurement over BLE. sendStartKick writes a start command stamped with the
 * current time and stores recovery markers; sendStopKick writes the stop command. A result arrives
 * either as a data update whose first byte is 4, or as a read of the train-data characteristic
 * requested by sendGetFinishRecordData. A read is parsed on a new thread and accepted only if its
 * embedded time equals mCreateTime. Both paths parse with saveToEntity, set isFinish, call the
 * callback and clear the recovery markers. The constructor registers the listener with the
 * BLEService singleton, and onUnRegisterListener removes it.
 */
package cn.bravalin.insaits2.modules.home.module.kick.helper;

import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.DataUtil;

import java.util.UUID;

public class KickHelper {

    /**
     * Set by the first accepted result and checked by both result paths; nothing in this class
     * clears it, so later results are dropped.
     */
    protected boolean isFinish;
    protected boolean isTraining;
    /**
     * Start time sent to the device; read responses must carry the same value to be accepted, and
     * data updates get it as their create time.
     */
    protected long mCreateTime;

    protected KickHelperCallback mKickHelperCallback;

    public KickHelper() {
        BLEService.getInstance().registerDataListener(mSensorDataListener);
    }

    public void onUnRegisterListener() {
        BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
    }

    public void sendStartKick() {
        if (isTraining) return;

        // 载荷：首字节为算法类型，从第3字节起写入开始时间
        byte[] contentBuffer = new byte[9];
        contentBuffer[0] = 4;

        mCreateTime = System.currentTimeMillis();
        byte[] mills2Bytes = DataUtil.timeMills2Bytes(mCreateTime);
        contentBuffer = DataUtil.copyBytesToBytes(mills2Bytes, contentBuffer, 3);

        byte[] bytes = DataUtil.makeCommand((byte) 4,
                contentBuffer);

        BLEService.getInstance().getBleManager()
                .joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA,
                        Const.UUID_CHARA_W_CHANGE_MODEL, bytes);

        // These preference markers are removed by SpUtils.clearTrainRecoveryTag once either result
        // path accepts a result.
        SpUtils.getInstance().putLong("record_recover_time", mCreateTime);
        SpUtils.getInstance().putInt("record_recover_type", 1);
        SpUtils.getInstance().putInt("record_recover_type_index", 4);
    }

    public void sendStopKick() {

        // The stop payload is the single byte -1, sent under the same command code 4 as the start
        // command.
        byte[] content = new byte[1];
        content[0] = -1;
        byte[] bytes = DataUtil.makeCommand((byte) 4,
                content);

        BLEService.getInstance().getBleManager()
                .joinWriteCharaCommand(Const.UUID_SERVICE_SENSOR_DATA,
                        Const.UUID_CHARA_W_CHANGE_MODEL, bytes);


    }

    public void sendNotifyCommand() {
        // Subscribes to algorithm notifications; onNotifyCommandResult calls this again whenever
        // the subscription fails.
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_ALGORITHM);
    }

    public void sendGetFinishRecordData() {
        BLEService.getInstance().getBleManager()
                .joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA,
                        Const.UUID_CHARA_R_TRAIN_DATA);
    }

    public void setKickHelperCallback(KickHelperCallback kickHelperCallback) {
        mKickHelperCallback = kickHelperCallback;
    }

    private SensorDataListener mSensorDataListener = new SensorDataListener() {
        @Override
        public void onWriteCommandResult(UUID uuid, byte[] data, boolean isSuccess) {

        }

        @Override
        public void onReadCommandResult(final UUID uuid, final byte[] data, final boolean isSuccess) {
            if (Const.UUID_CHARA_R_TRAIN_DATA.equals(uuid)) {// 获取到某一个算法的最终数据
                // Parsing runs on a new thread, so precessData, and the callback it may call,
                // execute on that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        precessData(data, isSuccess);
                    }
                }).start();
            }
        }

        @Override
        public void onNotifyCommandResult(UUID uuid, byte[] data, boolean isSuccess) {
            if (Const.UUID_CHARA_R_N_ALGORITHM.equals(uuid)) { // 当通知失败时，重新发送通知
                if (!isSuccess) {
                    sendNotifyCommand();
                }

            }
        }

        @Override
        public void onDeviceStateChange(final UUID uuid, int state, int reason) {
            if (Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(uuid)) { // 当设备状态变更时
                if (state == 0x00) {

                }

            }
        }

        @Override
        public void onDataUpdated(byte[] data) {
            if (data == null) {
                return;
            }

            if (data[0] == 4) {
                if (!isFinish) {
                    isFinish = true;
                    KickEntity kickEntity = new KickEntity();
                    // Ids are random UUIDs with the dashes removed, 32 hex characters.
                    String id = UUID.randomUUID().toString().replace("-", "");
                    kickEntity.setId(id);

                    kickEntity = saveToEntity(data, 1, kickEntity);
                    // Replaces the time parsed from the packet with the local start time of this
                    // session.
                    kickEntity.setCreateTime(mCreateTime);

                    if (mKickHelperCallback != null) {
                        mKickHelperCallback.onResponseResult(kickEntity);
                    }

                    SpUtils.clearTrainRecoveryTag();
                }

            }
        }

    };

    public interface KickHelperCallback {
        void onResponseResult(KickEntity kickEntity);
    }

    /**
     * Reads bytes index and index+1 as a little-endian 16-bit value, sign-extended by the short
     * cast; for example 0x03, 0xFF gives 0xFF03, which is -253.
     */
    protected static int getInt2byte(byte[] bytes, int index) {
        //两个byte转short, byte是八位二进制, -128~127; short是16位二进制, -32768~32767
        return (short) ((bytes[index] & 0xff) | ((bytes[index + 1] << 8) & 0xff00));
    }

    /**
     * Same signed little-endian read; used for the horizontal angle, which can be negative.
     */
    protected static int getShort2byte(byte[] bytes, int index) {
        //两个byte转short, byte是八位二进制, -128~127; short是16位二进制, -32768~32767
        return (short) ((bytes[index] & 0xff) | ((bytes[index + 1] << 8) & 0xff00));
    }

    /**
     * Reads the two bytes as an unsigned little-endian value (0 to 65535) and divides by 10 as a
     * float; for example 0x4F, 0x01 gives 335 and then 33.5.
     */
    protected static float getFloat2byte(byte[] bytes, int index) {
        return (float) ((bytes[index] & 0xff) | ((bytes[index + 1] << 8) & 0xff00)) / 10;
    }

    // 从index起依次解析：速度、力、转速、垂直角度、水平角度（各2B），index+11起为时间
    public static KickEntity saveToEntity(byte[] data, int index, KickEntity kickEntity) {
        kickEntity.setSpeed(getFloat2byte(data, index));

        // The force reading is scaled by 0.45 and rounded to one decimal. For example, 33.5
        // becomes 15.075, then 151, then 15.1.
        float power = (float) (getFloat2byte(data, index + 2) * .45);
        int roundedPower = Math.round(10 * power);
        kickEntity.setPower(roundedPower / 10f);

        kickEntity.setRevolution(getFloat2byte(data, index + 4));

        kickEntity.setVerticalAngle(getFloat2byte(data, index + 6));

        // Integer division truncates toward zero, so a raw -253 gives -25 and a raw -9 gives 0.
        kickEntity.setHorizontalAngle(getShort2byte(data, index + 8) / 10);

        // With index 1 this reads the time from byte 12, the same place precessData checks against
        // mCreateTime.
        long verifyTimeMills = DataUtil.resolveTimeMills(data, index + 11);
        kickEntity.setCreateTime(verifyTimeMills);

        return kickEntity;
    }

    /**
     * Needs a successful read of at least 13 bytes with first byte 4, a time at byte 12 equal to
     * this session's start, and no result accepted yet.
     */
    protected void precessData(byte[] data, boolean isSuccess) {
        // null检查
        if (isSuccess && data != null && data.length >= 13 && data[0] == 4) {
            long verifyTimeMills = DataUtil.resolveTimeMills(data, 12);
            if (verifyTimeMills == mCreateTime && !isFinish) {
                isFinish = true;

                KickEntity kickEntity = new KickEntity();
                String id = UUID.randomUUID().toString();
                id = id.replace("-", "");
                kickEntity.setId(id);

                // Unlike onDataUpdated, this keeps the time parsed from the packet, which equals
                // mCreateTime after the check above.
                kickEntity = saveToEntity(data, 1, kickEntity);

                if (mKickHelperCallback != null) {
                    mKickHelperCallback.onResponseResult(kickEntity);
                }

                SpUtils.clearTrainRecoveryTag();
            }
        }

    }

}
