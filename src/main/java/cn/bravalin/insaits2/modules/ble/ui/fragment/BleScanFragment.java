/*
 * Runs the BLE scan screen: it owns a BleScanPresenter, shows the spinning-ball animation through
 * ConnnectAnimViewHelper while scanning, and forwards found devices to a BleScanFragmentListener.
 * The presenter reports back through mIBleScanView: its start and stop callbacks switch to the UI
 * thread, and its error callback asks a host BleConnectActivity to prompt for Bluetooth. After
 * onActivityCreated the scan starts on a posted task, either at once or after the connect guide is
 * closed. The animation starts only if startScanDevice returns true. The skip button stops any
 * running animation and hands off to IBleConnectView.
 */
package cn.bravalin.insaits2.modules.ble.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.ble.entity.DeviceEntity;
import cn.bravalin.insaits2.modules.ble.presenter.BleScanPresenter;
import cn.bravalin.insaits2.modules.ble.ui.ConnectGuideView;
import cn.bravalin.insaits2.modules.ble.ui.ConnnectAnimViewHelper;
import cn.bravalin.insaits2.modules.ble.ui.inter.IBleConnectView;
import cn.bravalin.insaits2.modules.ble.ui.inter.IBleScanView;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

public class BleScanFragment extends BaseFragment{

