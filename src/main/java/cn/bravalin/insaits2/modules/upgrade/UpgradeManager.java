/*
 * Decides from a sensor's firmware and hardware versions whether the app or the sensor firmware
 * needs updating, and drives the matching confirmation dialogs on the activity's UI thread.
 * checkUpgrade stores the max and min version records it gets from UpdateHelper, and
 * runSensorUpgrade later uses the stored max record to find or download the firmware archive,
 * check it by MD5, and hand it to showUpgradeSensor, which starts the transfer to
 * mBluetoothDevice. Both confirmations share one upgradeAlertDialog field, so only one can be open
 * at a time. Progress and outcome reach listeners through the optional callback and through a
 * state broadcast.
 */
package cn.bravalin.insaits2.modules.upgrade;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.upgrade.entity.VersionModel;
import cn.bravalin.insaits2.modules.upgrade.helper.UpdateHelper;
import cn.bravalin.insaits2.utils.FileUtils;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.model.BatteryInfor;

import java.io.File;

/**
 * 执行升级管理类
 */
public class UpgradeManager {
    protected UpgradeGuideView mBgUpgradeGuideView;
    protected Activity mActivity;
    protected UpdateHelper mUpdateHelper;
    /**
     * Set by checkUpgrade; runSensorUpgrade reads its MD5 and URL with no null check, so it must
     * hold a record before a sensor upgrade runs.
     */
    protected VersionModel maxVersionModel;
    protected VersionModel minVersionModel;
    /**
     * Guard shared by the app and sensor dialogs; each button handler clears it so the next
     * request can build a new dialog.
     */
    protected AlertDialog upgradeAlertDialog;
    /**
     * Non-null while a firmware transfer is running; showUpgradeSensor does nothing while it is
     * set, and both listener outcomes reset it.
     */
    protected SensorUpgradeDialog mSensorUpgradeDialog;
    /**
     * Gates only the end-state broadcasts (state 2); runSensorUpgrade sends the start state 1
     * whether or not this is set.
     */
    protected boolean isBroadCast;
    protected UpgradeManagerCallback mUpgradeManagerCallback;
    /**
     * Transfer target; checkUpgrade replaces it with the currently connected device whenever it
     * opens a dialog.
     */
    protected BluetoothDevice mBluetoothDevice;

    public UpgradeManager(Activity activity) {
        this.mActivity = activity;
        mUpdateHelper = new UpdateHelper();
    }

