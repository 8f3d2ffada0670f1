/*
 * Drives the kick screen: a put-ball guide animation plays, KickPresenter is told to start
 * kicking, and the presenter reports back through mIKickTrainView. Each kick report plays a sound
 * on a worker thread, then on the UI thread stores the KickEntity and throws the ball image up and
 * away. When the ball's spin/fade/shrink set ends, the screen switches to TrainKickResultFragment
 * with that entity. The back button and the back key both unregister the presenter, stop training
 * and return to BaseTrainFragment.newInstance(1).
 */
package cn.bravalin.insaits2.modules.home.module.kick.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.kick.presenter.KickPresenter;
import cn.bravalin.insaits2.modules.home.ui.fragment.BaseTrainFragment;
import cn.bravalin.insaits2.utils.Logger;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.utils.player.TrainKickSoundPlayer;
import cn.bravalin.insaits2.view.BleStateImageView;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

/**
 * Description:踢球动作Fragment
 */
public class TrainKickFragment extends BaseFragment {

	/**
	 * Argument key read by isRecoveryTrain. When true, the put-ball guide is skipped and kicking
	 * starts at once.
	 */
	protected static final String EXTRA_IS_RECOVERY_TRAIN = "is_recovery_train";

	protected View mPutballLayout;
	protected ImageView mLeftHandImg;
	protected ImageView mRrightHandImg;
	protected BleStateImageView mBleStateImg;
	protected MyriadProRegularTextView mPutBallTipTv;
	protected ImageView mArrowKickImg;
	protected ImageView mBallImg;
	protected MyriadProBoldTextView mGobackBtnTv;

	protected KickPresenter mKickPresenter;

	/**
	 * Shared length in ms for the entrance animations and the arrow pulse period.
	 */
	protected long DURATION_TIME_IN = 1000;
	/**
	 * Set on the UI thread just before the ball animation starts, and read by kickBallAnimEnd to
	 * build the result screen.
	 */
	protected KickEntity mKickEntity;

	public static TrainKickFragment newInstance() {
		return newInstance(false);
	}

