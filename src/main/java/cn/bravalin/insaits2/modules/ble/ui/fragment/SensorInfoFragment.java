/*
 * Shows the connected BLE sensor's details, or a disconnected panel with a connect button,
 * depending on the BLE manager's connection flag. A presenter is created in onActivityCreated with
 * the ISensorInfoView callback object below. It pushes name, charge status, battery, version, use
 * times and upgrade results back through that object, which moves each update onto the UI thread
 * before touching views. Clicks on the connect, name-edit and upgrade views share one listener.
 * Connect opens BleConnectActivity for result with code 10001, and that result re-checks the
 * connection. Presenter and upgrade-dialog listeners are registered in onResume and removed in
 * onPause.
 */
package cn.bravalin.insaits2.modules.ble.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.NumberKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.ble.presenter.SensorInfoPresenter;
import cn.bravalin.insaits2.modules.ble.ui.ISensorInfoView;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.upgrade.DownFileDialog;
import cn.bravalin.insaits2.modules.upgrade.SensorUpgradeDialog;
import cn.bravalin.insaits2.utils.TimeUtil;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.insaits2.view.BatteryProgressBar;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.wicore.ble.core.BLEService;

public class SensorInfoFragment extends BaseFragment {

    /**
     * The disconnected panel and the info panel are shown one at a time; showDisplay keeps exactly
     * one of them visible.
     */
    protected View mDisconnectLayout;
    protected View mSensorInfoLayout;
    protected MyriadProBoldTextView mConnectTvBtn;
    protected TextView mSensorNameTv;
    protected ImageView mSensorNameEditImg;
    protected BatteryProgressBar mBatteryProgressBar;
    protected TextView mSensorStatusTv;
    protected TextView mSensorTotalUseTimeTv;
    protected TextView mSensorLastChargingUseTimeTv;
    protected TextView mSensorVersionTv;
    protected TextView mUpgradeTipTv;
    protected MyriadProBoldTextView mUpgradeTvBtn;
    protected SensorUpgradeDialog mSensorUpgradeDialog;
    protected SensorInfoPresenter mSensorInfoPresenter;
    /**
     * Non-null while an upgrade result dialog is on screen; resultUpgradeDialog uses it to show at
     * most one such dialog, and each dialog button resets it to null.
     */
    protected AlertDialog resultAlertDialog;
    protected DownFileDialog mDownFileDialog;

