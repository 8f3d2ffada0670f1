/*
 * Drives the connect step after a device is picked. It connects through SensorConnectHelper and
 * hears back on two paths: BLEService connection events through mConnectionListener, and helper
 * results through mSensorConnectHelperCallback. Both are routed to the IBleConnectView, the
 * calibration guide, or a dialog. Whether mCalibrationGuideView is non-null decides which branch a
 * failure, disconnect or success takes. connectSuccess and onShowTrainWnd end the flow by dropping
 * mActivity, and the owner must call unregisterListener to remove the BLEService listener added in
 * the constructor.
 */
package cn.bravalin.insaits2.modules.ble.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.ble.helper.SensorConnectHelper;
import cn.bravalin.insaits2.modules.ble.helper.SensorSaveHelper;
import cn.bravalin.insaits2.modules.ble.ui.CalibrationGuideView;
import cn.bravalin.insaits2.modules.ble.ui.inter.IBleConnectView;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.ConnectionListener;
import cn.bravalin.wicore.ble.util.LogUtil;

public class BleConnectListPresenter {
    /*
    连接的事件处理类
     */
    private Activity mActivity;
    /**
     * Created and owned by this presenter; connecting, calibration commands and its listener all
     * go through it.
     */
    protected SensorConnectHelper mSensorConnectHelper;
    /**
     * Doubles as a flag: non-null means a calibration guide is on screen, which turns connect
     * failures and disconnects into the reconnect dialog and a connect success into the
     * calibration-success dialog.
     */
    protected CalibrationGuideView mCalibrationGuideView;
    private IBleConnectView mIBleConnectView;
    /**
     * Non-null while either the calibration-success or the reconnect dialog is showing, so a
     * second one is not stacked on top.
     */
    protected AlertDialog calibrationAlertDialog;

    /**
     * Registers with the BLEService singleton at once, so every instance must be paired with a
     * later unregisterListener call or it keeps receiving events.
     */
    public BleConnectListPresenter(Activity activity, boolean isNotRequestCheck) {
        mActivity = activity;
        mSensorConnectHelper = new SensorConnectHelper(activity, isNotRequestCheck);
        mSensorConnectHelper.setSensorConnectHelperCallback(mSensorConnectHelperCallback);
        BLEService.getInstance().registerConnListener(mConnectionListener);
    }

    /**
     * Besides dropping both listeners, it sends a stop-calibration command, so leaving the screen
     * mid-calibration also ends calibration on the sensor.
     */
    public void unregisterListener() {
        mSensorConnectHelper.unRegisterListener();
        mSensorConnectHelper.sendStopCalibration();
        BLEService.getInstance().unregisterConnCallback(mConnectionListener);
    }

    /**
     * The loading view is shown before connecting; the outcome arrives later through
     * onResponseConnectResult or through onConnectFail and onDisconnected.
     */
    public void onConnectDevice(DeviceEntity deviceEntity) {
        if (mIBleConnectView != null) {
            mIBleConnectView.showConnectLoading();
        }
        mSensorConnectHelper.connectDevice(deviceEntity);
    }

