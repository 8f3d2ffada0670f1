package cn.bravalin.insaits2.modules.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.ble.ui.fragment.BleConnectListFragment;
import cn.bravalin.insaits2.modules.ble.ui.fragment.BleScanFragment;
import cn.bravalin.insaits2.modules.ble.ui.inter.IBleConnectView;
import cn.bravalin.insaits2.modules.ble.ui.inter.IBleScanView;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.utils.TipHelper;

/**
 * 连接球：先扫描，找到球后列出，点选连接。
 * Opened plainly it leads to the main screen once connected or skipped; opened for a result it
 * answers RESULT_OK when a ball is connected. Opened for a training, skipping is not offered.
 */
public class BleConnectActivity extends AppCompatActivity implements IBleConnectView {

    private static final String EXTRA_MODE = "connect_mode";
    private static final int MODE_START = 0;
    private static final int MODE_RESULT = 1;
    private static final int MODE_TRAIN = 2;

    protected int mMode;
    protected BleScanFragment mBleScanFragment;
    protected BleConnectListFragment mBleConnectListFragment;
    protected IBleScanView.BleViewState mBleViewState = IBleScanView.BleViewState.Scan;
    protected AlertDialog mOpenBleDialog;

    public static void redirectTo(Context context) {
        context.startActivity(new Intent(context, BleConnectActivity.class));
    }

    public static void redirectToForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, BleConnectActivity.class).putExtra(EXTRA_MODE, MODE_RESULT), requestCode);
    }

    public static void redirectToTrain(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, BleConnectActivity.class).putExtra(EXTRA_MODE, MODE_TRAIN), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_connect);
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_START);
        mBleScanFragment = BleScanFragment.newInstance();
        mBleScanFragment.setIBleConnectView(this);
        mBleScanFragment.setBleScanFragmentListener(new BleScanFragment.BleScanFragmentListener() {
            @Override
            public void findDevice(DeviceEntity deviceEntiy) {
                showConnectList(deviceEntiy);
            }
        });
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_ble_connect_content, mBleScanFragment).commitNow();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the scan fragment's views exist once the activity has started
        if (mMode == MODE_TRAIN) {
            mBleScanFragment.hideSkipBtn();
        }
    }

    /**
     * The first ball found opens the list; later ones are added to it. The scan goes on behind.
     */
    protected void showConnectList(DeviceEntity deviceEntity) {
        if (mBleConnectListFragment == null) {
            mBleViewState = IBleScanView.BleViewState.Conect;
            mBleConnectListFragment = BleConnectListFragment.newInstance(deviceEntity, false);
            mBleConnectListFragment.setIBleConnectView(this);
            mBleConnectListFragment.setHideSkip(mMode == MODE_TRAIN);
            getSupportFragmentManager().beginTransaction().hide(mBleScanFragment)
                    .add(R.id.layout_ble_connect_content, mBleConnectListFragment).commitNow();
        } else {
            mBleConnectListFragment.onLoadFinished(deviceEntity);
        }
    }

    /**
     * Back to scanning, e.g. after a failed connection. May be called off the UI thread.
     */
    public void showScanWnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                mBleViewState = IBleScanView.BleViewState.Scan;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (mBleConnectListFragment != null) {
                    transaction.remove(mBleConnectListFragment);
                    mBleConnectListFragment = null;
                }
                transaction.show(mBleScanFragment).commitNow();
                mBleScanFragment.showScanByRequestGuide();
            }
        });
    }

    public void showOpenBleDialog() {
        if (mOpenBleDialog != null && mOpenBleDialog.isShowing()) {
            return;
        }
        mOpenBleDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.connect_ble_setting_tip)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    public IBleScanView.BleViewState getBleViewState() {
        return mBleViewState;
    }

    @Override
    public void skipConnectAction() {
        if (mMode == MODE_START) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void showConnectLoading() {
        TipHelper.showProgressDialog(this, R.string.LOADING, false);
    }

    @Override
    public void connectDeviceFail() {
        TipHelper.dismissProgressDialog();
    }

    @Override
    public void connectDeviceSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMode == MODE_START) {
                    startActivity(new Intent(BleConnectActivity.this, MainActivity.class));
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBleScanFragment.unRegisterListener();
    }
}
