/*
 * Full-screen overlay that runs a READY, 3, 2, 1, GO! countdown with sounds. A start shows READY,
 * then after one second shows 3 and calls countdownStart. Each digit plays an enter animation,
 * holds 0.6 s and plays an exit animation; the end of the exit shows the next digit, or after 1
 * shows GO! and calls countdownEnd. A separate handler chain plays the countdown clip three times,
 * 0.9 s apart, and isRunning keeps runs from overlapping.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.Logger;
import cn.bravalin.insaits2.utils.player.CountdownPlayer;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

public class CountdownView extends LinearLayout {
    protected static final String TAG = "CountdownView";

    protected MyriadProBoldTextView mTimeTv;
    protected ImageView mShadowBgImg;
    protected int mfontColor = -1;
    /**
     * The digit on screen; each start resets it to 3, and it drops by one as each exit animation
     * ends.
     */
    protected int mCountTimes = 3;
    /**
     * Text sizes in sp for the READY tip and for the digits; GO! uses a fixed 120.
     */
    protected int mTipFont = 90;
    protected int mTimeFont = 200;
    /**
     * How many countdown clips the current run has scheduled; the chain stops after the third.
     */
    protected int mSoundCount;
    /**
     * True from showStartCountdown until the GO! step; startCountdown refuses to start while it is
     * set.
     */
    protected boolean isRunning;
    protected Animation mEnterAnimation;
    protected Animation mExtiAnimation;
    /**
     * Bound to the looper of the thread that creates the view, so every delayed step and posted
     * exit runs on that thread.
     */
    protected Handler mHandler = new Handler();
    protected OnCountdownListener mOnCountdownListener;


    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CountdownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setGravity(Gravity.TOP);
        // With attachToRoot true the layout's children are added to this LinearLayout, and the
        // returned view is this one.
        View roootView = LayoutInflater.from(context).inflate(R.layout.view_count_down, this, true);
        mShadowBgImg = roootView.findViewById(R.id.img_shadow_icon);
        mTimeTv = roootView.findViewById(R.id.tv_count_down_time);
        mTimeTv.setTextColor(getContext().getResources().getColor(R.color.black_2d2926));
        mEnterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.count_down_enter);
        mExtiAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.count_down_exit);
        mEnterAnimation.setAnimationListener(mEnterAnim);
        mExtiAnimation.setAnimationListener(mExitAnim);
    }

    public void toSkin1Type() {
        mTimeTv.toNorwesterReqular();
        mTimeTv.setTextColor(getResources().getColor(R.color.white));
        mShadowBgImg.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Creating the player at inflation starts loading its clips before the first countdown,
        // because SoundPool loads samples asynchronously.
        CountdownPlayer.getInstance();
    }

    /**
     * 开始倒计时
     */
    public synchronized void startCountdown() {
        // This only blocks a second start while a run is in progress; resetStart skips the check.
        if (isRunning) {
            Logger.d(TAG, "startCountdown fail,is running!");
            return;
        }
        showStartCountdown();
    }

    /**
     * Restarts without the running check; the handler callbacks pending from the previous run are
     * dropped first.
     */
    public void resetStart() {
        mHandler.removeCallbacksAndMessages(null);
        showStartCountdown();
    }

    protected void showStartCountdown() {
        setVisibility(VISIBLE);
        // Each run starts from 3 with no sounds scheduled, so a restart after GO! begins fresh.
        mCountTimes = 3;
        mSoundCount = 0;
        isRunning = true;
        //开始倒计时提示
        //单次倒计时显示
        mShadowBgImg.setImageResource(R.mipmap.ic_shadow_ready);
        mShadowBgImg.requestLayout();
        mTimeTv.setVisibility(VISIBLE);
        mTimeTv.setText("READY");
        mTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTipFont);
        // After the one-second READY pause the first digit appears at digit size and its enter
        // animation starts the animation chain; listeners get countdownStart at this moment, not
        // at READY.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTimeTv.setText(mCountTimes + "");
                mShadowBgImg.setImageResource(R.mipmap.ic_shadow_number);
                mShadowBgImg.requestLayout();
                mTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTimeFont);
                mEnterAnimation.reset();
                mTimeTv.startAnimation(mEnterAnimation);

                if (mOnCountdownListener != null) {
                    mOnCountdownListener.countdownStart();
                }
            }
        }, 1000);

        // The sounds run on their own timer from READY, apart from the animation chain.
        playCountdownSound();
    }

    /**
     * Nothing in the countdown chain calls this, so the caller decides when the start clip plays.
     */
    public void playStartSound() {
        // 倒计时结束, 直接播放Go
        CountdownPlayer.getInstance().playeStartSound();
    }

    public interface OnCountdownListener {
        void countdownStart();

        void countdownEnd();
    }

    //倒计时动画播放完毕后回调
    public void setOnCountdownListener(OnCountdownListener onCountdownListener) {
        mOnCountdownListener = onCountdownListener;
    }


    protected void playCountdownSound() {
        // Trace: the count goes to 1 and the first clip plays at 900 ms; at counts 1 and 2 another
        // play is scheduled, so clips sound at 900, 1800 and 2700 ms, and the third, at count 3,
        // ends the chain.
        mSoundCount++;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CountdownPlayer.getInstance().playCountdownSound();
                if (mSoundCount < 3) {
                    playCountdownSound();
                }
            }
        }, 900);
    }

    //倒计时结束回调
    protected void onCountdownEnd() {
        isRunning = false;
        if (mOnCountdownListener != null) {
            mOnCountdownListener.countdownEnd();
        }
    }


    private Animation.AnimationListener mEnterAnim = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // 倒计时， 间隔0.6S退出
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            addExitAnimation();
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener mExitAnim = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Trace: 3 becomes 2 and 2 enters; 2 becomes 1 and 1 enters; after the exit of 1 the
            // count reaches 0 and the GO! branch runs.
            mCountTimes--;
            if (mCountTimes > 0) {
                addEnterAnimation();
            } else {
                mCountTimes = 0;
                mTimeTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 120);
                mTimeTv.setText("GO!");
                mShadowBgImg.setImageResource(R.mipmap.ic_shadow_go);
                mShadowBgImg.requestLayout();
                // isRunning is cleared before listeners are notified, so a listener can call
                // startCountdown again from countdownEnd.
                onCountdownEnd();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    protected void addEnterAnimation() {
        // reset rewinds the shared animation so it can start again on the same text view.
        mEnterAnimation.reset();
        mTimeTv.setText(mCountTimes + "");
        mTimeTv.startAnimation(mEnterAnimation);
    }

    protected void addExitAnimation() {
        mExtiAnimation.reset();
        mTimeTv.startAnimation(mExtiAnimation);
    }
}
