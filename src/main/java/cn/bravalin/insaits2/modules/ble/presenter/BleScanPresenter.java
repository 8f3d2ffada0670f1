/*
 * Scans for BLE devices through BLEScanner and hands each found device to IBleScanView on the UI
 * thread. It runs a one-second countdown thread that shows a not-found tip, and reacts to
 * Bluetooth being turned on or off and to a broadcast that pauses or resumes the scan.
 * isScanRunning and mStopRunCountdonwTime are shared by the caller, the scanner and Bluetooth
 * callbacks, and the countdown thread. The constructor registers the state listener and the
 * receiver. unRegisterListener undoes both and nulls the scanner, so startScanDevice must not be
 * called afterwards.
 */
package cn.bravalin.insaits2.modules.ble.presenter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.ble.ui.inter.IBleScanView;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.wicore.ble.core.BLEScanner;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.dic.DeviceType;
import cn.bravalin.wicore.ble.inter.BleStateListener;
import cn.bravalin.wicore.ble.inter.ScanListener;
import cn.bravalin.wicore.ble.util.LogUtil;

/**
 * 搜索
 */
public class BleScanPresenter {
    private static final String TAG = BleScanPresenter.class.getSimpleName();
    protected Context mContext;
    private IBleScanView mIBleScanView;
    private BLEScanner mBleScanner;
    protected Handler mHandler = new Handler();
    /**
     * Set true when a device is found, Bluetooth turns off or listeners are removed; the countdown
     * loop exits on its next check.
     */
    protected boolean mStopRunCountdonwTime;
    /**
     * Seconds counted by the current countdown thread, reset to 0 on each restart.
     */
    protected int mScanTime;
    protected Thread mThread;
    /**
     * Holds startScan's return value, so a failed start leaves it false and a later call tries
     * again.
     */
    protected boolean isScanRunning;

    public BleScanPresenter(Context context, IBleScanView iBleScanView) {
        mContext = context;
        mIBleScanView = iBleScanView;
        mBleScanner = new BLEScanner(context);
        mBleScanner.setScanListener(mScanListener);
        BLEService.getInstance().resetBluetoothDevice();
        BLEService.getInstance().registerBleStateListener(mBleStateListener);
        registerBroadcastReceiver();
    }

    public void unRegisterListener() {
        stopScan();
        mStopRunCountdonwTime = true;
        BLEService.getInstance().unregisterBleStateListener(mBleStateListener);
        unRegisterBroadcastReceiver();
    }

    /**
     * Returns true only when BLE is supported and enabled. The scan is started only if not already
     * running, but the countdown always restarts from zero.
     */
    public boolean startScanDevice() {
        if (!mBleScanner.isBleSupport()) {
            TipHelper.showTip(mContext, R.string.connect_ble_not_support);
        } else if (!mBleScanner.isBleAvailable()) {
            mIBleScanView.showError(IBleScanView.ScanError.BleClose);
        } else {
            if (!isScanRunning) {
                isScanRunning = mBleScanner.startScan();
            }
            runCountdownTime();
            return true;
        }
        return false;
    }

    /**
     * Nulling the scanner makes the receiver and the Bluetooth callbacks skip their scanner calls
     * from then on.
     */
    public void stopScan() {
        isScanRunning = false;
        if (mBleScanner != null) {
            mBleScanner.stopScanBle();
            mBleScanner = null;
        }
    }

    /**
     * 蓝牙搜索倒计时
     */
    public synchronized void runCountdownTime() {
        // Interrupting the old thread wakes it from sleep into the catch, so only one countdown
        // shows the tip.
        if (mThread != null) {
            mThread.interrupt();
        }
        mStopRunCountdonwTime = false;
        mScanTime = 0;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (mStopRunCountdonwTime) {
                            break;
                        }
                        Thread.sleep(1000);
                        mScanTime++;
                        if (!mStopRunCountdonwTime) {
                            // The check runs after each one-second sleep, so the tip appears on
                            // the 21st tick, about 21 seconds in, unless a device was found,
                            // Bluetooth turned off or the listeners were unregistered first.
                            if (mScanTime > 20) {
                                // The loop runs off the UI thread, so the tip is posted to
                                // mHandler, created on the thread that built the presenter.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TipHelper.showTip(mContext, R.string.connect_ble_not_find_error);
                                    }
                                });
                                break;
                            }
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // replaced by a newer countdown
                        break;
                    }
                }
            }
        });
        mThread.start();
    }

    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("cn.bravalin.insaits2.SENSOR.UPGRADE_START");
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    public void unRegisterBroadcastReceiver() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * 接收广播包
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // State 1 is sent by BleConnectListPresenter when calibration starts and pauses
            // scanning. State 2 resumes scanning and shows the scan view, and a missing extra
            // reads as 0, which is ignored.
            if ("cn.bravalin.insaits2.SENSOR.UPGRADE_START".equals(action)) {
                int state = intent.getIntExtra("cn.bravalin.insaits2.SENSOR.UPGRADE_STATE", 0);
                if (state == 1) {
                    if (mBleScanner != null) {
                        mBleScanner.stopScanBle();
                    }
                    isScanRunning = false;
                } else if (state == 2) {
                    if (!isScanRunning && mBleScanner != null) {
                        isScanRunning = mBleScanner.startScan();
                    }
                    if (mIBleScanView != null) {
                        mIBleScanView.showScanDevice();
                    }
                }
            }
        }
    };

    /**
     * 蓝牙状态改变回调
     */
    private BleStateListener mBleStateListener = new BleStateListener() {
        @Override
        public void onBleStateOn() {
            // After Bluetooth goes off and back on, onBleStateOff has already set
            // mStopRunCountdonwTime, so scanning resumes without a new countdown and no not-found
            // tip follows.
            if (!isScanRunning) {
                if (mBleScanner != null) {
                    isScanRunning = mBleScanner.startScan();
                }
                if (!mStopRunCountdonwTime) {
                    runCountdownTime();
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIBleScanView != null) {
                            mIBleScanView.showScanDevice();
                        }
                    }
                });
            }
        }

        @Override
        public void onBleStateOff() {
            isScanRunning = false;
            TipHelper.showWarnTip(mContext, R.string.connect_ble_cancel_turn_error);
            if (mBleScanner != null) {
                mBleScanner.stopScanBle();
            }
            mStopRunCountdonwTime = true;
            // When the view is in its connect state, the scan view is left as it is, because the
            // connect flow handles the loss of Bluetooth.
            if (mIBleScanView.getCurrentViewType() != IBleScanView.BleViewState.Conect) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mIBleScanView != null) {
                            mIBleScanView.showStopScanDevice();
                        }
                    }
                });
            }
        }
    };

    private ScanListener mScanListener = new ScanListener() {
        @Override
        public void onDeviceFound(DeviceType type, final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            LogUtil.d(TAG, "onDeviceFound:" + device.getName());
            // The first device found cancels the not-found tip; every later device is still passed
            // to the view with no duplicate check here.
            mStopRunCountdonwTime = true;
            final DeviceEntity deviceEntiy = new DeviceEntity();
            deviceEntiy.setBluetoothDevice(device);
            deviceEntiy.setRssi(rssi);
            deviceEntiy.setScanRecord(scanRecord);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIBleScanView != null) {
                        mIBleScanView.findDevice(deviceEntiy);
                    }
                }
            });
        }
    };

}