    public void setBroadCast(boolean broadCast) {
        isBroadCast = broadCast;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    /**
     * 检查升级逻辑
     *
     * @param version 传感器固件版本
     * @param hardwareVersion 传感器硬件版本
     * @return -1:参数为空，0:没有升级，1：app升级，2：强制传感器升级 3：推荐传感器升级
     */
    public int checkUpgrade(String version, String hardwareVersion) {

        //如果版本参数为空，直接返回-1
        if (TextUtils.isEmpty(version) || TextUtils.isEmpty(hardwareVersion)) {
            return -1;
        }

        // Versions are compared as doubles, so every branch below depends on how resolveVersionStr
        // maps the string.
        double currentVersion = UpdateHelper.resolveVersionStr(version);

        //当前版本大于所要求的最新版本，app升级
        maxVersionModel = mUpdateHelper.getMaxVersion(hardwareVersion);
        // With no max record the app check is skipped and result 3 can no longer be returned.
        if (maxVersionModel != null) {
            double maxVersion = UpdateHelper.resolveVersionStr(maxVersionModel.firmwareVersion);
            if (currentVersion > maxVersion) {
                mBluetoothDevice = BLEService.getInstance().getBleManager().getCurrentDevice();
                runRequestAppUpgrade(true);
                return 1;
            }
        }

        // Checked only after the app case, so "sensor newer than the app knows" wins over a forced
        // sensor upgrade.
        minVersionModel = mUpdateHelper.getMinVersion(hardwareVersion);
        if (minVersionModel != null) {
            //需要强制升级
            double minVersion = UpdateHelper.resolveVersionStr(minVersionModel.firmwareVersion);
            if (currentVersion < minVersion) {
                mBluetoothDevice = BLEService.getInstance().getBleManager().getCurrentDevice();
                runRequestSensorUpgrade(true);
                return 2;
            }

            //可以升级
            if (maxVersionModel != null) {
                double maxV = UpdateHelper.resolveVersionStr(maxVersionModel.firmwareVersion);
                // Example: current 1.2, min 1.0, max 1.5 gives 3; current equal to 1.5 falls
                // through to 0. No dialog is shown here, so the caller decides what to do with 3.
                if (currentVersion < maxV) {
                    return 3;
                }
            }
        }

        // Also reached when no min record exists, even if the current version is below the max.
        return 0;
    }


    /**
     * 显示升级app窗口
     */
    public void runRequestAppUpgrade(final boolean isMust) {
        //断开连接
        BLEService.getInstance().getBleManager().disconnect();
        // The link is dropped before the dialog is posted, so it is already disconnected whichever
        // button the user picks.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmAppUpgradeDialog(isMust);
            }
        });

    }

    /**
     * 显示确认升级app的窗口
     */
    public synchronized void confirmAppUpgradeDialog(final boolean isMust) {
        // While any upgrade dialog is open a new request is dropped without notice; synchronized
        // keeps two callers from both building one.
        if (upgradeAlertDialog == null) {
            upgradeAlertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.upgrade_app_tip)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting opens the store listing by a view intent; no callback
                            // result is reported on this path.
                            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=cn.bravalin.insaits2");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);

                            upgradeAlertDialog = null;
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mUpgradeManagerCallback != null) {
                                mUpgradeManagerCallback.onAppUpgradeResult(false);
                            }
                            upgradeAlertDialog = null;
                        }
                    })
                    .show();
        }
    }

    /**
     * Unlike the app path this does not disconnect first; the dialog's buttons handle the link.
     */
    public void runRequestSensorUpgrade(final boolean isMust) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmSensorUpgradeDialog(isMust);
            }
        });
    }

    public void setUpgradeManagerCallback(UpgradeManagerCallback upgradeManagerCallback) {
        this.mUpgradeManagerCallback = upgradeManagerCallback;
    }

    /**
     * 弹出确认升级的窗口
     */
    public synchronized void confirmSensorUpgradeDialog(final boolean isMust) {
        if (upgradeAlertDialog == null) {
            upgradeAlertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.upgrade_sensor_tip)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared before the battery check so the early return below still
                            // frees the dialog guard.
                            upgradeAlertDialog = null;
                            BatteryInfor batteryInfor = BLEService.getInstance().getBleManager().getBatteryInfo();
                            //电池电量低于30%，不允许进行升级
                            if (null != batteryInfor && batteryInfor.getVolume() < 30) {
                                BLEService.getInstance().getBleManager().disconnect();
                                TipHelper.showWarnTip(mActivity, R.string.sensor_upgrade_battery_tip);

                                if (isBroadCast) {
                                    sendBroadCastUpgradeState(2);
                                }

                                if (mUpgradeManagerCallback != null) {
                                    mUpgradeManagerCallback.onSensorUpgradeResult(false);
                                }
                                return;
                            } else {
                                runSensorUpgrade(isMust);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //直接关闭窗口，并断开连接
                            BLEService.getInstance().getBleManager().disconnect();
                            upgradeAlertDialog = null;
                            if (mUpgradeManagerCallback != null) {
                                mUpgradeManagerCallback.onSensorUpgradeResult(false);
                            }
                        }
                    })
                    .show();
        }
    }


    public void runSensorUpgrade(final boolean isMust) {
        // Start state and onUpgrading fire before the file check, so listeners see a start even
        // when the download later fails.
        sendBroadCastUpgradeState(1);
        if (mUpgradeManagerCallback != null) {
            mUpgradeManagerCallback.onUpgrading();
        }

        mBgUpgradeGuideView = UpgradeGuideView.showUpgradeGuideView(mActivity);

        //检查文件是已经下载好，MD5是否一致
        File file = new File(FileUtils.getDownPath(maxVersionModel.firmwareFileMd5 + ".zip"));
        if (file.exists() && maxVersionModel.firmwareFileMd5.equals(FileUtils.getFileMD5(file))) {
            showUpgradeSensor(FileUtils.getSensorUpgradePath(maxVersionModel.firmwareFileMd5 + ".zip"));
        } else {//下载文件，下载完成后进行升级

            //下载文件
            DownFileDialog downFileDialog = new DownFileDialog(mActivity);

            downFileDialog.setDownFileDialogListener(new DownFileDialog.DownFileDialogListener() {
                @Override
                public void onDownloadFinish(String filePath) {
                    // Checks the expected download path rather than the reported filePath, and
                    // sends any missing or mismatched file to the failure path.
                    File downloadedFile = new File(FileUtils.getDownPath(maxVersionModel.firmwareFileMd5 + ".zip"));
                    if (!downloadedFile.exists() || !maxVersionModel.firmwareFileMd5.equals(FileUtils.getFileMD5(downloadedFile))) {
                        onDownloadFail();
                        return;
                    }
                    // Posted because the download callback may arrive off the UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showUpgradeSensor(FileUtils.getSensorUpgradePath(maxVersionModel.firmwareFileMd5 + ".zip"));
                        }
                    });
                }

                @Override
                public void onDownloadFail() {
                    if (isMust) {//如果是强制升级，断开连接
                        BLEService.getInstance().getBleManager().disconnect();
                    }

                    if (isBroadCast) {
                        sendBroadCastUpgradeState(2);
                    }

                    if (mUpgradeManagerCallback != null) {
                        mUpgradeManagerCallback.onSensorUpgradeResult(false);
                    }

                    // The guide view is closed on the UI thread, after the callback has already
                    // been told of the failure.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mBgUpgradeGuideView != null) {
                                mBgUpgradeGuideView.onCloseView();
                            }
                        }
                    });
                }
            });

            // Downloads to the same path that the MD5 check above reads.
            downFileDialog.startDown(maxVersionModel.firmwareFileUrl, FileUtils.getDownPath(maxVersionModel.firmwareFileMd5 + ".zip"));
        }
    }

    /**
     * 进行传感器升级
     */
    protected void showUpgradeSensor(String filePath) {
        if (mSensorUpgradeDialog == null) {

            // Both upgrade flags are raised before the transfer starts; each listener outcome
            // lowers them again.
            BLEService.getInstance().getBleManager().setUpgrading(true);
            BLEService.getInstance().setUpgrading(true);

            mSensorUpgradeDialog = new SensorUpgradeDialog(mActivity);
            mSensorUpgradeDialog.setFilePath(filePath);

            mSensorUpgradeDialog.sendStart(mBluetoothDevice);

            //注册进度条
            mSensorUpgradeDialog.registerDfuProgressListener();

            mSensorUpgradeDialog.setSensorUpgradeDialogListener(new SensorUpgradeDialog.SensorUpgradeDialogListener() {
                @Override
                public void onFinishUpgrade() {
                    if (mBgUpgradeGuideView != null) {
                        mBgUpgradeGuideView.onCloseView();
                    }

                    BLEService.getInstance().getBleManager().setUpgrading(false);
                    BLEService.getInstance().setUpgrading(false);
                    //请求重新读取缓存
                    BLEService.getInstance().getBleManager().setRequestRefreshCache(true);
                    BLEService.getInstance().getBleManager().setUpgrading(false);
                    // Dropped once the upgrade flags are off, so the link's drop is not ignored.
                    BLEService.getInstance().getBleManager().disconnect();

                    // Success is reported only after the flags are cleared and the link is
                    // dropped.
                    if (mUpgradeManagerCallback != null) {
                        mUpgradeManagerCallback.onSensorUpgradeResult(true);
                    }

                    if (isBroadCast) {
                        sendBroadCastUpgradeState(2);
                    }

                    // Reset last so a later call to showUpgradeSensor can start a new transfer.
                    mSensorUpgradeDialog = null;
                }

                @Override
                public void onUpgradeFail() {
                    // The failure path neither disconnects nor requests a cache refresh, unlike
                    // the success path.
                    if (mBgUpgradeGuideView != null) {
                        mBgUpgradeGuideView.onCloseView();
                    }

                    BLEService.getInstance().getBleManager().setUpgrading(false);
                    BLEService.getInstance().setUpgrading(false);

                    if (isBroadCast) {
                        sendBroadCastUpgradeState(2);
                    }

                    if (mUpgradeManagerCallback != null) {
                        mUpgradeManagerCallback.onSensorUpgradeResult(false);
                    }
                    mSensorUpgradeDialog = null;
                }
            });

        }
    }

    /**
     * Start and end share one action; the extra tells them apart: 1 when a sensor upgrade begins,
     * 2 when it ends for any reason, success or failure.
     */
    protected void sendBroadCastUpgradeState(int state) {
        final Intent intent = new Intent("cn.bravalin.insaits2.SENSOR.UPGRADE_START");
        intent.putExtra("cn.bravalin.insaits2.SENSOR.UPGRADE_STATE", state);
        mActivity.sendBroadcast(intent);
    }

    /**
     * 结果回调
     */
    public interface UpgradeManagerCallback {
        /**
         * In the shown code this is only ever called with false, from the app dialog's cancel
         * button.
         */
        void onAppUpgradeResult(boolean success);

        void onSensorUpgradeResult(boolean success);

        /**
         * Called once per runSensorUpgrade, before the firmware file is checked or downloaded.
         */
        void onUpgrading();
    }

}