    private ConnectionListener mConnectionListener = new ConnectionListener() {
        @Override
        public void onConnecting() {

        }

        @Override
        public void onServiceDiscovered() {

        }

        @Override
        public void onDisconnected() {
            // The view is told of the failure on the callback's own thread; only the dialog is
            // posted to the UI thread.
            if (mIBleConnectView != null) {
                mIBleConnectView.connectDeviceFail();
            }
            if(mCalibrationGuideView != null){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReconnectDialog();
                    }
                });
            }
        }

        @Override
        public void onConnectFail() {
            // During calibration any failure becomes the reconnect dialog. Otherwise the scan
            // window and error tip appear only when BLEService does not report a user-initiated
            // disconnect, while the view is told of the failure in both cases.
            if(mCalibrationGuideView != null){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReconnectDialog();
                    }
                });
            } else {
                if (!BLEService.getInstance().getBleManager().isUserDisconnected()) {
                    if (mActivity instanceof BleConnectActivity) {
                        ((BleConnectActivity) mActivity).showScanWnd();
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TipHelper.showTip(mActivity, R.string.connect_ble_error);
                        }
                    });
                }
                if (mIBleConnectView != null) {
                    mIBleConnectView.connectDeviceFail();
                }
            }
        }
    };

    /**
     * SensorConnect 回调
     */
    private SensorConnectHelper.SensorConnectHelperCallback mSensorConnectHelperCallback = new SensorConnectHelper.SensorConnectHelperCallback() {
        // Non-null while an upgrade result dialog is open; cleared when its button is pressed, so
        // the next result can show a new one.
        protected AlertDialog resultAlertDialog;

        @Override
        public void onResponseConnectResult(boolean isConnectSuccess, boolean showError) {
            // The progress dialog is closed before any branch, so failures with showError false
            // still remove it.
            TipHelper.dismissProgressDialog();
            if (isConnectSuccess) {
                // A success while the guide is showing counts as calibration finished; the success
                // dialog's button then calls connectSuccess.
                if(mCalibrationGuideView != null){
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showCalibrationSuccessDialog();
                        }
                    });
                } else {
                    connectSuccess();
                }
            } else {
                if (showError) {
                    if(mIBleConnectView != null){
                        mIBleConnectView.connectDeviceFail();
                    }
                }
            }
        }

        @Override
        public void onShowTrainWnd(int type, int typeIndex, int useTime) {
            // Performs the same cleanup as connectSuccess but skips connectDeviceSuccess, because
            // the app has already moved to MainActivity.
            MainActivity.redirectTo(mActivity, type, typeIndex, useTime);
            mSensorConnectHelper.unRegisterListener();
            runSaveSensor();
            if(mCalibrationGuideView != null){
                mCalibrationGuideView.dismissView();
                mCalibrationGuideView = null;
            }
            // After this, the callbacks that check mActivity (onRequestCalibration,
            // onCalibrationValidation) do nothing.
            mActivity = null;
        }

        @Override
        public void onResponseUpgradeResult(boolean isUpgradeSuccess) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isUpgradeSuccess) {
                        resultUpgradeDialog(R.string.upgrade_completed);
                    } else {
                        resultUpgradeDialog(R.string.upgrade_failed);
                    }
                }
            });
        }

        // Synchronized, and it builds a dialog only when none is open, so two quick results show
        // one dialog. Pressing accept returns a BleConnectActivity to its scan window.
        public synchronized void resultUpgradeDialog(int resId) {
            if (resultAlertDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setMessage(resId)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mActivity instanceof BleConnectActivity) {
                                    ((BleConnectActivity) mActivity).showScanWnd();
                                }
                                resultAlertDialog = null;
                            }
                        });
                resultAlertDialog = builder.show();
            }
        }

        @Override
        public void onRequestCalibration() {
            TipHelper.dismissProgressDialog();
            // Broadcasts pause state 1, which BleScanPresenter's receiver handles by stopping its
            // scan while calibration runs.
            sendBroadCastStopScan();
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A repeated request restarts an existing guide at step 1 instead of
                        // creating a second guide.
                        if(mCalibrationGuideView != null){
                            mCalibrationGuideView.showStep1Ready();
                        } else {
                            mCalibrationGuideView = CalibrationGuideView.showGuideOrIgnore(mActivity);
                            mCalibrationGuideView.setSensorConnectHelper(mSensorConnectHelper);
                            // Closing the guide stops listening and calibration, then finishes
                            // through connectSuccess just as a normal connection would.
                            mCalibrationGuideView.setCalibrationGuideCallBack(new CalibrationGuideView.CalibrationGuideCallBack() {
                                @Override
                                public void onClickCloseWnd() {
                                    mSensorConnectHelper.unRegisterListener();
                                    mSensorConnectHelper.sendStopCalibration();
                                    connectSuccess();
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public void onCalibrationValidation(final int state) {
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // runOnUiThread runs at once when already on the UI thread, so for state 1
                        // or 2 with no guide, onRequestCalibration creates the guide synchronously
                        // and the switch below then moves it to the step. States 3 to 5 with no
                        // guide only log.
                        if((state == 1 || state == 2) && mCalibrationGuideView == null) {
                            onRequestCalibration();
                        }
                        if(mCalibrationGuideView != null){
                            LogUtil.w("BleConnectListPresenter", "state==" + state);
                            // Maps state 1 to step 1 ready, 2 to step 1 start, 3 to step 2 ready,
                            // 4 to step 2 start and 5 to step 3 start; any other value is ignored.
                            switch (state) {
                                case 1:
                                    mCalibrationGuideView.showStep1Ready();
                                    break;
                                case 2:
                                    mCalibrationGuideView.showStep1Start();
                                    break;
                                case 3:
                                    mCalibrationGuideView.showStep2Ready();
                                    break;
                                case 4:
                                    mCalibrationGuideView.showStep2Start();
                                    break;
                                case 5:
                                    mCalibrationGuideView.showStep3Start();
                                    break;
                                default:
                                    break;
                            }
                        }else{
                            LogUtil.w("BleConnectListPresenter", "mCalibrationGuideView==null");
                        }
                    }
                });
            }
        }
    };

    public void setIBleConnectView(IBleConnectView IBleConnectView) {
        mIBleConnectView = IBleConnectView;
    }

    /**
     * Each call starts a new unjoined thread, so the save finishes after the caller has moved on.
     */
    public void runSaveSensor() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SensorSaveHelper sensorSaveHelper = new SensorSaveHelper();
                sensorSaveHelper.runSaveSensorInfo();
            }
        }).start();
    }

    /**
     * 校准成功提示
     */
    protected void showCalibrationSuccessDialog() {
        // Shares calibrationAlertDialog with the reconnect dialog, so only one of them shows at a
        // time. This field is not reset here after the button press.
        if (calibrationAlertDialog == null) {
            calibrationAlertDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setMessage(R.string.sensor_calibration_success)
                    .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // connectSuccess also clears mActivity, so this dialog is the last
                            // thing the presenter shows for that activity.
                            connectSuccess();
                        }
                    }).show();
        }
    }

    /**
     * 断开连接提示
     */
    protected synchronized void showReconnectDialog() {
        if (calibrationAlertDialog == null) {
            // The link is dropped before the dialog appears, so the user starts over from the scan
            // window.
            BLEService.getInstance().getBleManager().disconnect();
            calibrationAlertDialog = new AlertDialog.Builder(mActivity)
                    .setCancelable(false)
                    .setMessage(R.string.sensor_calibration_disconnect)
                    .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if(mCalibrationGuideView != null){
                                mCalibrationGuideView.dismissView();
                                mCalibrationGuideView = null;
                            }
                            if (mActivity instanceof BleConnectActivity) {
                                ((BleConnectActivity) mActivity).showScanWnd();
                            }
                            calibrationAlertDialog = null;
                        }
                    }).show();
        }
    }

    /**
     * 连接完成
     */
    protected void connectSuccess() {
        // The helper listener is removed first, so no further helper results arrive during
        // cleanup; the BLEService connection listener stays until unregisterListener.
        mSensorConnectHelper.unRegisterListener();
        if (mIBleConnectView != null) {
            mIBleConnectView.connectDeviceSuccess();
        }
        runSaveSensor();
        if(mCalibrationGuideView != null){
            mCalibrationGuideView.dismissView();
            mCalibrationGuideView = null;
        }
        mActivity = null;
    }

    /**
     * 停止搜索设备广播
     */
    protected void sendBroadCastStopScan() {
        // State 1 tells BleScanPresenter's receiver to stop scanning; state 2 on the same action
        // would resume it.
        Intent intent = new Intent("cn.bravalin.insaits2.SENSOR.UPGRADE_START");
        intent.putExtra("cn.bravalin.insaits2.SENSOR.UPGRADE_STATE", 1);
        mActivity.sendBroadcast(intent);
    }
}
