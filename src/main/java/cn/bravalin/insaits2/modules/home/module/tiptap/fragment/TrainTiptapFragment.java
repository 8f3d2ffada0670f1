/*
 * Runs one tip-tap training screen, where a TiptapPresenter drives the BLE device and reports back
 * through the ITiptabView callbacks. The normal path is: the start countdown ends, the presenter
 * starts the device, onResponseStart swaps the countdown for the timed TrainView, and then either
 * the timer ending or the user's end button sends the stop. onShowTrainFinish then opens the
 * result fragment. When a step fails because of BLE, a dialog opens BleConnectActivity with a
 * request code, and onActivityResult retries that step or falls back to BaseTrainFragment. A
 * nonzero use time skips the countdown and resumes the session from recovered data.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap.fragment;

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
import cn.bravalin.insaits2.modules.home.module.pullback.ITrainView;
import cn.bravalin.insaits2.modules.home.module.pullback.TrainView;
import cn.bravalin.insaits2.modules.home.module.tiptap.ITiptabView;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.presenter.TiptapPresenter;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.view.BleStateImageView;
import cn.bravalin.insaits2.view.CountdownView;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.util.LogUtil;

public class TrainTiptapFragment extends BaseFragment {

    /**
     * Argument key for the test type index. getTiptapType reads it, and TiptapEntity.getTrainTime
     * maps it to 60 or 30.
     */
    private static String TRAIN_TYPE_INDEX = "type_index";
    /**
     * Argument key for time already used. A value of 0 is treated the same as no value, meaning a
     * fresh start.
     */
    private static String TRAIN_USE_TIME = "use_time";

    protected TiptapPresenter mTiptapPresenter;

    protected BleStateImageView mBleStateImg;
    protected CountdownView mCountdownView;
    protected MyriadProBoldTextView mTitleTv;
    protected TrainView mTrainView;

    /**
     * This zero-length array serves only as the monitor. It keeps the end-button and timer-end
     * callbacks from interleaving while they read and set the two flags below.
     */
    protected byte[] mStopLock = new byte[0];
    /**
     * Set when the TrainView timer finishes. After that, the end button only resets its lock, and
     * a failed stop prompts a reconnect to fetch data.
     */
    protected boolean isTrainEnd;
    /**
     * Set when the user presses end, so the timer finish does not send a second stop.
     */
    protected boolean isUserStop;

    protected int currentTrainType = Constant.TRAIN_TYPE_TIP_TAP;

    public static TrainTiptapFragment newInstance(int index) {
        Bundle b = new Bundle();
        b.putInt(TRAIN_TYPE_INDEX, index);

        TrainTiptapFragment f = new TrainTiptapFragment();
        f.setArguments(b);

        return f;
    }

    /**
     * Used to resume a session. The countdown is hidden and the TrainView starts with the elapsed
     * time.
     */
    public static TrainTiptapFragment newInstance(int index, int useTime) {
        Bundle b = new Bundle();
        b.putInt(TRAIN_TYPE_INDEX, index);
        b.putInt(TRAIN_USE_TIME, useTime);

        TrainTiptapFragment f = new TrainTiptapFragment();
        f.setArguments(b);

        return f;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_train;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();

        mTitleTv = mCacheView.findViewById(R.id.tv_juggle_title);
        mBleStateImg = mCacheView.findViewById(R.id.img_ble_state);
        mCountdownView = mCacheView.findViewById(R.id.countdown_view);
        mTrainView = mCacheView.findViewById(R.id.trainView_content);
        // getArguments must be non-null here. Both newInstance methods set arguments, so this
        // holds when the fragment is built through them.
        int useTime = getArguments().getInt(TRAIN_USE_TIME, 0);
        if (useTime != 0) {
            mCountdownView.setVisibility(View.GONE);
        }
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    public void toSkin1Type() {
        mCacheView.findViewById(R.id.layout_train_root).setBackgroundResource(R.drawable.bg_main_activity);
        mCountdownView.toSkin1Type();
        mTrainView.toSkin1Type(0);
        mTitleTv.toNorwesterReqular();
        mTitleTv.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The presenter is created only now, after setupCacheViews has found the views. onDestroy
        // locks on it, so it must exist by the time the fragment is destroyed.
        mTiptapPresenter = new TiptapPresenter(mITiptabView, getTiptapType());
        mTrainView.setITrainView(mITrainView);
        mTrainView.setTrainType(currentTrainType);
        int useTime = getArguments().getInt(TRAIN_USE_TIME, 0);
        if (useTime != 0) {
            mTrainView.setVisibility(View.VISIBLE);
            // Passes the full test length and the time already used. For example, index 1 with
            // useTime 20 gives startTrain(60, 20).
            mTrainView.startTrain(TiptapEntity.getTrainTime(getTiptapType()), useTime);
            mTiptapPresenter.onRecoveryData();
        } else {
            // The listener is attached before starting, so countdownEnd is sure to reach this
            // fragment.
            mCountdownView.setOnCountdownListener(mOnCountdownListener);
            mCountdownView.startCountdown();
        }

        setTitile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code names the step a reconnect dialog interrupted: start, fetch final
        // data, reconnect, or send end. RESULT_OK retries that step. Any other result returns to
        // BaseTrainFragment, except for reconnect.
        switch (requestCode) {
            case Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The start is retried from the beginning: the TrainView is hidden and reset,
                    // and the countdown runs again, so countdownEnd calls onStartAction once more.
                    mTrainView.setVisibility(View.GONE);
                    mTrainView.resetTrain();
                    mCountdownView.resetStart();
                } else {
                    switchFragment(BaseTrainFragment.newInstance(currentTrainType), false);
                }
                break;
            case Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    mTiptapPresenter.getFinishRecordData();
                } else {
                    switchFragment(BaseTrainFragment.newInstance(currentTrainType), false);
                }
                break;

            case Constant.TRAIN_CONNECT_REQUEST_RECONNECT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    mTiptapPresenter.onReConnectAction();
                } else {
                    // If the reconnect is cancelled, the same dialog appears again with the same
                    // code. The user stays in this loop until they reconnect or press cancel in
                    // the dialog.
                    showBleConnectConfirm(R.string.connect_ble_cancel_turn_error, requestCode);
                }
                break;

            case Constant.TRAIN_CONNECT_REQUEST_SEND_END_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    mTiptapPresenter.onClickEndBtnAction();
                } else {
                    switchFragment(BaseTrainFragment.newInstance(currentTrainType), false);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is locked, unregistered and set to null. The background thread in
        // onCountDownFinish copies the field into a local and checks it for null, so it skips the
        // call after this point.
        synchronized (mTiptapPresenter) {
            mTiptapPresenter.unregisterListener();
            mTiptapPresenter = null;
        }

        mTrainView.clearData();
    }

    public int getTiptapType() {
        // Falls back to 0 (HALF's type) when there are no arguments or the key is missing.
        return getArguments() != null ? getArguments().getInt(TRAIN_TYPE_INDEX) : 0;
    }

    /**
     * Does nothing if the fragment is detached. Otherwise it drops the current BLE link, then
     * shows a dialog that cannot be dismissed without a choice. Accept launches
     * BleConnectActivity, whose result returns to onActivityResult under requestCode. Cancel
     * leaves for BaseTrainFragment.
     */
    protected void showBleConnectConfirm(final int messageResId, final int requestCode) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        BLEService.getInstance().getBleManager().disconnect();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BleConnectActivity.redirectToTrain(activity, requestCode);
                        dialog.dismiss();
                        // Hiding the countdown makes the 10-second visibility check in
                        // countdownEnd, and the swap in onResponseStart, skip their work.
                        mCountdownView.setVisibility(View.GONE);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchFragment(BaseTrainFragment.newInstance(currentTrainType), false);
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    protected void setTitile() {
        getTiptapType();

        mTitleTv.setVisibility(View.VISIBLE);
        mTitleTv.setText(R.string.button_tip_tap);
    }

    //*************************************************Listener*****************************************//

    private ITiptabView mITiptabView = new ITiptabView() {
        // Presenter callbacks may arrive off the UI thread. Each one posts its view change through
        // runOnUiThread and drops it when getActivity is null.
        @Override
        public void setTrainCount(final int count) {
            Activity activity = getActivity();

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
            Activity activity = getActivity();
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
            Activity activity = getActivity();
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
            Activity activity = getActivity();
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
            if (isStart) {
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
                // The device refused or failed to start, so the start-code reconnect dialog is
                // shown. Its OK result restarts the countdown.
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBleConnectConfirm(R.string.connect_ble_tip_before_start_tiptap, Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE);
                        }
                    });
                }
            }
        }

        @Override
        public void onResponseStop(boolean isSuccess) {
            if (!isSuccess) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTrainView.resetLockButton();
                            // The failed stop no longer counts as the user's stop, so the
                            // countdown end sends the stop again. A failed stop only prompts a
                            // reconnect after the time has run out.
                            isUserStop = false;
                            if (isTrainEnd) {
                                // After reconnecting, this code makes onActivityResult call
                                // getFinishRecordData to retrieve the finished record.
                                showBleConnectConfirm(R.string.connect_ble_tip_of_end_tiptap, Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onBleClose() {
            Activity activity = getActivity();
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
                            showBleConnectConfirm(R.string.connect_ble_tip_of_end_tiptap, Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE);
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
                            // Uses the activity captured before the thread started, not a fresh
                            // getActivity call.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switchFragment(TrainTiptapResultFragment.newInstance((TiptapEntity) trainDataModel), true);
                                }
                            });
                        }
                    }).start();
                }

            } else {
                LogUtil.e("TrainTiptapFragment", "结束训练失败 activity==null");
            }
        }
    };

    private ITrainView mITrainView = new ITrainView() {
        @Override
        public void onClickTrainEnd() {
            // Shares the lock with onCountDownFinish. Once the timer has ended, the stop is
            // already under way, so the button is only unlocked. If BLE is disconnected, the
            // send-end dialog runs onClickEndBtnAction after a successful reconnect.
            synchronized (mStopLock) {
                isUserStop = true;
                if (isTrainEnd) {
                    mTrainView.resetLockButton();
                    return;
                }

                if (!BLEService.getInstance().getBleManager().isConnected()) {
                    showBleConnectConfirm(R.string.connect_ble_tip_of_end_tiptap, Constant.TRAIN_CONNECT_REQUEST_SEND_END_CODE);
                    return;
                }
                mTiptapPresenter.onClickEndBtnAction();
            }
        }

        @Override
        public void onCountDownFinish() {
            // The timer end is recorded even when the user already stopped, so a later failed stop
            // prompts for the data. When still connected, the finish action runs on a worker
            // thread after 300 ms.
            synchronized (mStopLock) {
                isTrainEnd = true;
                if (isUserStop) {
                    return;
                }

                if (!BLEService.getInstance().getBleManager().isConnected()) {
                    showBleConnectConfirm(R.string.connect_ble_tip_of_end_tiptap, Constant.TRAIN_CONNECT_REQUEST_GET_DATA_CODE);
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The field is copied into a local because onDestroy may set it to
                            // null during the 300 ms wait.
                            TiptapPresenter presenter = mTiptapPresenter;
                            if (presenter != null) {
                                presenter.onFinishTrainAction();
                            }
                        }
                    }).start();
                }
            }
        }
    };

    private CountdownView.OnCountdownListener mOnCountdownListener = new CountdownView.OnCountdownListener() {
        @Override
        public void countdownStart() {
        }

        @Override
        public void countdownEnd() {
            // Without a connection, the user must reconnect before the device is asked to start.
            if (!BLEService.getInstance().getBleManager().isConnected()) {
                showBleConnectConfirm(R.string.connect_ble_tip_before_start_tiptap, Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE);
            } else {
                mTiptapPresenter.onStartAction();

                // If the train view has not started after 10s, ask the user to reconnect
                mCountdownView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCountdownView.getVisibility() == View.VISIBLE) {
                            showBleConnectConfirm(R.string.connect_ble_tip_before_start_tiptap, Constant.TRAIN_CONNECT_REQUEST_OF_START_CODE);
                        }
                    }
                }, 1000 * 10);
            }
        }
    };

    /**
     * Only works when the host is MainActivity, and otherwise silently does nothing. isHideTop
     * picks switchContentHideEnterBottom (used for the result screen) over switchContent.
     */
    private void switchFragment(Fragment fragment, boolean isHideTop) {
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            return;
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        if (isHideTop) {
            mainActivity.switchContentHideEnterBottom(fragment, null);
        } else {
            mainActivity.switchContent(fragment, null);
        }
    }
}
