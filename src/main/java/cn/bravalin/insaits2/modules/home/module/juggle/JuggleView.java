/*
 * Custom vertical LinearLayout that drives the juggling training screen. It runs a count-up timer,
 * spins a progress ring and, in freestyle, counter-rotating rings and a ball. It shows the juggle
 * count, stepping it up one at a time outside freestyle. Ball taps and the slide-to-finish button
 * are forwarded to an IJuggleTrainView. Callers set the type and the listener before startJuggle;
 * resetJuggle or clearData cancels the timer. mCurrentCount, mNewJuggleCount and isCountAddRunning
 * are shared between the UI thread and a background counting thread.
 */
package cn.bravalin.insaits2.modules.home.module.juggle;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.utils.TimeUtil;
import cn.bravalin.insaits2.utils.player.TrainSoundPlayer;
import cn.bravalin.insaits2.view.LockSeekButton;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

/**
 * 顶颠view
 */
public class JuggleView extends LinearLayout {
    /**
     * 整个过程的图标
     */
    private ImageView mRotateImg;
    /**
     * 每次顶起之后的数量
     */
    private MyriadProBoldTextView mJuggleCountTv;
    /**
     * 倒计时时间
     */
    private MyriadProBoldTextView mCountdownTimeTv;
    /**
     * Rotating rings behind the ball. Ring 2 is shown and animated only when the skin type is 0;
     * ring 3 is used in every skin.
     */
    private ImageView mRotateBallBgImg3;
    private ImageView mRotateBallBgImg2;
    private ImageView mRoateBallImg;

    /**
     * 滑动解锁按钮
     */
    protected LockSeekButton mLockSeekButton;

    /**
     * 外层开始的回调
     */
    protected IJuggleTrainView mIJuggleTrainView;

    /**
     * 顶颠类型
     */
    protected int mJuggleType;
    /**
     * 是否结束最后倒计时
     */
    protected boolean isPlayFinishCountdown;

    /**
     * 倒计时
     */
    protected CountDownTimer mCountDownTimer;

    /**
     * 滚动时的图标
     */
    protected Animation mRotateAnimation;

    /**
     * 滚动球的反向旋转
     */
    protected Animation mRoateReverseAnimation;

    /**
     * 自由模式下的背景图 1 2 随着皮肤的改变变化
     */
    protected int mFreeStyleImgRes;

    /**
     * Bound to the thread that builds the view. The counting thread and the delayed freestyle
     * restart post their UI updates through it.
     */
    protected Handler mHandler = new Handler();

    /**
     * 当前是否在递增个数动画中
     */
    private boolean isCountAddRunning;
    /**
     * 当前顶个
     */
    private int mCurrentCount;
    /**
     * 新的顶个
     */
    private int mNewJuggleCount;

    /**
     * 解锁的监听器
     */
    private LockSeekButton.OnLockSeekButtonListener mOnLockSeekButtonListener = new LockSeekButton.OnLockSeekButtonListener() {
        @Override
        public void onLocked() {
            if (mIJuggleTrainView != null) {
                mIJuggleTrainView.onClickTrainEnd();
            }
        }
    };

    public JuggleView(Context context) {
        this(context, null);
    }

