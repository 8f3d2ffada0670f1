/*
 * Connects a kick-training screen to the shared BLE service and to a KickHelper that sends kick
 * commands and returns kick results. The constructor builds the helper, attaches the result
 * callback and registers BLE state and connection listeners on the BLEService singleton, with
 * auto-connect switched on. Each BLE event becomes a connecting, connected or failed call on the
 * view, and kick results become a kick animation. The view's actions go out as helper commands,
 * and onUnRegisterListener detaches everything this presenter registered.
 */
package cn.bravalin.insaits2.modules.home.module.kick.presenter;

import android.content.Context;

import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.kick.fragment.IKickTrainView;
import cn.bravalin.insaits2.modules.home.module.kick.helper.KickHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ConnectionListener;

public class KickPresenter {
    protected Context mContext;
    protected IKickTrainView mIKickTrainView;
    protected KickHelper mKickHelper;

    public KickPresenter(Context context, IKickTrainView iKickTrainView) {
        this.mContext = context;
        this.mIKickTrainView = iKickTrainView;

        this.mKickHelper = new KickHelper();
        // Field initializers run before the constructor body, so mKickHelperCallback is already
        // set here even though it is declared lower down.
        this.mKickHelper.setKickHelperCallback(this.mKickHelperCallback);

        // Registering here gives the BLEService singleton a reference to this presenter and its
        // view until onUnRegisterListener is called.
        registerBleListener();
    }

    private KickHelper.KickHelperCallback mKickHelperCallback = new KickHelper.KickHelperCallback() {
        @Override
        public void onResponseResult(KickEntity kickEntity) {
            // Every listener checks the view for null because it is only set through the
            // constructor argument.
            if (mIKickTrainView != null) {
                mIKickTrainView.onShowKickAnim(kickEntity);
            }
        }
    };

    protected BleStateListener mBleStateListener = new BleStateListener() {
        @Override
        public void onBleStateOn() {
            if (mIKickTrainView != null) {
                mIKickTrainView.onBleConnecting();
            }
        }

        @Override
        public void onBleStateOff() {
            if (mIKickTrainView != null) {
                mIKickTrainView.onBleConnectFail();
            }
        }
    };

    protected ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting() {
            if (mIKickTrainView != null) {
                mIKickTrainView.onBleConnecting();
            }
        }

        @Override
        public void onDisconnected() {
            // A disconnect is shown as connecting again, not as a failure; auto-connect is turned
            // on in registerBleListener.
            if (mIKickTrainView != null) {
                mIKickTrainView.onBleConnecting();
            }
        }

        @Override
        public void onConnectFail() {
            if (mIKickTrainView != null) {
                mIKickTrainView.onBleConnectFail();
            }
        }

        @Override
        public void onServiceDiscovered() {
            // Once services are found, the notify command goes out first, then the request for
            // finished-record data, and only then is the view told it is connected.
            mKickHelper.sendNotifyCommand();
            mKickHelper.sendGetFinishRecordData();

            if (mIKickTrainView != null) {
                mIKickTrainView.onBleConnected();
            }
        }
    };

    public void onStartKick() {
        // The notify command is sent again before every start, not only after discovery.
        this.mKickHelper.sendNotifyCommand();
        this.mKickHelper.sendStartKick();
    }

    public void onReadyKickAction() {
        this.mKickHelper.sendNotifyCommand();
    }

    /**
     * Must be paired with construction: without it the singleton keeps both listeners and so keeps
     * this presenter and its view alive.
     */
    public void onUnRegisterListener() {
        this.mKickHelper.onUnRegisterListener();

        BLEService.getInstance().unregisterBleStateListener(this.mBleStateListener);
        BLEService.getInstance().unregisterConnCallback(this.mConnectionListener);
    }

    public void onStopTrain() {
        this.mKickHelper.sendStopKick();
    }

    public void registerBleListener() {
        //设置自动重连
        BLEService.getInstance().getBleManager().setIsAutoConnect(true);
        BLEService.getInstance().registerBleStateListener(this.mBleStateListener);
        BLEService.getInstance().registerConnListener(this.mConnectionListener);
    }
}