	/**
	 * The flag is kept in the arguments Bundle, not in a field, so isRecoveryTrain reads it from
	 * there.
	 */
	public static TrainKickFragment newInstance(boolean isRecoveryTrain) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_IS_RECOVERY_TRAIN, isRecoveryTrain);
		TrainKickFragment fragment = new TrainKickFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getViewLayoutRes() {
		return R.layout.fragment_train_kick;
	}

	@Override
	protected void setupCacheViews() {
		super.setupCacheViews();

		// 放球视图组
		mPutballLayout = mCacheView.findViewById(R.id.layout_put_ball_guide);
		mBleStateImg = mCacheView.findViewById(R.id.img_ble_state);
		mPutBallTipTv = mCacheView.findViewById(R.id.tv_put_ball_tip);
		mBallImg = mCacheView.findViewById(R.id.img_ball);
		mLeftHandImg = mCacheView.findViewById(R.id.img_left_hand);
		mRrightHandImg = mCacheView.findViewById(R.id.img_right_hand);
		mGobackBtnTv = mCacheView.findViewById(R.id.tv_go_back_btn);
		mArrowKickImg = mCacheView.findViewById(R.id.img_arrow_kick);

		initListener();
		// mIKickTrainView is a field initializer, so it already exists here. Presenter callbacks
		// therefore reach this fragment's views, which are looked up just above.
		mKickPresenter = new KickPresenter(getActivity(), mIKickTrainView);
		
		// Skin type 1 replaces the root background, fonts, text colours and the ball and arrow
		// images.
		if (BaseApp.getInstance().getSkinType()==1) {
			toSkin1Type();
		}
	}

	public void toSkin1Type(){
		mCacheView.findViewById(R.id.layout_kick_root).setBackgroundResource(R.drawable.bg_main_activity);
		((MyriadProBoldTextView)mCacheView.findViewById(R.id.tv_kick_title)).toNorwesterReqular();
		((MyriadProBoldTextView)mCacheView.findViewById(R.id.tv_kick_title)).setTextColor(getResources().getColor(R.color.white));
		mPutBallTipTv.setBackgroundResource(R.mipmap.pf2_pic_dialogbox);
		mPutBallTipTv.toAriaNarrow();
		mPutBallTipTv.setTextColor(getResources().getColor(R.color.white));
		mBallImg.setImageResource(R.mipmap.pf2_pic_ball_140);
		mArrowKickImg.setImageResource(R.mipmap.pf2_ic_arrow_kick);
		mGobackBtnTv.toNorwesterReqular();
		mGobackBtnTv.setTextColor(getResources().getColor(R.color.white));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On a recovery start the hands are hidden, the arrow and tip appear and kicking starts at
		// once. Otherwise the put-ball animation runs first, and the tip and back button follow
		// 500 ms later.
		mKickPresenter.onReadyKickAction();

		if (isRecoveryTrain()) {
			mLeftHandImg.setVisibility(View.GONE);
			mRrightHandImg.setVisibility(View.GONE);
			showArrowKickAnim();
			showTipInAmin();
			showGobackInAmin();
			mKickPresenter.onStartKick();
		} else {
			showPutballInAmin();
			// Posting on the tip view runs the callback on the UI thread 500 ms later, halfway
			// through the 1000 ms put-ball animation.
			mPutBallTipTv.postDelayed(new Runnable() {
				@Override
				public void run() {
					showTipInAmin();
					showGobackInAmin();
				}
			}, 500);
		}

		// 初始化TipSound
		TrainKickSoundPlayer.getInstance();
	}

	public boolean isRecoveryTrain() {
		// Returns false when the fragment has no arguments, for example when it was built without
		// newInstance.
		return getArguments() != null ? getArguments().getBoolean(EXTRA_IS_RECOVERY_TRAIN) : false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is created in setupCacheViews, so it can still be null if the views were
		// never set up.
		if (mKickPresenter != null) {
			mKickPresenter.onUnRegisterListener();
		}
	}

	public void initListener() {
		mGobackBtnTv.setOnClickListener(mOnClickListener);
	}

	/**
	 * Fades the tip in while it slides down from 20% of its own height above into place over 1000
	 * ms. setAnimation attaches the set, and it runs when the view is next drawn.
	 */
	protected void showTipInAmin() {
		mPutBallTipTv.setVisibility(View.VISIBLE);
		final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(DURATION_TIME_IN);

		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(DURATION_TIME_IN);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(translateAnimation);
		mPutBallTipTv.setAnimation(animationSet);
	}

	protected void showGobackInAmin() {
		mGobackBtnTv.setVisibility(View.VISIBLE);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		// The back button fades in over 1500 ms, slower than the tip's 1000 ms.
		alphaAnimation.setDuration(1500);
		mGobackBtnTv.setAnimation(alphaAnimation);
	}

	/**
	 * Pulses between 20% and full opacity, reversing every 1000 ms with no end. onShowKickAnim
	 * stops it with clearAnimation. The repeat constants come from Animation through
	 * TranslateAnimation.
	 */
	protected void showArrowKickAnim() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
		alphaAnimation.setDuration(DURATION_TIME_IN);
		alphaAnimation.setRepeatCount(TranslateAnimation.INFINITE);
		alphaAnimation.setRepeatMode(TranslateAnimation.REVERSE);

		alphaAnimation.setInterpolator(new LinearInterpolator());
		mArrowKickImg.startAnimation(alphaAnimation);
		mArrowKickImg.setVisibility(View.VISIBLE);
	}

	protected void showPutballInAmin() {
		// The guide shrinks from 1.5x to normal size around its centre while it drops from 20% of
		// its height above.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		scaleAnimation.setDuration(DURATION_TIME_IN);

		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0);
		translateAnimation.setDuration(DURATION_TIME_IN);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(scaleAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Kicking starts only after the guide has finished, about 1000 ms after
				// onActivityCreated, while the hands slide away.
				leftHandOutAnim();
				rightHandOutAnim();
				mKickPresenter.onStartKick();
			}
		});
		mPutballLayout.setAnimation(animationSet);
	}

	/**
	 * Moves the left hand one full width to the left and half its height down over 500 ms, then
	 * hides it. Only this hand's end listener starts the arrow pulse, so the pulse is started
	 * once.
	 */
	protected void leftHandOutAnim() {
		// fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue,
		// toYType, toYValue
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLeftHandImg.setVisibility(View.GONE);
				showArrowKickAnim();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mLeftHandImg.startAnimation(translateAnimation);
		mLeftHandImg.setVisibility(View.VISIBLE);
	}

	/**
	 * The mirror of leftHandOutAnim, but its end listener only hides the hand.
	 */
	protected void rightHandOutAnim() {
		// fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue,
		// toYType, toYValue
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mRrightHandImg.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mRrightHandImg.startAnimation(translateAnimation);
		mRrightHandImg.setVisibility(View.VISIBLE);
	}

	protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_go_back_btn:
				// Same sequence as onClickKeyBack: stop callbacks, stop training, then show
				// BaseTrainFragment without the bottom-entry transition.
				mKickPresenter.onUnRegisterListener();
				mKickPresenter.onStopTrain();
				switchFragment(BaseTrainFragment.newInstance(1), false);
				break;
			}
		}
	};

	/**
	 * Every BLE callback hops to the UI thread before touching mBleStateImg. If the fragment is no
	 * longer attached (getActivity is null), the update is dropped.
	 */
	private IKickTrainView mIKickTrainView = new IKickTrainView() {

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
		public void onShowKickAnim(final KickEntity kickEntity) {
			// Plays the kick sound, then sleeps 300 ms on a worker thread so the sound leads the
			// ball animation without blocking the UI thread. If the sleep is interrupted, it is
			// cut short and the animation still runs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					TrainKickSoundPlayer.getInstance().playKickSound();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Stored before showKickBallAnim because the result screen is
								// built from this field when the animation ends.
								mKickEntity = kickEntity;
								showKickBallAnim();
								mPutBallTipTv.setVisibility(View.GONE);
								mArrowKickImg.setVisibility(View.GONE);
								// clearAnimation stops the endless arrow pulse; hiding the arrow
								// alone would leave it animating.
								mArrowKickImg.clearAnimation();
							}
						});
					}
				}
			}).start();
		}
	};

	public void showKickBallAnim() {
		parabola();
	}

	/**
	 * Moves the ball along a path measured from its window position, while a parallel set spins,
	 * fades and shrinks it. Both run for 500 ms.
	 */
	public void parabola() {
		long duration = 500;
		// 150 dp in pixels. At a density of 2.0 this is 300 px, and the traces below use that
		// value.
		final int moveDp = ScreenUtil.dip2px(getActivity(), 150);
		final int location[] = new int[2];
		mBallImg.getLocationInWindow(location);
		
		// 使用属性动画
		ValueAnimator valueAnimator = new ValueAnimator();

		valueAnimator.setDuration(duration);
		valueAnimator.setObjectValues(new PointF(location[0], location[1]));
		valueAnimator.setInterpolator(new LinearInterpolator());
		// 属性动画估值算法
		valueAnimator.setEvaluator(new TypeEvaluator<PointF>() {
			@Override
			public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
				Logger.e("Tr=================>", ""+fraction);
				PointF point = new PointF();
				if (fraction > 0.5) {
					point.x = (float) (location[0] + (1-fraction) * moveDp*1.2); // x方向匀速直线运动
				} else {
					point.x = (float) (location[0] + fraction * moveDp*1.2); // x方向匀速直线运动
				}
				point.y = location[1] - fraction * 3f * moveDp;
				return point;
			}
		});
		valueAnimator.start();
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				PointF point = (PointF) valueAnimator.getAnimatedValue();
				mBallImg.setX(point.x);
				mBallImg.setY(point.y);
			}
		});

		// Two full turns back to 0°, a fade to invisible and a shrink to 30%, all over the same
		// 500 ms as the path. The end of this set, not of the path, opens the result screen.
		AnimatorSet animatorSetGroup = new AnimatorSet();
		ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(mBallImg, "rotation", 720, 0);
		ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(mBallImg, "alpha",1,0);
		ObjectAnimator scaleAnimationX = ObjectAnimator.ofFloat(mBallImg, "scaleX", 1,0.3f);
		ObjectAnimator scaleAnimationY = ObjectAnimator.ofFloat(mBallImg, "scaleY", 1,0.3f);
		animatorSetGroup.setDuration(duration);
		animatorSetGroup.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				kickBallAnimEnd();
			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});
		animatorSetGroup.play(rotateAnimation).with(alphaAnimation).with(scaleAnimationX).with(scaleAnimationY);
		animatorSetGroup.start();

	}

	protected void kickBallAnimEnd() {
		// Passes the entity stored in onShowKickAnim, with the bottom-entry transition.
		switchFragment(TrainKickResultFragment.newInstance(mKickEntity), true);
	}

	/**
	 * Does nothing when the fragment is detached or its host is not MainActivity. isHideTop picks
	 * switchContentHideEnterBottom over switchContent.
	 */
	private void switchFragment(Fragment fragment, boolean isHideTop) {
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			if (isHideTop) {
				mainActivity.switchContentHideEnterBottom(fragment, null);
			} else {
				mainActivity.switchContent(fragment, null);
			}
		}
	}

	@Override
	public boolean onClickKeyBack() {
		mKickPresenter.onUnRegisterListener();
		mKickPresenter.onStopTrain();
		switchFragment(BaseTrainFragment.newInstance(1), false);

		return true;
	}
}
