/*
 * Runs a firmware update of a BLE sensor through the Nordic DFU library while showing a progress
 * dialog that cannot be cancelled. The constructor creates and shows that dialog. Callers set the
 * package path with setFilePath and register the progress listener so events can reach it, then
 * call sendStart with the target device. upgrade checks those inputs and starts DfuService.
 * Library events go to mDfuProgressListener, which moves the bar by percent. On completion, abort
 * or error it dismisses the dialog, notifies SensorUpgradeDialogListener and unregisters itself.
 */
package cn.bravalin.insaits2.modules.upgrade;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.wicore.ble.util.Const;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class SensorUpgradeDialog {

    protected Context mContext;
    protected ProgressDialog mProgressDialog;
    protected BluetoothDevice mSelectDevice;
    protected SensorUpgradeDialogListener mSensorUpgradeDialogListener;
    /**
     * Stays empty until setFilePath is called; upgrade treats an empty or null path as a failure.
     */
    protected String mFilePath = "";
    public static String TAG=SensorUpgradeDialog.class.getSimpleName();

    public SensorUpgradeDialog(Context context) {
        this.mContext = context;
        this.mProgressDialog = new ProgressDialog(this.mContext, R.style.MyDimdialog);
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setCancelable(false);
        this.mProgressDialog.setTitle(R.string.sensor_upgrade_title);
        this.mProgressDialog.setMax(100);
        this.mProgressDialog.setProgress(10);
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = this.mProgressDialog.getWindow().getAttributes();
        this.mProgressDialog.getWindow().setGravity(Gravity.TOP);
        layoutParams.y = ScreenUtil.dip2px(BaseApp.getInstance(), 310F);
        layoutParams.width = ScreenUtil.dip2px(BaseApp.getInstance(), 260F);
        this.mProgressDialog.getWindow().setAttributes(layoutParams);
        this.mProgressDialog.show();
        this.mProgressDialog.show();

    }

    /**
     * Stores the device and runs upgrade at once, so setFilePath has to be called first.
     */
    public void sendStart(BluetoothDevice selectDevice) {
        this.mSelectDevice = selectDevice;
        upgrade();
    }

    public void setFilePath(String pathValue) {
        this.mFilePath = pathValue;
    }

    /**
     * Both guards report onUpgradeFail and dismiss the dialog without starting DFU. If no listener
     * is set, the dismissal is the only visible effect.
     */
    public void upgrade() {
        if (this.mSelectDevice == null) {
            if (mSensorUpgradeDialogListener != null) {
                mSensorUpgradeDialogListener.onUpgradeFail();
            }
            this.mProgressDialog.dismiss();
            return;
        }
        if (TextUtils.isEmpty(this.mFilePath)) {
            if (mSensorUpgradeDialogListener != null) {
                mSensorUpgradeDialogListener.onUpgradeFail();
            }
            this.mProgressDialog.dismiss();
            return;
        }

        // Targets the device by address, carries its name, and asks the library to keep the
        // existing bond after the update.
        final DfuServiceInitiator starter = new DfuServiceInitiator(this.mSelectDevice.getAddress()).setDeviceName(this.mSelectDevice.getName()).setKeepBond(true);

        // Allows entering DFU mode without a button press, through the two custom UUIDs from
        // Const, with the DFU service's own status notification turned off.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        starter.setDisableNotification(true);

        starter.setCustomUuidsForExperimentalButtonlessDfu(
                Const.UUID_SERVICE_SENSOR_UPGRADE,
                Const.UUID_SERVICE_W_TO_DFU);
        // The same string is parsed as a Uri and also passed to setZip as its path, so it must
        // point to a zip package reachable by that path.
        Uri uri = Uri.parse(this.mFilePath);
        starter.setZip(uri, uri.getPath());
        // Starts the upgrade in DfuService in the background. Nothing here reports success;
        // results come back only through mDfuProgressListener.
        starter.start(mContext, DfuService.class);

    }

    /**
     * Without registration no progress or result callbacks arrive; stopDfu and finishDfu undo it.
     */
    public void registerDfuProgressListener() {
        DfuServiceListenerHelper.registerProgressListener(this.mContext, this.mDfuProgressListener);
    }

    public void unRegisterDfuProgressListener() {
        DfuServiceListenerHelper.unregisterProgressListener(this.mContext, this.mDfuProgressListener);
    }

    public void setSensorUpgradeDialogListener(SensorUpgradeDialogListener sensorUpgradeDialogListener) {
        this.mSensorUpgradeDialogListener = sensorUpgradeDialogListener;
    }

    public interface SensorUpgradeDialogListener {
        void onFinishUpgrade();

        void onUpgradeFail();

    }

/**
 * Most callbacks only log. onProgressChanged moves the bar, and completion, abort and error each
 * end the session.
 */
private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
    @Override
    public void onDeviceConnecting(final String deviceAddress) {
        Log.i(TAG, "onDeviceConnecting");
    }

    @Override
    public void onDeviceConnected(final String deviceAddress) {
        Log.i(TAG, "onDeviceConnected");
    }
    @Override
    public void onDfuProcessStarting(final String deviceAddress) {
        Log.i(TAG, "onDfuProcessStarting");
    }

    @Override
    public void onDfuProcessStarted(final String deviceAddress) {
        Log.i(TAG, "onDfuProcessStarted");
    }

    @Override
    public void onEnablingDfuMode(final String deviceAddress) {
        Log.i(TAG, "onEnablingDfuMode");
    }

    @Override
    public void onProgressChanged(final String deviceAddress, final int percent,
                                  final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
        Log.i(TAG, "onProgressChanged"+percent);
        // percent runs from 0 to 100 and the dialog max was set to 100, so a percent of 45 shows a
        // 45 percent bar with no scaling.
        mProgressDialog.setProgress(percent);
    }

    @Override
    public void onFirmwareValidating(final String deviceAddress) {
        Log.i(TAG, "onFirmwareValidating");
    }

    @Override
    public void onDeviceDisconnecting(final String deviceAddress) {
        Log.i(TAG, "onDeviceDisconnecting");
    }

    @Override
    public void onDeviceDisconnected(final String deviceAddress) {
        Log.i(TAG, "onDeviceDisconnected");
    }

    @Override
    public void onDfuCompleted(final String deviceAddress) {
        Log.i(TAG, "onDfuCompleted");
        finishDfu();

    }

    @Override
    public void onDfuAborted(final String deviceAddress) {
        Log.i(TAG, "onDfuAborted");
        // Aborts and errors are handled the same way: both count as a failed upgrade.
        stopDfu();

    }

    @Override
    public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
        Log.i(TAG, "onError");
        stopDfu();
    }

};

    /**
     * Shared ending for abort and error: dismiss, report onUpgradeFail, then unregister so that
     * later events do not reach this dialog.
     */
    protected void stopDfu() {
        this.mProgressDialog.dismiss();
        if (mSensorUpgradeDialogListener != null) {
            mSensorUpgradeDialogListener.onUpgradeFail();
        }
        unRegisterDfuProgressListener();
    }

    /**
     * Success ending: dismiss, report onFinishUpgrade, then unregister the progress listener.
     */
    protected void finishDfu() {
        this.mProgressDialog.dismiss();
        if (mSensorUpgradeDialogListener != null) {
            mSensorUpgradeDialogListener.onFinishUpgrade();
        }
        unRegisterDfuProgressListener();
    }
}
