/*
 * Keeps the home screen updated about the sensor. It subscribes to Bluetooth power, connection and
 * battery events from the shared BLEService and maps them onto the main view, and it queues a read
 * plus a notification subscription on the battery characteristic. The constructor registers the
 * listeners and makes that request straight away, and the same request is posted again after each
 * service discovery.
 */
package cn.bravalin.insaits2.modules.home.presenter;

import android.content.Context;
import android.os.Handler;

import cn.bravalin.insaits2.modules.home.ui.inter.IMainView;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.BatteryStateListener;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ConnectionListener;
import cn.bravalin.wicore.ble.model.BatteryInfor;
import cn.bravalin.wicore.ble.util.Const;

public class MainPresenter {
    protected Context mContext;
    protected IMainView mIMainView;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the request posted on
     * service discovery runs on that thread.
     */
    protected Handler mHandler = new Handler();
    public MainPresenter(Context context, IMainView iMainView) {
        mContext = context;
        mIMainView = iMainView;
        onRegisterListener();
        setNotify();
    }

    public void onRegisterListener() {
        BLEService.getInstance().getBleManager().setIsAutoConnect(false);
        BLEService.getInstance().registerBleStateListener(mBleStateListener);
        BLEService.getInstance().registerConnListener(mConnectionListener);
        BLEService.getInstance().registerBatterChangedListener(mBatteryStateListener);
    }

    public void onUnRegisterListener() {
        BLEService.getInstance().unregisterBleStateListener(mBleStateListener);
        BLEService.getInstance().unregisterConnCallback(mConnectionListener);
        BLEService.getInstance().unregisterBatteryChangedListener(mBatteryStateListener);
    }


    /**
     * Bluetooth turning off, a disconnect and a failed connect all reach the view as the same
     * onSensorConnectFail call. Turning on and connecting are ignored.
     */
    private BleStateListener mBleStateListener = new BleStateListener() {
        @Override
        public void onBleStateOn() {

        }

        @Override
        public void onBleStateOff() {
            if(mIMainView != null) {
                mIMainView.onSensorConnectFail();
            }
        }
    };
    private ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting() {

        }

        @Override
        public void onDisconnected() {
            if(mIMainView != null) {
                mIMainView.onSensorConnectFail();
            }
        }

        @Override
        public void onConnectFail() {

            if(mIMainView != null) {
                mIMainView.onSensorConnectFail();
            }
        }

        @Override
        public void onServiceDiscovered() {
            // The battery commands are posted rather than called directly, so they are queued
            // after this callback returns, while the view hears about the connection at once.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setNotify();
                }
            });
            if(mIMainView != null) {
                mIMainView.onSensorConnect();
            }
        }
    };

    public void setNotify() {
        BLEService.getInstance().getBleManager().joinReadCharaCommand(Const.UUID_SERVICE_SENSOR_DATA,Const.UUID_CHARA_R_N_BATTERY);
        BLEService.getInstance().getBleManager().joinNotifyCommand(Const.UUID_SERVICE_SENSOR_DATA,Const.UUID_CHARA_R_N_BATTERY);
    }
    private BatteryStateListener mBatteryStateListener = new BatteryStateListener() {
        @Override
        public void onBatteryStateChanged(BatteryInfor battery) {
            if(mIMainView != null) {
                // The BatteryInfor is split into volume and state for the view and is dereferenced
                // without a null check.
                mIMainView.onBatteryChange(battery.getVolume(), battery.getState());
            }
        }
    };
}
