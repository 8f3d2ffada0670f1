/*
 * Connects one juggle training screen to the juggle helper and to the shared BLE service. Helper
 * results and Bluetooth state or connection events are passed on to the view, and view actions
 * become helper command sequences, each starting with sendNotifyCommand. The view reference is the
 * shared state: every callback checks it for null because onUnRegisterListener clears it. The
 * constructor registers the BLE listeners and turns auto-connect off. A start response turns
 * auto-connect back on, and onUnRegisterListener detaches everything and turns it off again.
 */
package cn.bravalin.insaits2.modules.home.module.juggle.presenter;

import android.content.Context;
import android.os.Handler;

import cn.bravalin.insaits2.modules.home.module.juggle.IJuggleTrainView;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.helper.JuggleHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ConnectionListener;
import cn.bravalin.wicore.ble.util.LogUtil;

public class JugglePresenter {

    protected Context mContext;
    protected IJuggleTrainView mIJuggleTrainView;
    protected JuggleHelper mJuggleHelper;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the presenter, so posted
     * commands run on that thread; building the presenter on a thread without a Looper throws.
     */
    protected Handler mHandler = new Handler();


    /**
     * Receives results from the helper; each method only forwards to the view while one is
     * attached.
     */
    protected JuggleHelper.JuggleHelperCallback mJuggleHelperCallback = new JuggleHelper.JuggleHelperCallback() {
        @Override
        public void onStartJuggleResult(boolean isSuccess) {
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onResponseStart(isSuccess);
                // Runs on both a successful and a failed start response, but only while the view
                // is attached; it undoes the auto-connect switch-off made in registerBleListener.
                BLEService.getInstance().getBleManager().setIsAutoConnect(true);
            }
        }

        @Override
        public void onStopJuggleResult(boolean isSuccess) {
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onResponseStopTrain(isSuccess);
            }
        }

        @Override
        public void onResponseJuggleCount(int juggleCount) {
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.setJuggleCount(juggleCount);
            }
        }

        @Override
        public void onResponseJuggleResult(boolean isSuccess, JuggleEntity juggleResultEntity) {
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onShowTrainFinish(isSuccess, juggleResultEntity);
            }
        }
    };

    /**
     * The callback is installed before the listeners are registered, so helper results have
     * somewhere to go once BLE events start arriving.
     */
    public JugglePresenter(Context context, IJuggleTrainView juggleTrainView, int trainType) {
        mContext = context;
        mIJuggleTrainView = juggleTrainView;
        mJuggleHelper = new JuggleHelper(trainType);
        mJuggleHelper.setJuggleHelperCallback(mJuggleHelperCallback);
        registerBleListener();
    }

    /**
     * 恢复数据
     */
    public void onRecoveryData() {
        // Sends the same three commands as getCurrentData, in the same order, but skips the null
        // check on the helper.
        mJuggleHelper.sendNotifyCommand();
        mJuggleHelper.sendGetCurrentJuggleData();
        mJuggleHelper.sendGetSensorState();
    }

    public void onUnRegisterListener() {
        // The view is cleared first, so callbacks that arrive while the listeners are being
        // removed are dropped instead of reaching a closed screen.
        mIJuggleTrainView = null;
        BLEService.getInstance().unregisterBleStateListener(mBleStateListener);
        BLEService.getInstance().unregisterConnCallback(mConnectionListener);
        mJuggleHelper.onUnRegisterListener();
        LogUtil.d("JugglePres", "onUnRegisterListener()");
        BLEService.getInstance().getBleManager().setIsAutoConnect(false);
    }


    public void registerBleListener() {
        BLEService.getInstance().getBleManager().setIsAutoConnect(false);
        BLEService.getInstance().registerBleStateListener(mBleStateListener);
        BLEService.getInstance().registerConnListener(mConnectionListener);
    }

    protected BleStateListener mBleStateListener = new BleStateListener() {

        @Override
        public void onBleStateOn() {
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onBleConnecting();
            }
        }

        @Override
        public void onBleStateOff() {
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onBleClose();
            }
        }
    };

    protected ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting() {
            LogUtil.d("JugglePres", "onConnecting()");
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onBleConnecting();
            }
        }

        // A disconnect is shown to the view as onBleConnecting, so the view gets no separate
        // disconnected signal.
        @Override
        public void onDisconnected() {
            LogUtil.d("JugglePres", "onDisconnected()");
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onBleConnecting();
            }
        }

        @Override
        public void onConnectFail() {
            LogUtil.d("JugglePres", "onConnectFail()");
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onBleConnectFail();
            }
        }

        @Override
        public void onServiceDiscovered() {
            LogUtil.d("JugglePres", "onServiceDiscovered()");
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onBleConnected();
            }
            // Runs whether or not a view is attached: once services are discovered, notifications
            // are re-enabled and the sensor state is requested.
            setNotify();
        }
    };

    /**
     * 开始训练
     */
    public void onStartJuggleAction(final boolean needReset) {
        // The commands are posted rather than sent inline, so they run later on the handler's
        // thread; the null check is made at that later moment.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mJuggleHelper != null) {
                    mJuggleHelper.sendNotifyCommand();
                    mJuggleHelper.sendStartJuggle(needReset);

                }
            }
        });

    }

    /**
     * Reconnecting does nothing beyond the notify and sensor-state request that setNotify posts.
     */
    public void onReConnectAction() {
        setNotify();
    }

    public void setNotify() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mJuggleHelper != null) {
                    mJuggleHelper.sendNotifyCommand();
                    mJuggleHelper.sendGetSensorState();
                }
            }
        });

    }

    /**
     * 点击结束
     */
    public void onClickEndBtnAction() {
        if (mJuggleHelper != null) {
            mJuggleHelper.sendNotifyCommand();
            // Passes true here, where onFinishTrainAction passes false; in both cases the finished
            // record is requested straight after the stop.
            mJuggleHelper.sendStopJuggle(true);
            mJuggleHelper.sendGetFinishRecordData();
        }
    }

    /**
     * 训练结束
     */
    public void onFinishTrainAction() {
        if (mJuggleHelper != null) {
            mJuggleHelper.sendNotifyCommand();
            mJuggleHelper.sendStopJuggle(false);
            mJuggleHelper.sendGetFinishRecordData();
        }
    }

    /**
     * 获取当前记录
     */
    public void getCurrentData() {
        // Unlike setNotify, these commands are sent at once on the calling thread.
        if (mJuggleHelper != null) {
            mJuggleHelper.sendNotifyCommand();
            mJuggleHelper.sendGetCurrentJuggleData();
            mJuggleHelper.sendGetSensorState();
        }
    }

    /**
     * 获取完整记录
     */
    public void getFinishRecordData() {
        if (mJuggleHelper != null) {
            mJuggleHelper.sendNotifyCommand();
            mJuggleHelper.sendGetFinishRecordData();
        }
    }

}
