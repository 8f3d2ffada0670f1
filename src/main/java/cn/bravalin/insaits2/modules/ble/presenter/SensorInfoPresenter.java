/*
 * Connects the sensor info screen to the sensor and the upgrade logic. Requests such as reading
 * details or renaming go out through SensorInfoHelper, and each response comes back through
 * mSensorHelperCallback and is forwarded to ISensorInfoView. A version response also runs the
 * upgrade check, which can enable the upgrade action. Nothing is registered in the constructor;
 * registerListener and unRegisterListener must be called in pairs by the owner.
 */
package cn.bravalin.insaits2.modules.ble.presenter;

import android.app.Activity;

import cn.bravalin.insaits2.modules.ble.helper.SensorInfoHelper;
import cn.bravalin.insaits2.modules.ble.ui.ISensorInfoView;
import cn.bravalin.insaits2.modules.upgrade.UpgradeManager;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.inter.BleStateListener;

/**
 * 设备信息的通信和处理类
 */
public class SensorInfoPresenter {

    protected Activity mActivity;
    protected SensorInfoHelper mSensorHelper;
    protected ISensorInfoView mISensorInfoView;
    protected UpgradeManager mUpgradeManager;
    /**
     * Set only by the version response and never cleared here, so once an upgrade is offered it
     * stays available for this presenter's lifetime.
     */
    protected boolean isRequestSensorUpgrade;

    public SensorInfoPresenter(Activity activity, ISensorInfoView iSensorInfoView) {
        mActivity = activity;
        mISensorInfoView = iSensorInfoView;
        mSensorHelper = new SensorInfoHelper(activity);
        mSensorHelper.setSensorHelperCallback(mSensorHelperCallback);
        mUpgradeManager = new UpgradeManager(activity);
        // Only the sensor upgrade result reaches the view; app upgrade results and progress are
        // ignored.
        mUpgradeManager.setUpgradeManagerCallback(new UpgradeManager.UpgradeManagerCallback() {
            @Override
            public void onSensorUpgradeResult(boolean isUpgradeSuccess) {
                if (mISensorInfoView != null) {
                    mISensorInfoView.onUpgradeResult(isUpgradeSuccess);
                }
            }
            @Override
            public void onAppUpgradeResult(boolean isSuccess) {

            }
            @Override
            public void onUpgrading() {

            }
        });
    }

    public void registerListener() {
        mSensorHelper.registerListener();
        BLEService.getInstance().registerBleStateListener(mBleStateListener);
    }

    public void unRegisterListener() {
        mSensorHelper.unRegisterListener();
        BLEService.getInstance().unregisterBleStateListener(mBleStateListener);
    }

    public void onGetSensorInfoAction() {
        mSensorHelper.sendGetSensorDetail();
    }

    /**
     * 固件升级响应
     */
    public void onClickUpgradeAction() {
        // Clicks do nothing until a version response has produced an upgrade check result of 2 or
        // 3.
        if (isRequestSensorUpgrade) {
            // The device currently connected in BLEService is the one handed to the upgrade.
            mUpgradeManager.setBluetoothDevice(BLEService.getInstance().getBleManager().getCurrentDevice());
            mUpgradeManager.runSensorUpgrade(false);
        }
    }

    /**
     * 修改设备名称
     */
    public void onEditSensorName(String newName) {
        mSensorHelper.sendSetName(newName);
    }

    /**
     * 监听蓝牙状态改变
     */
    protected BleStateListener mBleStateListener = new BleStateListener() {
        @Override
        public void onBleStateOn() {

        }

        @Override
        public void onBleStateOff() {
            // Turning Bluetooth off makes the view refresh its sensor state; turning it on does
            // nothing here.
            if (mISensorInfoView != null) {
                mISensorInfoView.onRefreshSensorState();
            }
        }

    };

    /**
     * 接收数据回调
     */
    private SensorInfoHelper.SensorHelperCallback mSensorHelperCallback = new SensorInfoHelper.SensorHelperCallback() {
        @Override
        public void onResponseSensorName(String name) {
            if (mISensorInfoView != null) {
                mISensorInfoView.onShowSensorName(name);
            }
        }

        @Override
        public void onResponseSensorStatus(int status) {
            if (mISensorInfoView != null) {
                mISensorInfoView.onShowSensorStatus(status);
            }
        }

        @Override
        public void onResponseBattery(int batteryValue) {
            if (mISensorInfoView != null) {
                mISensorInfoView.onShowBattery(batteryValue);
            }
        }

        @Override
        public void onResponseVersion(String version) {
            if (mISensorInfoView != null) {
                mISensorInfoView.onShowVersion(version);
            }
            // The check reads the firmware and hardware strings stored on the helper, not the
            // version argument, so it depends on the helper having filled both fields before this
            // callback.
            int result = mUpgradeManager.checkUpgrade(mSensorHelper.mFirmwareVersionStr, mSensorHelper.mHardwareVersionStr);
            // Any other result leaves the flag as it was and sends the view no false value, so an
            // earlier offer stays on screen.
            if (result == 2 || result == 3) {
                isRequestSensorUpgrade = true;
                if (mISensorInfoView != null) {
                    mISensorInfoView.onShowRequestUpgrade(true);
                }
            }
        }

        @Override
        public void onResponseUseTime(int lastChargingUseTime, int totalUseTime) {
            if (mISensorInfoView != null) {
                mISensorInfoView.onShowUseTime(lastChargingUseTime, totalUseTime);
            }
        }
    };
}
