/*
 * Runs one tiptap training session. View actions become command sequences on a TiptapHelper built
 * for the given train type, and the helper's replies, Bluetooth power events and connection events
 * go back to the view. Construction registers the BLE listeners and turns auto-connect off, and a
 * successful start turns it on. unregisterListener detaches everything, turns auto-connect off
 * again and drops the view and the helper, so later callbacks and delayed tasks do nothing because
 * of their null checks.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap.presenter;

import android.os.Handler;

import cn.bravalin.insaits2.modules.home.module.tiptap.ITiptabView;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.helper.TiptapHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ConnectionListener;

public class TiptapPresenter {
    protected ITiptabView mITiptabView;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * presenter must be created on a thread that has one, and all posted command runnables run
     * there.
     */
    protected Handler mHandler =new Handler();
    protected TiptapHelper mTiptapHelper;
    /**
     * Field initializers run before the constructor body, so this callback and the two listeners
     * declared further down already exist when the constructor hands them out. Every method checks
     * the view for null because unregisterListener clears it.
     */
    protected TiptapHelper.TiptapHelperCallback mTiptapHelperCallback = new TiptapHelper.TiptapHelperCallback() {
        @Override
        public void onStartResult(boolean isSuccess, int trainTime) {
            if(mITiptabView != null) {
                mITiptabView.onResponseStart(isSuccess,trainTime);
                // Auto-connect is switched on only after a confirmed start. It stays on until
                // unregisterListener or registerBleListener sets it back to false.
                if(isSuccess) {
                    BLEService.getInstance().getBleManager().setIsAutoConnect(true);
                }
            }
        }

        @Override
        public void onStopResult(boolean isSuccess) {
            if(mITiptabView != null) {
                mITiptabView.onResponseStop(isSuccess);
            }
        }

        @Override
        public void onResponseCount(int count) {
            if(mITiptabView != null) {
                mITiptabView.setTrainCount(count);
            }
        }

        @Override
        public void onResponseResult(boolean isSuccess, TiptapEntity tiptapEntity) {
            if(mITiptabView != null) {
                mITiptabView.onShowTrainFinish(isSuccess,tiptapEntity);
            }
        }
    };
    public TiptapPresenter (ITiptabView iTiptabView, int trainType) {
        this.mITiptabView = iTiptabView;
        mTiptapHelper = new TiptapHelper(trainType);
        mTiptapHelper.setTiptapHelperCallback(mTiptapHelperCallback);
        registerBleListener();
    }


     public void unregisterListener() {
        // The view is cleared first, so anything that fires during the rest of the teardown no
        // longer reaches it.
        mITiptabView = null;
        BLEService.getInstance().unregisterBleStateListener(mBleStateListener);
        BLEService.getInstance().unregisterConnCallback(mConnectionListener);
        if(mTiptapHelper != null) {
            mTiptapHelper.onUnRegisterListener();
            mTiptapHelper = null;
        }
         BLEService.getInstance().getBleManager().setIsAutoConnect(false);
    }

    public void registerBleListener() {
         BLEService.getInstance().getBleManager().setIsAutoConnect(false);
         BLEService.getInstance().registerBleStateListener(mBleStateListener);
         BLEService.getInstance().registerConnListener(mConnectionListener);
    }

    public void onRecoveryData() {
        // This method and onStartAction use mTiptapHelper with no null check, so they may only be
        // called before unregisterListener.
        mTiptapHelper.sendNotifyCommand();
        mTiptapHelper.sendGetRecordData();
        mTiptapHelper.sendGetSensorState();
    }

    public void onStartAction() {
        mTiptapHelper.sendNotifyCommand();
        mTiptapHelper.sendStartTrain(true);
    }

    public void setNotify() {
        // Posting makes the commands run on the handler's thread even when this is called from a
        // BLE callback. The null check covers a post that lands after unregisterListener.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mTiptapHelper != null) {
                    mTiptapHelper.sendNotifyCommand();
                    mTiptapHelper.sendGetSensorState();
                }
            }
        });

    }

    public void onClickEndBtnAction() {

        // All three delayed actions wait 500 ms and send notify first. The two stop variants
        // differ only in the sendStopTrain flag, and getFinishRecordData leaves out the stop.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTiptapHelper != null) {
                    mTiptapHelper.sendNotifyCommand();
                    mTiptapHelper.sendStopTrain(true);
                    mTiptapHelper.sendGetFinishRecordData();
                }
            }
        },500);
    }

    public void onFinishTrainAction() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTiptapHelper != null) {
                    mTiptapHelper.sendNotifyCommand();
                    mTiptapHelper.sendStopTrain(false);
                    mTiptapHelper.sendGetFinishRecordData();
                }
            }
        },500);

    }

    public void getFinishRecordData() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTiptapHelper != null) {
                    mTiptapHelper.sendNotifyCommand();
                    mTiptapHelper.sendGetFinishRecordData();
                }
            }
        },500);

    }

    public void onReConnectAction() {
        setNotify();
    }


    protected BleStateListener mBleStateListener = new BleStateListener() {
        @Override
        public void onBleStateOn() {
            if(mITiptabView != null){
                mITiptabView.onBleConnecting();
            }
        }

        @Override
        public void onBleStateOff() {
            if(mITiptabView != null){
                mITiptabView.onBleClose();
            }
        }
    };
    protected ConnectionListener mConnectionListener =new ConnectionListener() {
        @Override
        public void onConnecting() {
            if(mITiptabView != null){
                mITiptabView.onBleConnecting();
            }
        }

        @Override
        public void onDisconnected() {
            // A disconnect is shown as connecting again. Only onConnectFail reports a failure to
            // the view.
            if(mITiptabView != null){
                mITiptabView.onBleConnecting();
            }

        }

        @Override
        public void onConnectFail() {
            if(mITiptabView != null){
                mITiptabView.onBleConnectFail();
            }
        }

        @Override
        public void onServiceDiscovered() {
            if(mITiptabView != null){
                mITiptabView.onBleConnected();
            }
            // This sits outside the view check, so notifications are set up again after service
            // discovery even when no view is attached.
            setNotify();
        }
    };
}
