/*
 * Recovers a training record left on the connected sensor and offers to save it. The constructor
 * registers a listener with the BLEService singleton, and sendGetSensorState reads the device
 * state. Any state other than 4 triggers sendGetFinishRecordData, whose read result for the
 * training data characteristic processReadData parses on a worker thread. When the parsed record's
 * creation time equals the stored record_recover_time, showConfirmResult asks the user on the UI
 * thread; on accept, saveRecordResult stores the record and opens the result screen. Each
 * construction should be paired with unRegisterListener.
 */
package cn.bravalin.insaits2.modules.ble.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.history.ResultActivity;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.helper.JuggleHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.helper.JuggleResultHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.kick.helper.KickHelper;
import cn.bravalin.insaits2.modules.home.module.kick.helper.KickResultHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.helper.PullbackHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.helper.PullbackResultHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.helper.TiptapHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.helper.TiptapResultHelper;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.SensorDataListener;
import cn.bravalin.wicore.ble.util.Const;
import cn.bravalin.wicore.ble.util.LogUtil;

import java.util.UUID;

public class RecordRecoveredHelper {

    protected Activity mActivity;
    /**
     * Holds the open prompt. While it is non-null, showConfirmResult shows no second dialog, and
     * both buttons reset it.
     */
    protected AlertDialog mAlertDialog;

