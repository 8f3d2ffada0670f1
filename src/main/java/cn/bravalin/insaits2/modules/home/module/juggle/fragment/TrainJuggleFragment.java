/*
 * Runs one juggle training screen: a start countdown, then the live count view, then the result
 * screen. Setup builds a JugglePresenter wired to the mIJuggleTrainView callbacks, through which
 * it reports BLE state, start and stop responses, counts and the finished record. Training ends
 * through either the timer callback or the end button, and isTrainEnd and isUserStop, guarded by
 * stopLock, decide which path acts. When the BLE link is missing, a dialog disconnects and opens
 * BleConnectActivity with a request code from 10001 to 10004; onActivityResult then resumes, ends
 * or leaves training by that code.
 */
package cn.bravalin.insaits2.modules.home.module.juggle.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.ble.BleConnectActivity;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.IJuggleTrainView;
import cn.bravalin.insaits2.modules.home.module.juggle.JuggleView;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.juggle.presenter.JugglePresenter;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.view.BleStateImageView;
import cn.bravalin.insaits2.view.CountdownView;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.wicore.ble.core.BLEService;
import cn.bravalin.wicore.ble.util.LogUtil;

public class TrainJuggleFragment extends BaseFragment {
	/**
	 * Argument keys. A nonzero value under TRAIN_USE_TIME means the session is resumed rather than
	 * started fresh.
	 */
	private static String TRAIN_TYPE_INDEX = "type_index";
	private static String TRAIN_USE_TIME = "use_time";
	
	protected CountdownView mCountdownView;
	protected BleStateImageView mBleStateImg;
	protected MyriadProBoldTextView mJuggleTitleTv;
	protected JuggleView mJuggleView;
	protected JugglePresenter mJugglePresenter;

	// 是否训练结束
	protected boolean isTrainEnd;
	// 是否用户主动结束
	protected boolean isUserStop;
	/**
	 * Zero-length array used only as the monitor that keeps the timer-end and user-stop paths from
	 * both acting on the two flags.
	 */
	protected byte[] stopLock = new byte[0];

