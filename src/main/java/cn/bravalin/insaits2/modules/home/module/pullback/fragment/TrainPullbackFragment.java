/*
 * Runs one pullback training session on screen: a start countdown, a start request to the device,
 * a live count while training runs, and the move to the result screen. Events come from three
 * places: the CountdownView listener, the TrainView (through ITrainView) and the PullbackPresenter
 * (through IPullbackView). The fragment turns each event into a view change, a presenter call or a
 * Bluetooth reconnect dialog. When the link is down or a device step fails, showBleConnectConfirm
 * opens BleConnectActivity with a request code, and onActivityResult resumes the step that code
 * names. The flags isUserStop and isTrainEnd, guarded by mStopLock, decide whether the user's end
 * button or the timer finishes the session.
 */
package cn.bravalin.insaits2.modules.home.module.pullback.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.IPullbackView;
import cn.bravalin.insaits2.modules.home.module.pullback.ITrainView;
import cn.bravalin.insaits2.modules.home.module.pullback.TrainView;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.presenter.PullbackPresenter;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.view.BleStateImageView;
import cn.bravalin.insaits2.view.CountdownView;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.util.LogUtil;

/**
 * Must be created through newInstance, because setupCacheViews and onActivityCreated read
 * getArguments() without a null check.
 */
public class TrainPullbackFragment extends BaseFragment {
    /**
     * TRAIN_TYPE_INDEX holds the pullback type given to the presenter and to
     * TiptapEntity.getTrainTime; a non-zero TRAIN_USE_TIME marks a session being resumed.
     */
    private static String TRAIN_TYPE_INDEX = "type_index";
    private static String TRAIN_USE_TIME = "use_time";

    /**
     * Training category passed to the TrainView and to BaseTrainFragment.newInstance when leaving
     * this screen; it is separate from the pullback type held in the arguments.
     */
    protected int trainType = Constant.TRAIN_TYPE_PULL_BACK;

    /**
     * Fresh session: TRAIN_USE_TIME is absent and reads as 0, so the countdown runs first.
     */
    public static TrainPullbackFragment newInstance(int index) {
        Bundle 			args = new Bundle();
        args.putInt(TRAIN_TYPE_INDEX, index);
        TrainPullbackFragment fragment = new TrainPullbackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resumed session. For example, newInstance(t, 45) hides the countdown and starts the
     * TrainView with TiptapEntity.getTrainTime(t) and 45. Passing 0 for useTime behaves like the
     * one-argument form.
     */
    public static TrainPullbackFragment newInstance(int index, int useTime) {
        Bundle 			args = new Bundle();
        args.putInt(TRAIN_TYPE_INDEX, index);
        args.putInt(TRAIN_USE_TIME, useTime);
        TrainPullbackFragment fragment = new TrainPullbackFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train;
    }

    protected MyriadProBoldTextView 	mTitleTv;
    protected BleStateImageView 		mBleStateImg;
    protected CountdownView 			mCountdownView;
    protected TrainView 				mTrainView;

    /**
     * For a resumed session the countdown is hidden here, before onActivityCreated, so it never
     * appears. The skin 1 restyle uses the views found just above, so it has to come after the
     * lookups.
     */
    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mTitleTv = mCacheView.findViewById(R.id.tv_juggle_title);
        mBleStateImg = mCacheView.findViewById(R.id.img_ble_state);
        mCountdownView = mCacheView.findViewById(R.id.countdown_view);
        mTrainView = mCacheView.findViewById(R.id.trainView_content);
        int 		useTime = getArguments().getInt(TRAIN_USE_TIME, 0);
        if ( useTime != 0 ) {
            mCountdownView.setVisibility(View.GONE);
        }
        if ( BaseApp.getInstance().getSkinType() == 1 ) {
            toSkin1Type();
        }
    }

