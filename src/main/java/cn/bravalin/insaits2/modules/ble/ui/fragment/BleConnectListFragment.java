/*
 * Lists BLE devices the user can connect to and hands the chosen one to a BleConnectListPresenter.
 * newInstance can store one device and a no-check flag in the arguments. makeAdapterInstance seeds
 * a ConnectListAdapter with that device, and later finds arrive through
 * onLoadFinished(DeviceEntity), which inserts them and re-sorts the list. The presenter is built
 * in onActivityCreated and released in onDestroy through unRegisterListener, so row clicks reach
 * it only between those two points. setIBleConnectView and setHideSkip must be called before
 * onActivityCreated, which reads both.
 */
package cn.bravalin.insaits2.modules.ble.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseListFragment;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.ble.presenter.BleConnectListPresenter;
import cn.bravalin.insaits2.modules.ble.ui.ConnectListAdapter;
import cn.bravalin.insaits2.modules.ble.ui.inter.IBleConnectView;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;
import cn.bravalin.wicore.ble.core.BLEService;

import java.util.ArrayList;
import java.util.List;

public class BleConnectListFragment extends BaseListFragment{

    private static final String EXTRA_IS_NOT_CHECK = "is_not_check";
    private static final String EXTRA_DEVICE = "device_object";
    protected BleConnectListPresenter mBleConnectListPresenter;
    private IBleConnectView mIBleConnectView;
    private MyriadProRegularTextView mSkipTvBtn;
    protected boolean isHideSkip;


    /**
     * When deviceEntiy is null no arguments are set at all, so isNotRequestCheck is dropped and
     * onActivityCreated falls back to false.
     */
    public static BleConnectListFragment newInstance(DeviceEntity deviceEntiy, boolean isNotRequestCheck) {

        Bundle args = null;
        BleConnectListFragment fragment = new BleConnectListFragment();
        if(deviceEntiy != null) {
            args = new Bundle();
            args.putParcelable(EXTRA_DEVICE, deviceEntiy);
            args.putBoolean(EXTRA_IS_NOT_CHECK, isNotRequestCheck);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void makeAdapterInstance() {
        DeviceEntity deviceEntiy = getDeviceEntiy();
        // Stays null when no device was passed, and the adapter is then created with a null list.
        List<DeviceEntity> deviceEntiys = null;
        if(deviceEntiy != null) {
            deviceEntiys = new ArrayList();
            deviceEntiys.add(deviceEntiy);
        }

        mAdapter = new ConnectListAdapter(getActivity(),deviceEntiys);
        ((ConnectListAdapter)mAdapter).setBleConnectAdapterListener(mBleConnectAdapterListener);
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.view_connect_result;
    }


    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        // toSkin1Type needs mSkipTvBtn to be assigned, so it runs only after this lookup.
        mSkipTvBtn = mCacheView.findViewById(R.id.tv_connect_skip);

        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }

    }

    /**
     * A second call finds the presenter already null and does nothing.
     */
    public void unRegisterListener(){
        if(mBleConnectListPresenter != null) {
            mBleConnectListPresenter.unregisterListener();
            mBleConnectListPresenter = null;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // isHideSkip is read only here, so calling setHideSkip after the activity is created has
        // no effect.
        if(isHideSkip)
            mSkipTvBtn.setVisibility(View.GONE);
        else {
            mSkipTvBtn.setVisibility(View.VISIBLE);
            mSkipTvBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mIBleConnectView.skipConnectAction();
                }
            });
        }
        // arguments are only set when a device was passed to newInstance
        mBleConnectListPresenter = new BleConnectListPresenter(getActivity(),getArguments() != null && getArguments().getBoolean(EXTRA_IS_NOT_CHECK));
        mBleConnectListPresenter.setIBleConnectView(mIBleConnectView);
    }


    @SuppressLint("ResourceType")
    public void toSkin1Type() {
        // Clears the list background and dividers, so skin-1 rows draw with no background and no
        // separators.
        mListView.setBackground(null);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        ((ImageView)mCacheView.findViewById(R.id.img_ball)).setImageResource(R.mipmap.pf2_pic_ball_140);
        MyriadProRegularTextView tipTv =   mCacheView.findViewById(R.id.tv_connect_list_tip);
        tipTv.toAriaNarrow();
        MyriadProBoldTextView titleTv =   mCacheView.findViewById(R.id.tv_connect_title);
        titleTv.toNorwesterReqular();
        titleTv.setTextColor(getResources().getColor(R.color.white));
        mSkipTvBtn.toNorwesterReqular();
        mSkipTvBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));
    }


    private ConnectListAdapter.BleConnectAdapterListener mBleConnectAdapterListener = new ConnectListAdapter.BleConnectAdapterListener() {
        @Override
        public void onClickListItem(DeviceEntity deviceEntiy) {
            // With Bluetooth off the user gets only a settings tip, and no connection attempt is
            // made.
            if (!BLEService.getInstance().isBleTurnOn()) {
                TipHelper.showTip(getActivity(), R.string.connect_ble_setting_tip);

            } else {
                // Depends on the presenter created in onActivityCreated; unRegisterListener sets
                // that field to null.
                mBleConnectListPresenter.onConnectDevice(deviceEntiy);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterListener();
    }

    @Override
    protected View getListFooterView() {
        return null;
    }

    @Override
    public void onLoadFinished(boolean isSuccess, ErrorCode errorCode, List results) {
        super.onLoadFinished(isSuccess, errorCode, results);
    }

    public DeviceEntity getDeviceEntiy() {
        // Returns null when newInstance got no device, because the arguments bundle is then
        // absent.
        return getArguments() != null ? (DeviceEntity) getArguments().getParcelable(EXTRA_DEVICE) : null;
    }

    /**
     * Ignored when the adapter has not been created yet; otherwise a duplicate device is skipped
     * and the list is re-sorted by RSSI.
     */
    public void onLoadFinished(DeviceEntity deviceEntiy) {
        if(mAdapter != null) {
            ((ConnectListAdapter)mAdapter).addDevice(deviceEntiy);
        }
    }

    public void setIBleConnectView(IBleConnectView IBleConnectView) {
        mIBleConnectView = IBleConnectView;
    }

    /**
     * Call before onActivityCreated; see the skip-button branch there.
     */
    public void setHideSkip(boolean isHide) {
        isHideSkip = isHide;
    }
}