    private SensorDataListener mSensorDataListener = new SensorDataListener() {
        @Override
        public void onReadCommandResult(final UUID uuid, final byte[] data, final boolean bSuc) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processReadData(uuid,data,bSuc);
                }
            }).start();
        }

        @Override
        public void onWriteCommandResult(UUID uuid, byte[] data, boolean bSuc) {
        }

        @Override
        public void onNotifyCommandResult(UUID uuid, byte[] data, boolean bSuc) {
        }

        @Override
        public void onDeviceStateChange(UUID uuid, int state, int sportModel) {
            // Only the device state characteristic is handled. State 4, training per the inline
            // comment, just logs sport mode 1 to 4; any other state requests the finished record.
            if(Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE.equals(uuid)){
                if(state == 4){/**训练中**/
                    if(sportModel==1){
                        LogUtil.d("RecordRecoveredHelper","颠球训练中");

                    }else if(sportModel==2){
                        LogUtil.d("RecordRecoveredHelper","拉球训练中");

                    }else if(sportModel==3){
                        LogUtil.d("RecordRecoveredHelper","拨球训练中");

                    }else if(sportModel==4){
                        LogUtil.d("RecordRecoveredHelper","射门训练中");

                    }
                }else{
                    sendGetFinishRecordData();
                }

                LogUtil.d("RecordRecoveredHelper","球状态："+state);
            }
        }

        @Override
        public void onDataUpdated(byte[] bytes) {
        }
    };

    /**
     * Registers at construction, so each instance stays attached to the singleton until
     * unRegisterListener is called.
     */
    public RecordRecoveredHelper(Activity activity) {
        mActivity = activity;

        BLEService.getInstance().registerDataListener(mSensorDataListener);
    }

    public void unRegisterListener(){
        BLEService.getInstance().unRegisterDataListener(mSensorDataListener);
    }

    public void sendGetSensorState() {
        // The read is queued only while connected; otherwise nothing is sent.
        if (BLEService.getInstance().getBleManager().isConnected()) {
            BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_N_DEVICE_STATE_CHANGE);
        }
    }

    public void sendGetFinishRecordData(){
        // A stored recovery time of 0, which is the default when the key is missing, means there
        // is nothing to recover, so no read is queued. processReadData handles the read result for
        // this characteristic.
        long recoveryTime = SpUtils.getInstance().getLong("record_recover_time",0);
        if(recoveryTime != 0 && BLEService.getInstance().getBleManager().isConnected()){
            BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA, Const.UUID_CHARA_R_TRAIN_DATA);
        }
    }

    public void showConfirmResult(final TrainEntity trainEntity){
        // Returns without a dialog when there is no entity or no activity. Building and showing
        // the dialog are posted to the UI thread because this is called from worker threads.
        if(trainEntity == null || mActivity == null){
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mAlertDialog == null){
                    mAlertDialog = new AlertDialog.Builder(mActivity).setMessage(R.string.tip_recovered_record)
                            .setCancelable(false).setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accept shows a progress dialog and saves off the UI thread,
                                    // and saveRecordResult dismisses the progress dialog when it
                                    // finishes. The recovery tag is cleared right away, without
                                    // waiting for the save.
                                    TipHelper.showProgressDialog(mActivity, R.string.LOADING, false);

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            saveRecordResult(trainEntity);
                                        }
                                    }).start();

                                    mAlertDialog = null;
                                    SpUtils.clearTrainRecoveryTag();
                                }
                            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SpUtils.clearTrainRecoveryTag();
                                    mAlertDialog = null;
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * Saves through the helper that matches the entity's class and builds a HistoryEntity whose
     * third argument marks the type: 0 juggle, 1 kick, 2 tiptap, 3 pullback. An entity of any
     * other class is not saved, and the progress dialog is dismissed without navigating.
     */
    protected void saveRecordResult(TrainEntity trainEntity){
        HistoryEntity historyEntity = null;

        if(trainEntity instanceof JuggleEntity){
            JuggleResultHelper.saveJuggleResult((JuggleEntity) trainEntity);
            historyEntity = new HistoryEntity("","", 0);

        }else if(trainEntity instanceof KickEntity){
            KickResultHelper.saveKcikResult((KickEntity) trainEntity);
            historyEntity = new HistoryEntity("Kick","km/h", 1);

        }else if(trainEntity instanceof PullbackEntity){
            PullbackResultHelper.saveTrainResult((PullbackEntity)trainEntity);
            historyEntity = new HistoryEntity("","", 3);

        }else if(trainEntity instanceof TiptapEntity){
            TiptapResultHelper.saveTrainResult((TiptapEntity)trainEntity);
            historyEntity = new HistoryEntity("","", 2);
        }

        TipHelper.dismissProgressDialog();
        if(historyEntity != null){
            // The history entry carries the record's creation time and generated id into
            // ResultActivity.redirectTo.
            historyEntity.createTime = trainEntity.getCreateTime();
            historyEntity.uuid = trainEntity.id;

            ResultActivity.redirectTo(mActivity, historyEntity);
        }
    }

    protected void processReadData(UUID uuid,byte[] data, boolean bSuc) {
        // Ignores failed reads and other characteristics. The mode index stored under
        // record_recover_type_index, default 0, picks the sub-type for juggle, pullback and
        // tiptap; kick takes no mode.
        if(Const.UUID_CHARA_R_TRAIN_DATA.equals(uuid) && bSuc){
            long recoveryTime = SpUtils.getInstance().getLong("record_recover_time",0);
            int trainMode = SpUtils.getInstance().getInt("record_recover_type_index",0);

            if(recoveryTime != 0){/**上次退出训练的时间不为0**/
                /**data[0] 为训练类型：1颠球 2拉球 3拨球 4射门**/
                if(data[0] == 1){
                    // Byte 0 selects the type (1 juggle, 2 pullback, 3 tiptap, 4 kick), and each
                    // helper parses from offset 1. Before parsing, each branch gives the entity a
                    // random UUID with its dashes removed, which leaves 32 hex characters.
                    JuggleEntity juggleEntity = new JuggleEntity(JuggleEntity.JuggleType.getByIndex(trainMode));
                    String uuidString = UUID.randomUUID().toString();
                    juggleEntity.id = uuidString.replace("-","");

                    juggleEntity = JuggleHelper.saveToEntity(data,1,juggleEntity);
                    // The record is offered only when its parsed creation time equals the stored
                    // recovery time exactly. For example, a stored 1000 and a parsed 1000 show the
                    // dialog, while a parsed 999 shows nothing. The other branches apply the same
                    // check.
                    if(juggleEntity.createTime == recoveryTime){
                        showConfirmResult(juggleEntity);
                    }

                }else if(data[0] == 2){
                    PullbackEntity pullbackEntity = new PullbackEntity(PullbackEntity.PullbackType.getByIndex(trainMode));
                    String uuidString = UUID.randomUUID().toString();
                    pullbackEntity.id = uuidString.replace("-","");

                    pullbackEntity = PullbackHelper.saveToEntity(data,1,pullbackEntity);
                    if(pullbackEntity.getCreateTime() == recoveryTime){
                        showConfirmResult(pullbackEntity);
                    }

                }else if(data[0] == 3){
                    TiptapEntity tiptapEntity = new TiptapEntity(TiptapEntity.TiptapType.getByIndex(trainMode));
                    String uuidString = UUID.randomUUID().toString();
                    tiptapEntity.id = uuidString.replace("-","");

                    tiptapEntity = TiptapHelper.saveToEntity(data,1,tiptapEntity);
                    if(tiptapEntity.getCreateTime() == recoveryTime){
                        showConfirmResult(tiptapEntity);
                    }

                }else if(data[0] == 4){
                    KickEntity kickEntity = new KickEntity();
                    String uuidString = UUID.randomUUID().toString();
                    kickEntity.setId(uuidString.replace("-",""));

                    kickEntity = KickHelper.saveToEntity(data,1,kickEntity);
                    if(kickEntity.getCreateTime() == recoveryTime){
                        showConfirmResult(kickEntity);
                    }
                }
            }
        }
    }
}