    /**
     * Alternate look for skin type 1; the four views must already have been looked up.
     */
    public void toSkin1Type() {
        mCacheView.findViewById(R.id.layout_train_root).setBackgroundResource(R.drawable.bg_main_activity);
        mCountdownView.toSkin1Type();
        mTrainView.toSkin1Type(1);
        mTitleTv.toNorwesterReqular();
        mTitleTv.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Created in onActivityCreated and set to null in onDestroy. The delayed thread in
     * onCountDownFinish reads it once and checks for null.
     */
    protected PullbackPresenter mPullbackPresenter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mTrainView.setITrainView(mITrainView);
        mTrainView.setTrainType(trainType);
        mPullbackPresenter = new PullbackPresenter(mIPullbackView, getPullbackType());
        setTitile();
        int			useTime = getArguments().getInt(TRAIN_USE_TIME, 0);
        if ( useTime != 0 ) {
            mTrainView.setVisibility(View.VISIBLE);
            mTrainView.startTrain(TiptapEntity.getTrainTime(getPullbackType()), useTime);
            mPullbackPresenter.onRecoveryData();
        } else {
            mCountdownView.setOnCountdownListener(mOnCountdownListener);
            mCountdownView.startCountdown();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE:
                // Reconnected before the start: the TrainView is hidden and reset and the
                // countdown restarts, so the start request is sent again when it ends.
                if ( resultCode == Activity.RESULT_OK ) {
                    mTrainView.setVisibility(View.GONE);
                    mTrainView.resetTrain();
                    mCountdownView.resetStart();
                } else {
                    switchFragment(BaseTrainFragment.newInstance(trainType), false);
                }
                break;
            case Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE:
                // Time ran out while the link was down: fetch the finished record now.
                if ( resultCode == Activity.RESULT_OK ) {
                    mPullbackPresenter.getFinishRecordData();
                } else {
                    switchFragment(BaseTrainFragment.newInstance(trainType), false);
                }
                break;
            case Constant.TRAIN_CONNECT_REQUEST_RECONNECT_CODE:
                if ( resultCode == Activity.RESULT_OK ) {
                    mPullbackPresenter.onReConnectAction();
                } else {
                    showBleConnectConfirm(R.string.connect_ble_cancel_turn_error, Constant.TRAIN_CONNECT_REQUEST_RECONNECT_CODE);
                }

                break;
            case Constant.TRAIN_CONNECT_REQUEST_SEND_END_CODE:
                // Repeats the end request the user made while disconnected.
                if ( resultCode == Activity.RESULT_OK ) {
                    mPullbackPresenter.onClickEndBtnAction();
                } else {
                    switchFragment(BaseTrainFragment.newInstance(trainType), false);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (mPullbackPresenter) {
            mPullbackPresenter.unregisterListener();
            mPullbackPresenter = null;
        }

        mTrainView.clearData();

    }


    /**
     * Returns 0 when there are no arguments, and also when the key is absent, since Bundle.getInt
     * defaults to 0.
     */
    public int getPullbackType() {
        return getArguments() != null ? getArguments().getInt(TRAIN_TYPE_INDEX) : 0;
    }

    /**
     * Zero-length array used only as the monitor that guards isUserStop and isTrainEnd. Both are
     * written from TrainView callbacks and, after a failed stop, from the UI thread.
     */
    protected byte[] mStopLock = new byte[0];


    /**
     * Set when the user presses end; cleared only when the stop request fails (onResponseStop).
     */
    protected boolean isUserStop;

    /**
     * Set when the training timer finishes and never cleared in this fragment, so a later end
     * press only unlocks the button.
     */
    protected boolean isTrainEnd;

    private ITrainView mITrainView = new ITrainView() {

        // User's end button. If the timer has already run out, the timer path owns the finish and
        // the press only unlocks the button. Otherwise the end request goes to the presenter. With
        // no link it goes to the reconnect dialog, whose SEND_END code repeats the request after a
        // successful reconnect.
        @Override
        public void onClickTrainEnd() {
            synchronized (mStopLock) {
                isUserStop = true;
                if (isTrainEnd) {
                    mTrainView.resetLockButton();
                } else {

                    if (!BLEService.getInstance().getBleManager().isConnected()) {
                        showBleConnectConfirm(R.string.connect_ble_tip_of_end_pullback, Constant.TRAIN_CONNECT_REQUEST_SEND_END_CODE);
                    } else {
                        mPullbackPresenter.onClickEndBtnAction();
                    }
                }

            }
        }

        @Override
        public void onCountDownFinish() {
            synchronized (mStopLock) {
                isTrainEnd = true;
                // While the user's end is under way (pressed and not failed), that path finishes
                // the session and this one does nothing.
                if (!isUserStop) {
                    if (!BLEService.getInstance().getBleManager().isConnected()) {
                        // With the GET_DATA code, a successful reconnect calls getFinishRecordData
                        // in onActivityResult.
                        showBleConnectConfirm(R.string.connect_ble_tip_of_end_pullback, Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE);
                    } else {
                        // The 300 ms delay runs off the UI thread, and the presenter may be
                        // destroyed meanwhile, hence the null check on one read of the field.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                PullbackPresenter presenter = mPullbackPresenter;
                                if (presenter != null) {
                                    presenter.onFinishTrainAction();
                                }
                            }
                        }).start();
                    }
                }
            }
        }
    };

    /**
     * Presenter callbacks. View updates are posted to the UI thread through getActivity() and
     * skipped when it returns null, that is, when the fragment is no longer attached.
     */
    private IPullbackView mIPullbackView = new IPullbackView() {
        @Override
        public void setPullbackCount(final int count) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTrainView.setTrainCount(count);
                    }
                });
            }
        }

        @Override
        public void onBleConnected() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBleStateImg.showBleConnected();
                    }
                });
            }
        }

        @Override
        public void onBleConnecting() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBleStateImg.showBleConnectAnim();
                    }
                });
            }
        }

        @Override
        public void onBleConnectFail() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBleStateImg.showBleConnectFail();
                    }
                });
            }
        }

        @Override
        public void onResponseStart(boolean isStart, final int time) {
            if ( isStart ) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCountdownView != null && mCountdownView.getVisibility() == View.VISIBLE) {
                            mCountdownView.playStartSound();
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCountdownView.getVisibility() == View.VISIBLE) {
                                        mCountdownView.setVisibility(View.GONE);
                                        mTrainView.setVisibility(View.VISIBLE);
                                        mTrainView.startTrain(time);
                                    }
                                }
                            });
                        }
                    }
                }).start();

            } else {
                showBleConnectConfirm(R.string.connect_ble_tip_before_start_pullback, Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE);

            }

        }

        @Override
        public void onResponseStop(boolean isSuccess) {
            // A failed stop unlocks the end button and leaves the end to the timer; if time had
            // already run out, the user is also sent to reconnect and fetch the final record (10002).
            if (!isSuccess) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mStopLock) {
                                isUserStop = false;
                            }
                            mTrainView.resetLockButton();

                            if (isTrainEnd) {
                                showBleConnectConfirm(R.string.connect_ble_tip_of_end_pullback, Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE);
                            }

                        }
                    });
                }
            }

        }

        @Override
        public void onBleClose() {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBleStateImg.showBleConnectFail();
                    }
                });
            }
        }

        @Override
        public void onShowTrainFinish(boolean isSuccess, final TrainEntity trainDataModel) {
            final Activity activity = getActivity();
            if (activity != null) {
                if (!isSuccess) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBleConnectConfirm(R.string.connect_ble_tip_of_end_pullback, Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE);
                        }
                    });

                } else {

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (mTrainView != null) {
                                mTrainView.playFinishSound();
                            }
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // true selects switchContentHideEnterBottom in switchFragment.
                                    switchFragment(TrainPullbackResultFragment.newInstance((PullbackEntity) trainDataModel), true);
                                }
                            });
                        }
                    }).start();
                }
            } else {
                LogUtil.e("TrainPullbackFragment", "结束训练失败 activity == null");
            }

        }
    };

    /**
     * Drives the fresh-session path once the start countdown ends; countdownStart needs no action.
     */
    private CountdownView.OnCountdownListener mOnCountdownListener = new CountdownView.OnCountdownListener() {

        @Override
        public void countdownStart() {
        }

        @Override
        public void countdownEnd() {
            // With no link, the OF_START dialog is shown, and a successful reconnect restarts the
            // countdown in onActivityResult.
            if (!BLEService.getInstance().getBleManager().isConnected()) {
                showBleConnectConfirm(R.string.connect_ble_tip_before_start_pullback, Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE);
            } else {
                mPullbackPresenter.onStartAction();
                // No start response within 10 seconds: ask the user to reconnect
                mCountdownView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCountdownView.getVisibility() == View.VISIBLE) {
                            showBleConnectConfirm(R.string.connect_ble_tip_before_start_pullback, Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE);
                        }
                    }
                }, 10000);
            }
        }
    };


    /**
     * Every reconnect prompt goes through here. It first disconnects the current link, then shows
     * a dialog that back and outside touches cannot dismiss. Accept opens BleConnectActivity with
     * requestCode, the code onActivityResult switches on. Cancel leaves for BaseTrainFragment.
     * With no activity attached nothing happens, not even the disconnect.
     */
    protected void showBleConnectConfirm(int messageResId, final int requestCode) {
        final Activity activity = getActivity();
        if (activity != null) {
            BLEService.getInstance().getBleManager().disconnect();
            AlertDialog.Builder 		builder = new AlertDialog.Builder(activity)
                    .setMessage(messageResId)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleConnectActivity.redirectToTrain(activity, requestCode);
                            dialog.dismiss();
                            // Hiding the countdown stops both its 10-second check and any late
                            // start answer from acting.
                            mCountdownView.setVisibility(View.GONE);
                        }
                    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switchFragment(BaseTrainFragment.newInstance(trainType), false);
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Shows the same title for every pullback type.
     */
    protected void setTitile() {
        int type = getPullbackType();
        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText(R.string.button_pull_back);
    }


    /**
     * Does nothing unless the host is MainActivity. isHideTop picks switchContentHideEnterBottom,
     * used for the result screen, over switchContent.
     */
    private void switchFragment(Fragment fragment, boolean isHideTop) {
        if ( getActivity() != null && getActivity() instanceof MainActivity ) {
            MainActivity 		mainActivity = (MainActivity) getActivity();
            if ( isHideTop ) {
                mainActivity.switchContentHideEnterBottom(fragment, null);
            } else {
                mainActivity.switchContent(fragment, null);
            }
        }
    }



}