	public static TrainJuggleFragment newInstance(int index) {
		Bundle bundle = new Bundle();
		bundle.putInt(TRAIN_TYPE_INDEX, index);
		TrainJuggleFragment fragment = new TrainJuggleFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Passing a nonzero useTime makes the fragment hide the countdown and resume the count view
	 * from that time.
	 */
	public static TrainJuggleFragment newInstance(int index, int useTime) {
		Bundle bundle = new Bundle();
		bundle.putInt(TRAIN_TYPE_INDEX, index);
		bundle.putInt(TRAIN_USE_TIME, useTime);
		TrainJuggleFragment fragment = new TrainJuggleFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getViewLayoutRes() {
		return R.layout.fragment_train;
	}

	@Override
	protected void setupCacheViews() {
		super.setupCacheViews();
		mJuggleTitleTv = (MyriadProBoldTextView) mCacheView
				.findViewById(R.id.tv_juggle_title);
		mBleStateImg = (BleStateImageView) mCacheView
				.findViewById(R.id.img_ble_state);
		mCountdownView = (CountdownView) mCacheView
				.findViewById(R.id.countdown_view);
		mJuggleView = (JuggleView) mCacheView
				.findViewById(R.id.juggleview_content);
		mJuggleView.setIJuggleTrainView(mIJuggleTrainView);
		mJuggleView.setJuggleType(getJuggleType());
		setJuggleTitile();

		if(BaseApp.getInstance().getSkinType() == 1) {
			toSkin1Type();
		}

		mJugglePresenter = new JugglePresenter(getActivity(), mIJuggleTrainView,
				getJuggleType());

		int useTime = getArguments().getInt(TRAIN_USE_TIME, 0);
		// Hides the countdown when resuming; onActivityCreated then starts the count view
		// directly.
		if (useTime != 0) {
			mCountdownView.setVisibility(View.GONE);
		}
	}

	/**
	 * Restyles the screen and recolours part of the title. For "Juggle 60s" (length 10) the span
	 * covers indices 6 to 8, " 60", leaving the final "s" plain. For "Freestyle" (length 9) it
	 * covers 4 to 8, "style". Any type other than 1 or 2 gets the 30s title.
	 */
	public void toSkin1Type() {
		mCacheView.findViewById(R.id.layout_train_root).setBackgroundResource(R.drawable.bg_main_activity);
		mCountdownView.toSkin1Type();
		mJuggleView.toSkin1Type();

		mJuggleTitleTv.setTextColor(getResources().getColor(R.color.white));
		mJuggleTitleTv.toNorwesterReqular();

		int juggleType = getJuggleType();
		SpannableString spannableString;
		switch (juggleType) {
			case 1:
				spannableString = new SpannableString("Juggle 60s");
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 6, spannableString.length() - 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mJuggleTitleTv.setText(spannableString);
				break;
			case 2:
				spannableString = new SpannableString("Freestyle");
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 4, spannableString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mJuggleTitleTv.setText(spannableString);
				break;
			default:
				spannableString = new SpannableString("Juggle 30s");
				spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#52EEFF")), 6, spannableString.length() - 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mJuggleTitleTv.setText(spannableString);
				break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int useTime = getArguments().getInt(TRAIN_USE_TIME, 0);
		if (useTime != 0) {
			mJuggleView.setVisibility(View.VISIBLE);
			mJuggleView.startJuggle(useTime);
			mJugglePresenter.onRecoveryData();
		} else {
			mCountdownView.startCountdown();
			mCountdownView.setOnCountdownListener(mOnCountdownListener);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the presenter under its own monitor. The timer thread copies mJugglePresenter
		// into a local and checks it for null before use.
		synchronized (mJugglePresenter) {
			mJugglePresenter.onUnRegisterListener();
			mJugglePresenter = null;
		}
		if(mBleStateImg != null) {
			mBleStateImg.timeoutInterrupt();
		}
		mJuggleView.clearData();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtil.d("TrainJuggleFragment", "requestCode=" + requestCode + " resultCode=" + resultCode);
		switch (requestCode) {
		case 10001:
			// 训练前连接
			if(resultCode == Activity.RESULT_OK) {
				mJuggleView.setVisibility(View.GONE);
				// Connected before start: the count view is hidden and reset and the countdown
				// restarts, so the start request is sent again when it ends.
				mJuggleView.resetJuggle();
				mCountdownView.resetStart();
			} else {
				switchFragment(BaseTrainFragment.newInstance(0), false);
			}
			break;
			
		case 10002:
			// 结束训练
			if(resultCode == Activity.RESULT_OK) {
				mJugglePresenter.onClickEndBtnAction();
			} else {
				switchFragment(BaseTrainFragment.newInstance(0), false);
			}
			break;
			
		case 10003:
			// 继续训练
			if(resultCode == Activity.RESULT_OK) {
				mJugglePresenter.onReConnectAction();
			} else {
				showBleConnectConfirm(R.string.connect_ble_cancel_turn_error, 10003);
			}
			break;
			
		case 10004:
			// 提示后结束
			if(resultCode == Activity.RESULT_OK) {
				mJugglePresenter.onClickEndBtnAction();
			} else {
				switchFragment(BaseTrainFragment.newInstance(0), false);
			}
			break;
		}
	}

	/**
	 * Returns 0 when there are no arguments. Values 0, 1 and 2 match the HALF, MINUTE and FREE
	 * ordinals.
	 */
	public int getJuggleType() {
		return getArguments() != null ? getArguments().getInt(TRAIN_TYPE_INDEX)
				: 0;
	}

	protected void setJuggleTitile() {
		int juggleType = getJuggleType();
		if (juggleType == 2) {
			mJuggleTitleTv.setText("Freestyle");
		} else if (juggleType == 1) {
			mJuggleTitleTv.setText("Juggle 60s");
		} else {
			mJuggleTitleTv.setText("Juggle 30s");
		}
	}
	
	private CountdownView.OnCountdownListener mOnCountdownListener = new CountdownView.OnCountdownListener() {

		@Override
		public void countdownStart() {
		}

		@Override
		public void countdownEnd() {
			if (!BLEService.getInstance().getBleManager().isConnected()) {
				showBleConnectConfirm(R.string.connect_ble_tip_before_start_train, 10001);
			} else {
				mJugglePresenter.onStartJuggleAction(true);

				mCountdownView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(mCountdownView.getVisibility() == View.VISIBLE) {
							showBleConnectConfirm(R.string.connect_ble_tip_before_start_train, 10001);
						}
					}
				}, 10000);
			}
		}
	};
	
	/**
	 * The presenter may call these from other threads, so each UI change is posted with
	 * runOnUiThread and skipped once the fragment has no activity.
	 */
	private IJuggleTrainView mIJuggleTrainView = new IJuggleTrainView() {
		
		@Override
		public void setJuggleCount(final int juggleCount) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mJuggleView.setJuggleCount(juggleCount);
					}
				});
			}
		}

		@Override
		public void onBleConnected() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mBleStateImg.showBleConnected();
					}
				});
			}
		}

		@Override
		public void onBleConnecting() {
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mBleStateImg.showBleConnectAnim(true);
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
		public void onResponseStart(boolean isStart) {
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
										mJuggleView.setVisibility(View.VISIBLE);
										mJuggleView.startJuggle();
									}
								}
							});
						}
					}
				}).start();
			} else {
				showBleConnectConfirm(R.string.connect_ble_tip_before_start_train, 10001);
			}
		}

		@Override
		public void onClickRoateBall() {
			mJugglePresenter.getCurrentData();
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
				if(!isSuccess) {
					activity.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							showBleConnectConfirm(R.string.connect_ble_tip_of_end_train, 10002);
						}
					});
				} else {
					
					new Thread(new Runnable() {
	
						@Override
						public void run() {
							if (mJuggleView != null) {
								mJuggleView.playFinishSound();
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									switchFragment(TrainJuggleResultFragment.newInstance((JuggleEntity) trainDataModel), true);
								}
							});
						}
					}).start();
				}
			} else {
				LogUtil.e("TrainJuggleFragment", "结束训练失败，activity==null");
			}
		}

		@Override
		public void onTrainCountdownFinish() {
			synchronized (stopLock) {
				isTrainEnd = true;
				if(!isUserStop) {
					if (!BLEService.getInstance().getBleManager().isConnected()) {
						showBleConnectConfirm(R.string.connect_ble_tip_of_end_train, 10002);
					} else {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								JugglePresenter presenter = mJugglePresenter;
								if (presenter != null) {
									presenter.onFinishTrainAction();
								}
							}
						}).start();
					}
				}				
			}
		}

		@Override
		public void onClickTrainEnd() {
			synchronized (stopLock) {
				isUserStop = true;
				if(isTrainEnd) {
					mJuggleView.resetLockButton();
				} else {
					if (!BLEService.getInstance().getBleManager().isConnected()) {
						showBleConnectConfirm(R.string.train_juggle_disconnect_tip, 10004);
					} else {
						mJugglePresenter.onClickEndBtnAction();
					}
				}
			}
		}

		@Override
		public void onResponseStopTrain(boolean isSuccess) {
			// A failed stop unlocks the end button again and leaves the end to the timer. If the
			// timer had already run out, the end-of-training dialog follows.
			if (!isSuccess ) {
				Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							synchronized (stopLock) {
								isUserStop = false;
							}
							mJuggleView.resetLockButton();
							if (isTrainEnd) {
								showBleConnectConfirm(R.string.connect_ble_tip_of_end_train, 10002);
							}
						}
					});
				}
			}
		}
	};
	
	/**
	 * Does nothing unless the host is a MainActivity. isHideTop selects
	 * switchContentHideEnterBottom instead of switchContent.
	 */
	private void switchFragment(Fragment fragment, boolean isHideTop) {
		if (getActivity() != null && getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			if (isHideTop) {
				mainActivity.switchContentHideEnterBottom(fragment, null);
			} else {
				mainActivity.switchContent(fragment, null);
			}
		}
	}
	
	/**
	 * Stops the BLE state image's timeout and drops the link before asking. The dialog cannot be
	 * cancelled, so the user must choose. Accept opens BleConnectActivity with requestCode, whose
	 * result comes back to onActivityResult, and hides the countdown. Cancel returns to the base
	 * training screen.
	 */
	protected void showBleConnectConfirm(int messageResId, final int requestCode) {
		Activity activity = getActivity();
		if(activity != null) {
			if(mBleStateImg != null) {
				mBleStateImg.timeoutInterrupt();
			}
			BLEService.getInstance().getBleManager().disconnect();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setMessage(messageResId)
            .setCancelable(false)
            .setPositiveButton(R.string.button_accept,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                        	BleConnectActivity.redirectToTrain(activity, requestCode);
                            dialog.dismiss();
                            mCountdownView.setVisibility(View.GONE);
                        }
                    }).setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                        	switchFragment(BaseTrainFragment.newInstance(0), false);
                        	dialog.dismiss();
                        }
                    });
			builder.show();
		}
	}
}
