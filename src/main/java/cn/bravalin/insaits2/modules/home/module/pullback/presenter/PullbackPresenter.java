/*
 * Connects a pull-back training screen to PullbackHelper and the BLE service. View actions become
 * ordered helper command sequences, while helper callbacks and Bluetooth state and connection
 * events are forwarded to IPullbackView. The constructor creates the helper for the given type and
 * registers the listeners. unregisterListener detaches them and sets the view and helper to null,
 * after which the null checks make the callbacks and delayed actions do nothing. Auto-reconnect is
 * switched off at registration and at teardown, and switched on only once training has started.
 */
package cn.bravalin.insaits2.modules.home.module.pullback.presenter;

import android.os.Handler;

import cn.bravalin.insaits2.modules.home.module.pullback.IPullbackView;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.helper.PullbackHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ConnectionListener;

public class PullbackPresenter {

    protected IPullbackView mIPullbackView;
    /**
     * A no-argument Handler is bound to the Looper of the constructing thread, so the delayed and
     * posted actions below run on that thread.
     */
    protected Handler mHandler = new Handler();
    protected PullbackHelper mPullbackHelper;

    public PullbackPresenter(IPullbackView pullbackView, int type) {
        mIPullbackView = pullbackView;
        mPullbackHelper = new PullbackHelper(type);
        mPullbackHelper.setPullbackHelperCallback(mPullbackHelperCallback);
        registerBleListener();
    }

    public void unregisterListener() {
        mIPullbackView = null;
        BLEService.getInstance().unregisterBleStateListener(mBleStateListener);
        BLEService.getInstance().unregisterConnCallback(mConnectionListener);
        if (mPullbackHelper != null) {
            mPullbackHelper.onUnRegisterListener();
            mPullbackHelper = null;
        }
        BLEService.getInstance().getBleManager().setIsAutoConnect(false);
    }

    public void registerBleListener() {
        BLEService.getInstance().getBleManager().setIsAutoConnect(false);
        BLEService.getInstance().registerBleStateListener(mBleStateListener);
        BLEService.getInstance().registerConnListener(mConnectionListener);
    }

    /**
     * Re-enables notifications, reads the current training data as a count, and reads the device
     * state so that an ongoing or finished session can be picked up again.
     */
    public void onRecoveryData() {// -- (历史记录同步)
        mPullbackHelper.sendNotifyCommand();
        mPullbackHelper.sendGetRecordData();
        mPullbackHelper.sendGetSensorState();
    }

    /**
     * reset=true forces the start command even if the helper already believes training is
     * underway.
     */
    public void onStartAction() {
        mPullbackHelper.sendNotifyCommand();
        mPullbackHelper.sendStartTrain(true);
    }

    /**
     * After 500 ms it enables notifications, sends stop, then requests the final record. Because
     * this is the end-button path, a stop timeout arrives as onStopResult.
     */
    public void onClickEndBtnAction() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullbackHelper != null) {
                    mPullbackHelper.sendNotifyCommand();
                    mPullbackHelper.sendStopTrain(true);
                    mPullbackHelper.sendGetFinishRecordData();
                }
            }
        }, 500);
    }

    /**
     * The same sequence as the end button, but a stop timeout arrives as a failed
     * onShowTrainFinish instead.
     */
    public void onFinishTrainAction() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPullbackHelper != null) {
                    mPullbackHelper.sendNotifyCommand();
                    mPullbackHelper.sendStopTrain(false);
                    mPullbackHelper.sendGetFinishRecordData();
                }
            }
        }, 500);
    }

    public void getFinishRecordData() {
        if (mPullbackHelper != null) {
            mPullbackHelper.sendNotifyCommand();
            mPullbackHelper.sendGetFinishRecordData();
        }
    }

    /**
     * Posted to the handler thread. It runs after service discovery and on reconnect to enable
     * notifications again and refresh the device state.
     */
    public void setNotify() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPullbackHelper != null) {
                    mPullbackHelper.sendNotifyCommand();
                    mPullbackHelper.sendGetSensorState();
                }
            }
        });
    }

    protected PullbackHelper.PullbackHelperCallback mPullbackHelperCallback = new PullbackHelper.PullbackHelperCallback() {
        @Override
        public void onStartResult(boolean isSuccess, int trainTime) {
            if (mIPullbackView != null) {
                mIPullbackView.onResponseStart(true, trainTime);
                BLEService.getInstance().getBleManager().setIsAutoConnect(true);
            }
        }

        @Override
        public void onStopResult(boolean isSuccess) {
            // A stop timeout reaches the view as a failure, so the training ends by its timer.
            if (mIPullbackView != null) {
                mIPullbackView.onResponseStop(isSuccess);
            }
        }

        @Override
        public void onResponseCount(int count) {
            if (mIPullbackView != null) {
                mIPullbackView.setPullbackCount(count);
            }
        }

        @Override
        public void onResponseResult(boolean isSuccess, PullbackEntity pullbackEntity) {
            if (mIPullbackView != null) {
                mIPullbackView.onShowTrainFinish(isSuccess, pullbackEntity);
            }
        }
    };

    //bluetooth listener
    protected BleStateListener mBleStateListener = new BleStateListener() {
        @Override
        public void onBleStateOn() {//蓝牙打开
            if (mIPullbackView != null) {
                mIPullbackView.onBleConnecting();
            }
        }

        @Override
        public void onBleStateOff() {//蓝牙关闭
            if (mIPullbackView != null) {
                mIPullbackView.onBleClose();
            }
        }
    };

    public void onReConnectAction() {
        setNotify();
    }

    protected ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting() {
            if (mIPullbackView != null) {
                mIPullbackView.onBleConnecting();
            }
        }

        @Override
        public void onDisconnected() {
            // A disconnect is shown as connecting.
            if (mIPullbackView != null) {
                mIPullbackView.onBleConnecting();
            }
        }

        @Override
        public void onConnectFail() {
            if (mIPullbackView != null) {
                mIPullbackView.onBleConnectFail();
            }
        }

        // After service discovery, setNotify re-enables notifications and reads the device state
        // on the new connection.
        @Override
        public void onServiceDiscovered() {
            if (mIPullbackView != null) {
                mIPullbackView.onBleConnected();
            }
            setNotify();
        }
    };
}