    public JuggleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * The layout is inflated with attachToRoot true, so the inflated root is this view itself.
     */
    public JuggleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.TOP);

        View view = LayoutInflater.from(context).inflate(R.layout.view_train_juggle, this, true);
        mRotateImg = view.findViewById(R.id.img_roate_process);
        mJuggleCountTv = view.findViewById(R.id.tv_juggle_count);
        mCountdownTimeTv = view.findViewById(R.id.tv_juggle_countdown_time);
        mRotateBallBgImg3 = view.findViewById(R.id.img_juggle_rotate_bg3);
        mRotateBallBgImg2 = view.findViewById(R.id.img_juggle_rotate_bg2);
        mRoateBallImg = view.findViewById(R.id.img_juggle_rotate_ball);
        mLockSeekButton = view.findViewById(R.id.lockseekbtn_juggle_finish);

        // 60 full turns over 60,000 ms gives one turn per second, and with a linear interpolator
        // and infinite repeat the ring spins at a steady rate.
        mRotateAnimation = new RotateAnimation(0.0f, 360.0f * 60,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setDuration(1000 * 60);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mFreeStyleImgRes = R.mipmap.ic_freestyle_l;
    }

    /**
     * Switches the images, fonts and colours to the alternate skin. It also replaces
     * mFreeStyleImgRes, so a later freestyle startJuggle shows the new ring image.
     */
    public void toSkin1Type() {
        mRoateBallImg.setImageResource(R.mipmap.pf2_pic_ball_70);
        findViewById(R.id.layout_process_content).setBackgroundResource(R.mipmap.pf2_bg_circle_j);
        mFreeStyleImgRes = R.mipmap.pf2_pic_circle_j;
        mRotateImg.setImageResource(R.mipmap.pf2_pic_circle_j);
        mRotateBallBgImg3.setImageResource(R.mipmap.pf2_pic_circle_f);
        // The cast requires ring 3's parent in the layout to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRotateBallBgImg3.getLayoutParams();
        layoutParams.width = ScreenUtil.dip2px(BaseApp.getInstance(), 150f);
        layoutParams.height = layoutParams.width;
        mRotateBallBgImg3.setLayoutParams(layoutParams);
        mJuggleCountTv.toNorwesterReqular();
        mJuggleCountTv.setTextColor(getResources().getColor(R.color.white));
        mCountdownTimeTv.toNorwesterReqular();
        mCountdownTimeTv.setTextColor(getResources().getColor(R.color.blue_6BDEFF));
    }

    /**
     * Android calls this only when the view is itself inflated from XML, so a JuggleView built
     * with new gets no click or unlock listeners.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLockSeekButton.setOnLockSeekButtonListener(mOnLockSeekButtonListener);
        mRotateBallBgImg3.setOnClickListener(mOnClickListener);
        mRoateBallImg.setOnClickListener(mOnClickListener);
        // Called only for its side effect; the returned instance is discarded.
        TrainSoundPlayer.getInstance();
    }

    /**
     * Tapping either the ring or the ball notifies the outer view and then shows the count in
     * place of the spinning ball.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_juggle_rotate_bg3:
                case R.id.img_juggle_rotate_ball:
                    if (mIJuggleTrainView != null) {
                        mIJuggleTrainView.onClickRoateBall();
                    }
                    showJuggleCount();
                    break;
            }
        }
    };

    /**
     * 清理相关事件
     */
    public void clearData() {
        // Only the timer is cancelled; running animations and pending posts on mHandler continue.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * 顶颠类型
     *
     * @param juggleType 1 限时 2自由模式
     */
    public void setJuggleType(int juggleType) {
        mJuggleType = juggleType;
    }

    /**
     * 开始顶起
     */
    public void startJuggle() {
        startJuggle(0);
    }

    /**
     * 开始顶起
     *
     * @param useTime 已用时间（秒）
     */
    public void startJuggle(final int useTime) {
        // Freestyle runs 3,599,000 ms (59:59), type 1 runs 60,000 ms and any other type runs
        // 30,000 ms. useTime seconds become the elapsed offset, so useTime 15 on type 1 leaves a
        // 45,000 ms timer whose display starts at 0:15.
        if (mJuggleType == 2) {
            mRotateImg.setImageResource(mFreeStyleImgRes);
            showFreestyleAnim();
            runCountdownAnim(60 * 60 * 1000 - 1000, useTime * 1000);
        } else {
            // Outside freestyle the decorative rings are hidden and only the progress ring spins.
            mRotateBallBgImg2.setVisibility(View.GONE);
            mRotateBallBgImg3.setVisibility(View.GONE);
            if (mJuggleType == 1) {
                runCountdownAnim(60000, useTime * 1000);
            } else {
                runCountdownAnim(30000, useTime * 1000);
            }
        }
        runningRoateAnim();
    }

    /**
     * 重置顶起的次数
     */
    public void resetJuggle() {
        // Zeroes both the shown and the target count, stops the progress ring and the timer, and
        // shows "0".
        mCurrentCount = 0;
        mNewJuggleCount = 0;
        mRotateImg.clearAnimation();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mJuggleCountTv.setText("0");
    }

    /**
     * 重置解锁按钮
     */
    public void resetLockButton() {
        mLockSeekButton.resetButton();
    }

    /**
     * 展示顶起球的次数
     */
    public void showJuggleCount() {
        // Posted through mHandler so it can be called from any thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mJuggleCountTv.setVisibility(VISIBLE);
                // In skin 0, ring 2 also belongs to the animation, so it is stopped as well; other
                // skins never show it.
                if (BaseApp.getInstance().getSkinType() == 0) {
                    mRotateBallBgImg2.clearAnimation();
                    mRotateBallBgImg2.setVisibility(View.GONE);
                }

                mRotateBallBgImg3.clearAnimation();
                mRotateBallBgImg3.setVisibility(View.GONE);

                mRoateBallImg.clearAnimation();
                mRoateBallImg.setVisibility(View.GONE);
                // Clearing this lets the guard in showFreestyleAnim pass, so the delayed call
                // below restarts the animation.
                mRoateReverseAnimation = null;

                mJuggleCountTv.setText(String.valueOf(mNewJuggleCount));
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        showFreestyleAnim();
                    }
                };
                // After 3 s the rings and ball return and the count is hidden again. Repeated taps
                // schedule extra restarts, but once the animation is running the guard turns them
                // into no-ops.
                mHandler.postDelayed(runnable, 3000);
            }
        });
    }

    /**
     * 播放训练完成的提升音
     */
    public void playFinishSound() {
        TrainSoundPlayer.getInstance().playFinishSound();
    }

    /**
     * 倒计时动画
     *
     * @param timeMillis
     * @param startTime
     */
    public void runCountdownAnim(final long timeMillis, long startTime) {
        // The timer lasts timeMillis - startTime and ticks every 10 ms. It shows elapsed time as
        // timeMillis minus the time remaining, so it counts up from startTime to timeMillis. For
        // example, with 60,000 and 15,000, the first tick shows about 0:15.
        isPlayFinishCountdown = false;
        mCountDownTimer = new CountDownTimer(timeMillis - startTime, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCountdownTimeTv.setText(TimeUtil.stringToMMSS(timeMillis - millisUntilFinished));
                // The flag makes the sound play once per run, the first time less than 4100 ms
                // remain.
                if (!isPlayFinishCountdown && millisUntilFinished < 4100) {
                    isPlayFinishCountdown = true;
                    TrainSoundPlayer.getInstance().playFinishCountdownSound();
                }
            }

            @Override
            public void onFinish() {
                // Shows the full duration, since the last tick can stop just short of it.
                mCountdownTimeTv.setText(TimeUtil.stringToMMSS(timeMillis));
                if (mIJuggleTrainView != null) {
                    mIJuggleTrainView.onTrainCountdownFinish();
                }

                mRotateAnimation.cancel();
                if (BaseApp.getInstance().getSkinType() == 0) {
                    mRotateBallBgImg2.clearAnimation();
                }
                mRotateBallBgImg3.clearAnimation();

            }
        };
        mCountDownTimer.start();
    }

    /**
     * 开启图标一直旋转
     */
    public void runningRoateAnim() {
        // Reset so the animation starts again from 0 degrees after an earlier cancel.
        mRotateAnimation.reset();
        mRotateImg.startAnimation(mRotateAnimation);
    }

    /**
     * 设置顶起球的次数
     *
     * @param count
     */
    synchronized
    public void setJuggleCount(int count) {
        mNewJuggleCount = count;
        // In freestyle the text is set directly, so this path must be called on the UI thread.
        if (mJuggleType == 2) {
            // 自由模式无增加的过程 直接赋值
            mCurrentCount = mNewJuggleCount;
            mJuggleCountTv.setText(Integer.toString(mCurrentCount));
        } else if (!isCountAddRunning) {
            runAddCountAnim();
        }

    }

    public void setIJuggleTrainView(IJuggleTrainView iJuggleTrainView) {
        mIJuggleTrainView = iJuggleTrainView;
    }

    /**
     * 顶球的个数的增加动画
     */
    public void runAddCountAnim() {
        // Already at or above the target, for example after the target was lowered, the shown
        // count snaps to the target and no thread starts.
        if (mCurrentCount >= mNewJuggleCount) {
            isCountAddRunning = false;
            mCurrentCount = mNewJuggleCount;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mJuggleCountTv.setText(Integer.toString(mCurrentCount));
                }
            });
        } else {
            // Set before the thread starts, so a concurrent setJuggleCount does not start a second
            // counter.
            isCountAddRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isRunning = true;
                    while (isRunning) {
                        mCurrentCount++;
                        // The posted runnable reads mCurrentCount when it runs, not when it is
                        // posted, so a value can be skipped on screen.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mJuggleCountTv.setText(Integer.toString(mCurrentCount));
                            }
                        });

                        // The target is read on every step, and read and cleared under the view's
                        // lock as setJuggleCount sets it, so a higher target set during the count
                        // is still reached.
                        synchronized (JuggleView.this) {
                            if (mCurrentCount >= mNewJuggleCount) {
                                isRunning = false;
                                isCountAddRunning = false;
                                break;
                            }
                        }

                        try {
                            // One step per 100 ms, so going from 0 to 20 takes about 2 s.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * A non-null mRoateReverseAnimation marks the animation as running, so the method does nothing
     * until showJuggleCount clears it.
     */
    protected void showFreestyleAnim() {
        if (mRoateReverseAnimation != null) {
            return;
        }
        mJuggleCountTv.setVisibility(View.GONE);

        LinearInterpolator lir = new LinearInterpolator();

        // In skin 0, ring 2 turns backward, ring 3 forward and the ball backward; in other skins,
        // ring 3 turns backward and the ball forward.
        if (BaseApp.getInstance().getSkinType() == 0) {
            mRotateBallBgImg2.setVisibility(View.VISIBLE);
            // 3,600 turns over 3,600,000 ms is one turn per second. The ring animations stop after
            // that hour, while only the ball's animation repeats forever.
            RotateAnimation roateReverseAnimation = new RotateAnimation(360.0f * 60 * 60, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            roateReverseAnimation.setDuration(60 * 60 * 1000);
            roateReverseAnimation.setInterpolator(lir);
            mRotateBallBgImg2.startAnimation(roateReverseAnimation);

            mRotateBallBgImg3.setVisibility(View.VISIBLE);
            RotateAnimation rotateForwardAnimation = new RotateAnimation(0.0f, 360.0f * 60 * 60,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateForwardAnimation.setDuration(60 * 60 * 1000);
            rotateForwardAnimation.setInterpolator(lir);
            mRotateBallBgImg3.startAnimation(rotateForwardAnimation);

            mRoateReverseAnimation = new RotateAnimation(360.0f * 60 * 60, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mRoateReverseAnimation.setDuration(60 * 60 * 1000);
        }else{
            mRotateBallBgImg3.setVisibility(View.VISIBLE);
            RotateAnimation roateReverseAnimation = new RotateAnimation(360.0f * 60 * 60, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            roateReverseAnimation.setDuration(60 * 60 * 1000);
            roateReverseAnimation.setInterpolator(lir);
            mRotateBallBgImg3.startAnimation(roateReverseAnimation);

            mRoateReverseAnimation = new RotateAnimation(0.0f, 360.0f * 60 * 60,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mRoateReverseAnimation.setDuration(60 * 60 * 1000);
        }

        mRoateReverseAnimation.setRepeatCount(Animation.INFINITE);
        mRoateReverseAnimation.setInterpolator(lir);
        mRoateBallImg.setVisibility(View.VISIBLE);
        mRoateBallImg.startAnimation(mRoateReverseAnimation);
    }
}