    private BleScanPresenter mBleScanPresenter;
    private ConnnectAnimViewHelper mConnectViewHelper;
    private MyriadProRegularTextView mSkipTvBtn;
    protected BleScanFragmentListener mBleScanFragmentListener;
    /**
     * Callback handed to the presenter; the start and stop callbacks post their view work through
     * runOnUiThread and do nothing when the fragment has no activity.
     */
    protected IBleScanView mIBleScanView = new IBleScanView() {
        @Override
        public void showScanDevice() {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectViewHelper.startAnimation();

                    }
                });
            }
        }

        @Override
        public void showStopScanDevice() {
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mConnectViewHelper.stopAnimation();

                    }
                });
            }
        }

        @Override
        public void findDevice(DeviceEntity device) {
            // Unlike the start and stop callbacks, this one touches views on the calling thread,
            // and it runs even without an attached activity.
            mConnectViewHelper.setFindConnectDevice();
            if(mBleScanFragmentListener != null) {
                mBleScanFragmentListener.findDevice(device);
            }
        }

        @Override
        public void showError(ScanError scanError) {
            // Only BleClose is acted on, and only when the host is a BleConnectActivity; other
            // errors are dropped.
            switch (scanError) {
                case BleClose:
                    Activity activity = getActivity();
                    if(activity instanceof BleConnectActivity) {
                        BleConnectActivity connectActivity = (BleConnectActivity) activity;
                        connectActivity.showOpenBleDialog();
                    }
                    break;
                 default:
                     break;
            }
        }

        @Override
        public BleViewState getCurrentViewType() {
            Activity activity = getActivity();
            // Returns null when the host is missing or is another type of activity.
            return activity instanceof BleConnectActivity  ? ((BleConnectActivity)activity).getBleViewState() : null;

        }
    };
    private IBleConnectView mIBleConnectView;

    public static BleScanFragment newInstance() {

        BleScanFragment fragment = new BleScanFragment();
        return fragment;
    }


    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_ble_scan;
    }


    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mSkipTvBtn = mCacheView.findViewById(R.id.tv_connect_skip);
        // The helper is given the animation layout itself as its parent view.
        mConnectViewHelper = new ConnnectAnimViewHelper(getActivity(), mCacheView.findViewById(R.id.layout_connect_animation));
        ButterKnife.bind(this, mCacheView);
        // String.valueOf(1) + "_image" yields 1_image; getSharedElement returns this same view for
        // the host to use in a shared-element transition.
        ViewCompat.setTransitionName(mConnectViewHelper.getRootLayout(), String.valueOf(1) + "_image");
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    @SuppressLint("ResourceType")
    protected void toSkin1Type() {
        MyriadProBoldTextView titleTv =   mCacheView.findViewById(R.id.tv_connect_title);
        titleTv.toNorwesterReqular();
        titleTv.setTextColor(getResources().getColor(R.color.white));
        mSkipTvBtn.toNorwesterReqular();
        mSkipTvBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

        MyriadProRegularTextView guideTv =   mCacheView.findViewById(R.id.tv_connect_guide_1);
        guideTv.toAriaNarrow();
        guideTv.setTextColor(getResources().getColor(R.color.white));

        ((ImageView) mCacheView.findViewById(R.id.img_phone_btn)).setImageResource(R.mipmap.pf2_pic_phone);

        // The logo box is resized to 50 by 12 with a top margin of 50, each value passed through
        // ScreenUtil.dip2px, before the skin-1 logo image is set.
        ImageView logoImg =   mCacheView.findViewById(R.id.img_logo);
        RelativeLayout.LayoutParams logoImgParams = (RelativeLayout.LayoutParams)logoImg.getLayoutParams();
        logoImgParams.width = ScreenUtil.dip2px(BaseApp.getInstance(), 50);
        logoImgParams.height = ScreenUtil.dip2px(BaseApp.getInstance(), 12);
        logoImgParams.topMargin = ScreenUtil.dip2px(BaseApp.getInstance(), 50);
        logoImg.setLayoutParams(logoImgParams);
        logoImg.setImageResource(R.mipmap.pf2_insait);


    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSkipTvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping first keeps the animation from running on after the user skips; if the
                // connect view is unset, only the animation stops.
                if(mConnectViewHelper.isRunningAnimation()) {
                    mConnectViewHelper.stopAnimation();
                }
                if(mIBleConnectView != null) {
                    mIBleConnectView.skipConnectAction();
                }

            }
        });

        // Created before the posted task below, which needs it to start the scan.
        mBleScanPresenter = new BleScanPresenter(getActivity(),mIBleScanView);
        // Posting delays the guide check and the scan start until the view's message queue runs
        // the task, after onActivityCreated returns.
        mCacheView.post(new Runnable() {
            @Override
            public void run() {
                showScanByRequestGuide();
            }
        });
    }

    public void showScanByRequestGuide() {

        if(ConnectGuideView.isRequstShow(getActivity())) {
            setupGuide();
        } else {
            if (mBleScanPresenter.startScanDevice()) {
                mConnectViewHelper.startAnimation();
            }
        }
    }

    private void setupGuide() {
        // The scan waits until the guide window is closed through onClickCloseWnd.
        final ConnectGuideView guideView = ConnectGuideView.showGuideOrIgnore(getActivity());
        guideView.setConnectGuideCallBack(new ConnectGuideView.ConnectGuideCallBack() {
            @Override
            public void onClickCloseWnd() {
                if (mBleScanPresenter.startScanDevice()) {
                    mConnectViewHelper.startAnimation();
                }
            }
        });
    }

    public void hideSkipBtn() {
        // Needs setupCacheViews to have run, since mSkipTvBtn is assigned there.
        mSkipTvBtn.setVisibility(View.GONE);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This fragment's onDestroy does not call this method, so the presenter's listener stays
     * registered until a caller does; repeat calls do nothing.
     */
    public void unRegisterListener(){
        if (mBleScanPresenter != null) {
            mBleScanPresenter.unRegisterListener();
            mBleScanPresenter = null;
        }
    }


    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    public void setBleScanFragmentListener(BleScanFragmentListener bleScanFragmentListener) {
        mBleScanFragmentListener = bleScanFragmentListener;
    }

    public interface BleScanFragmentListener {
        void findDevice(DeviceEntity deviceEntiy);
    }

    /**
     * Same view that carries the 1_image transition name.
     */
    public View getSharedElement() {
        return mConnectViewHelper.getRootLayout();
    }

    public void setIBleConnectView(IBleConnectView IBleConnectView) {
        mIBleConnectView = IBleConnectView;
    }
}