    public static SensorInfoFragment newInstance() {
        SensorInfoFragment fragment = new SensorInfoFragment();
        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_sensor_detail;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mDisconnectLayout = mCacheView.findViewById(R.id.layout_sensor_disconnect);
        mSensorInfoLayout = mCacheView.findViewById(R.id.layout_sensor_info_content);
        mConnectTvBtn = mCacheView.findViewById(R.id.tv_sensor_connect_btn);
        mSensorNameTv = mCacheView.findViewById(R.id.tv_sensor_name);
        mSensorNameEditImg = mCacheView.findViewById(R.id.img_sensor_edit_btn);
        mBatteryProgressBar = mCacheView.findViewById(R.id.progressBar_sensor_battery);
        // Sets the bar's maximum to 100, the scale against which onShowBattery later sets values.
        mBatteryProgressBar.setMax(100f);
        mSensorStatusTv = mCacheView.findViewById(R.id.tv_sensor_status);
        mSensorTotalUseTimeTv = mCacheView.findViewById(R.id.tv_sensor_use_time);
        mSensorLastChargingUseTimeTv = mCacheView.findViewById(R.id.tv_sensor_last_charging_use_time);
        mSensorVersionTv = mCacheView.findViewById(R.id.tv_sensor_version);
        mUpgradeTipTv = mCacheView.findViewById(R.id.tv_sensor_version_tip);
        mUpgradeTvBtn = mCacheView.findViewById(R.id.btn_sensor_upgrade);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mConnectTvBtn.setOnClickListener(mOnClickListener);
        mSensorNameEditImg.setOnClickListener(mOnClickListener);
        mUpgradeTvBtn.setOnClickListener(mOnClickListener);
        // The presenter must exist before showDisplay runs, because showDisplay(true) calls
        // mSensorInfoPresenter.onGetSensorInfoAction().
        mSensorInfoPresenter = new SensorInfoPresenter(getActivity(), mISensorInfoView);
        // Picks the starting panel from the connection state at the moment the activity is
        // created.
        showDisplay(BLEService.getInstance().getBleManager().isConnected());

        // Skin type 1 switches to the alternate images and colours; any other value keeps the
        // layout's defaults.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * Replaces backgrounds, ball images, button drawable, edit icon, upgrade button font and tip
     * colour; it uses the cached views, so it can only run after setupCacheViews.
     */
    public void toSkin1Type() {
        mCacheView.findViewById(R.id.layout_senor_info_root).setBackground(null);
        mCacheView.findViewById(R.id.layout_sensor_disconnect).setBackground(null);
        ((ImageView) mCacheView.findViewById(R.id.img_ball)).setImageResource(R.mipmap.pf2_ball_border_140);
        ((ImageView) mCacheView.findViewById(R.id.img_ball2)).setImageResource(R.mipmap.pf2_pic_ball_140);
        mConnectTvBtn.setBackgroundResource(R.drawable.sl_btn_47dee4);

        mSensorNameEditImg.setImageResource(R.mipmap.pf2_ic_edit);

        mUpgradeTvBtn.toNorwesterReqular();
        mUpgradeTipTv.setTextColor(Color.parseColor("#A0E5ECEF"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10001 is handled, and only RESULT_OK refreshes the panels, so backing
        // out of the connect screen leaves the current panel as it was.
        switch (requestCode) {
            // request code used when opening the connect screen
            case 10001:
                if (resultCode == Activity.RESULT_OK) {
                    showDisplay(BLEService.getInstance().getBleManager().isConnected());
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null guards let these hooks run safely before the dialog or presenter has been created.
        if (mSensorUpgradeDialog != null) {
            mSensorUpgradeDialog.registerDfuProgressListener();
        }
        if (mSensorInfoPresenter != null) {
            mSensorInfoPresenter.registerListener();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSensorUpgradeDialog != null) {
            mSensorUpgradeDialog.unRegisterDfuProgressListener();
        }
        if (mSensorInfoPresenter != null) {
            mSensorInfoPresenter.unRegisterListener();
        }
    }

    @Override
    public boolean onClickKeyBack() {
        return false;
    }

    protected void showDisplay(boolean isShow) {
        if (isShow) {
            mSensorInfoLayout.setVisibility(View.VISIBLE);
            mDisconnectLayout.setVisibility(View.GONE);
            // The name is shown at once from the manager's short name; the other fields arrive
            // later through the callbacks after the presenter fetches them.
            showSensorName(BLEService.getInstance().getBleManager().getDeviceShortName());
            mSensorInfoPresenter.onGetSensorInfoAction();
        } else {
            mSensorInfoLayout.setVisibility(View.GONE);
            mDisconnectLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty or null short name falls back to the full BLE name; otherwise the fixed prefix is
     * added, so a short name "A1" is shown as the prefix, a space and A1.
     */
    protected void showSensorName(String name) {
        if (TextUtils.isEmpty(name)) {
            mSensorNameTv.setText(BLEService.getInstance().getBleManager().getBleName());
        } else {
            mSensorNameTv.setText("G-SPTDC " + name);
        }
    }


    /**
     * Only status 1 means charging; any other value, including 0 or negatives, shows the connected
     * text.
     */
    protected void showSensorStatus(int status) {
        if (status == 1) {
            mSensorStatusTv.setText(R.string.sensor_Charging);
        } else {
            mSensorStatusTv.setText(R.string.sensor_Connected);
        }
    }

    protected void inputTitleDialog() {
        final EditText inputEdit = new EditText(getActivity());
        inputEdit.setFocusable(true);
        // The phone input class affects which soft keyboard is requested; the key listener below
        // decides which characters are accepted.
        inputEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        DigitsKeyListener numericOnlyListener = new DigitsKeyListener(false, true);
        inputEdit.setKeyListener(numericOnlyListener);
        // This listener replaces the one set just above. The field therefore accepts only ASCII
        // digits and letters, and rejects characters such as spaces, hyphens or accented letters.
        inputEdit.setKeyListener(new NumberKeyListener() {
            @Override
            protected char[] getAcceptedChars() {
                String typeChars = "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM";
                return typeChars.toCharArray();
            }

            @Override
            public int getInputType() {
                return InputType.TYPE_CLASS_PHONE;
            }
        });
        // setMaxEms limits the field's width, not the number of characters, so the length rule is
        // checked on the OK click instead.
        inputEdit.setMaxEms(12);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.sensor_info_name))
                .setMessage(R.string.sensor_input_name_tip)
                .setView(inputEdit)
                .setNegativeButton(getString(R.string.button_cancel),// 设置取消按钮
                        null);
        builder.setPositiveButton(getString(R.string.button_ok),// 设置确定按钮
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputName = inputEdit.getText().toString();
                        // A name of 13 or more characters gets a warning and is not sent; a name
                        // of 0 to 12 characters, including an empty one, goes to the presenter.
                        if (inputName.length() > 12) {
                            TipHelper.showWarnTip(getActivity(), R.string.sensor_error_name_length);
                        } else {
                            mSensorInfoPresenter.onEditSensorName(inputName);
                            dialog.dismiss();
                        }
                    }
                });

        builder.show();
    }

    /**
     * Synchronized together with the null check, so only one result dialog exists at a time. A
     * call made while one is showing is dropped, for example a failure message arriving while the
     * completion dialog is open. The dialog cannot be cancelled, so the user must press a button.
     * With isRequestConnect, Accept reopens the connect screen.
     */
    public synchronized void resultUpgradeDialog(int resId, boolean showCancel, final boolean isRequestConnect) {
        if (resultAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(resId).setCancelable(false).setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isRequestConnect) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            // Runs the connect action on the UI thread and only while the fragment
                            // still has an activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onClickConnectAction();
                                }
                            });
                        }
                    }
                    // Cleared after the button is handled, so the next call to resultUpgradeDialog
                    // can show a new dialog.
                    resultAlertDialog = null;
                }
            });
            if (showCancel) {
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resultAlertDialog = null;
                        // Cancelling is reported to the user as a failed upgrade.
                        TipHelper.showWarnTip(getActivity(), R.string.upgrade_failed);
                    }

                });
            }
            resultAlertDialog = builder.show();
        }
    }

    /**
     * One listener for the connect, name-edit and upgrade views, chosen by view id; any other id
     * does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_sensor_connect_btn:
                    onClickConnectAction();
                    break;
                case R.id.img_sensor_edit_btn:
                    inputTitleDialog();
                    break;
                case R.id.btn_sensor_upgrade:
                    onClickUpgradeAction();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onClickConnectAction() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
        }

        // Code 10001 is the request code that onActivityResult checks to refresh the panels after
        // connecting.
        BleConnectActivity.redirectToForResult(getActivity(), 10001);
    }

    protected void onClickUpgradeAction() {
        // The presenter decides what an upgrade click does; the fragment only learns the outcome
        // through onUpgradeResult and onShowRequestUpgrade.
        mSensorInfoPresenter.onClickUpgradeAction();
    }

    /**
     * true shows the upgrade button with the update tip; false hides it and shows the plain
     * version tip.
     */
    protected void setUpgradeButton(boolean isShow) {
        if (isShow) {
            mUpgradeTvBtn.setVisibility(View.VISIBLE);
            mUpgradeTipTv.setText(R.string.sensor_info_version_update_tip);
        } else {
            mUpgradeTipTv.setText(R.string.sensor_info_version_tip);
            mUpgradeTvBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Receives the presenter's results. Each method drops the update when getActivity() is null,
     * as it is when the fragment is detached. Otherwise it posts the view change with
     * runOnUiThread, so views are only changed on the UI thread whichever thread the presenter
     * calls from.
     */
    private ISensorInfoView mISensorInfoView = new ISensorInfoView() {

        @Override
        public void onShowSensorName(final String name) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSensorName(name);
                    }
                });
            }
        }

        @Override
        public void onShowSensorStatus(final int status) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSensorStatus(status);
                    }
                });
            }
        }

        @Override
        public void onShowBattery(final int batteryValue) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBatteryProgressBar.setProcess(batteryValue);
                    }
                });
            }
        }

        @Override
        public void onShowVersion(final String version) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSensorVersionTv.setText(version);
                    }
                });
            }
        }

        @Override
        public void onShowUseTime(final int lastChargingUseTime, final int totalUseTime) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both durations go through the same TimeUtil formatter; total use time
                        // fills the first view and use time since the last charge fills the
                        // second.
                        mSensorTotalUseTimeTv.setText(TimeUtil.stringToHMIN(totalUseTime));
                        mSensorLastChargingUseTimeTv.setText(TimeUtil.stringToHMIN(lastChargingUseTime));
                    }
                });
            }
        }

        @Override
        public void onShowRequestUpgrade(final boolean isRequest) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUpgradeButton(isRequest);
                    }
                });
            }
        }

        @Override
        public void onUpgradeResult(final boolean isSuccess) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On success, Accept reopens the connect screen, the upgrade button is
                        // hidden and the disconnected panel is shown. On failure, only a dialog
                        // appears, with no reconnect request.
                        if (isSuccess) {
                            resultUpgradeDialog(R.string.upgrade_completed, false, true);
                            setUpgradeButton(false);
                            showDisplay(false);
                        } else {
                            resultUpgradeDialog(R.string.upgrade_failed, false, false);
                        }
                    }
                });
            }

        }

        @Override
        public void onRefreshSensorState() {
            showDisplay(BLEService.getInstance().getBleManager().isConnected());
        }
    };


}
