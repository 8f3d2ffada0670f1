/*
 * Shows one training run: rotating progress images, an elapsed-time label driven by a
 * CountDownTimer, an animated repetition counter, and a lock slider that ends training. The host
 * calls toSkin1Type to choose one or three rotating images, then startTrain to start rotation and
 * the timer. The timer's finish and the slider's lock are reported through ITrainView. Counts from
 * setTrainCount are shown by a background thread that raises the displayed number by one every 100
 * ms toward the latest target, posting each change to the main thread. resetTrain and clearData
 * cancel the timer.
 */
package cn.bravalin.insaits2.modules.home.module.pullback;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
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

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.TimeUtil;
import cn.bravalin.insaits2.utils.player.TrainSoundPlayer;
import cn.bravalin.insaits2.view.LockSeekButton;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;

public class TrainView extends LinearLayout {
    /**
     * Bound to the main looper so the counting thread can update the count label.
     */
    protected Handler mHandler;
    //运动图片旋转动画
    private ImageView mRotateImg;
    private ImageView mRotateImg2;
    private ImageView mRotateImg3;
    /**
     * Set by toSkin1Type to 3 or 1; above 1, startTrain uses the three-image pull-back rotation.
     * Before toSkin1Type runs it is 0, which selects the single-image rotation.
     */
    protected int mRotateCount;
    protected LockSeekButton mLockSeekButton;
    protected CountDownTimer mCountDownTimer;
    //计数
    private int mCurrentCount;
    /**
     * mCurrentCount is the number on screen; mNewTrainCount is the latest target it counts toward.
     */
    private int mNewTrainCount;
    /**
     * True while a counting thread is running, so setTrainCount does not start a second one.
     */
    private boolean isCountAddRunning;
    private MyriadProBoldTextView mTrainCountTv;
    private MyriadProBoldTextView mCountdownTimeTv;
    protected int mTrainType;
    protected ITrainView mITrainView;
    /**
     * Makes the last-seconds sound play at most once per countdown.
     */
    protected boolean isPlayFinishCountdown;

    public TrainView(Context context) {
        this(context, null);
    }

    public TrainView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TrainView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.mHandler = new Handler(Looper.getMainLooper());
        this.setOrientation(VERTICAL);
        // The parent may replace these layout parameters when the view is added.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.setGravity(Gravity.TOP);

        // With attachToRoot true, the returned view is this layout, so the lookups below search
        // its children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_train, this, true);
        this.mRotateImg = view.findViewById(R.id.img_rotate_process1);
        this.mRotateImg2 = view.findViewById(R.id.img_rotate_process2);
        this.mRotateImg3 = view.findViewById(R.id.img_rotate_process3);
        this.mTrainCountTv = view.findViewById(R.id.tv_train_count);
        this.mCountdownTimeTv = view.findViewById(R.id.tv_train_countdown_time);
        this.mLockSeekButton = view.findViewById(R.id.lockseekbtn_train_finish);
    }

    public void toSkin1Type(int trainType) {
        // Any positive type selects the three pull-back images; zero or a negative value selects
        // the single circle image.
        if (trainType > 0) {
            this.mRotateCount = 3;
            this.mRotateImg.setImageResource(R.mipmap.pf2_pic_pb_1);
            this.mRotateImg2.setImageResource(R.mipmap.pf2_pic_pb_2);
            this.mRotateImg3.setImageResource(R.mipmap.pf2_pic_pb_3);
        } else {
            this.mRotateCount = 1;
            this.mRotateImg.setImageResource(R.mipmap.pf2_pic_circle_t);
        }
        this.mTrainCountTv.toNorwesterReqular();

        this.mTrainCountTv.toNorwesterReqular();
        this.mTrainCountTv.setTextColor(getResources().getColor(R.color.white));

        this.mCountdownTimeTv.toNorwesterReqular();
        this.mCountdownTimeTv.setTextColor(getResources().getColor(R.color.blue_6BDEFF));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when this view is inflated from XML, so a TrainView created in
        // code never gets the lock listener.
        this.mLockSeekButton.setOnLockSeekButtonListener(this.mOnLockSeekButtonListener);

        //初始化播放器
        TrainSoundPlayer.getInstance();
    }

    public void clearData() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    public void setTrainType(int trainType) {
        this.mTrainType = trainType;
    }

    public void startTrain(int timeSecond) {
        this.startTrain(timeSecond, 0);
    }

    /**
     * usedSecond is time already used. For example, startTrain(60, 20) runs a 40 s timer while the
     * display still counts toward 60 s.
     */
    public void startTrain(int timeSecond, int usedSecond) {
        this.mTrainTime = timeSecond;
        if (this.mRotateCount > 1) {
            this.runningPullbackRotateAnim();
        } else {
            this.runningTipRotateAnim();
        }
        // Seconds are converted to milliseconds for the timer.
        this.runCountdownAnim(timeSecond * 1000, 1000 * usedSecond);

    }

    public void resetTrain() {
        this.mCurrentCount = 0;
        this.mNewTrainCount = 0;
        this.mRotateImg.clearAnimation();
        this.mRotateImg2.clearAnimation();
        this.mRotateImg3.clearAnimation();
        if (this.mCountDownTimer != null) {
            this.mCountDownTimer.cancel();
        }
        this.mTrainCountTv.setText("0");
    }

    public void resetLockButton() {
        this.mLockSeekButton.resetButton();
    }

    public void playFinishSound() {
        //播放完成声音
        TrainSoundPlayer.getInstance().playFinishSound();
    }

    protected int mTrainTime;

    public void runCountdownAnim(long time, long usedMillis) {
        isPlayFinishCountdown = false;
        // The timer runs time minus usedMillis and ticks every 10 ms. For example, time 60000 and
        // usedMillis 20000 give a 40000 ms timer whose first tick shows 60000 minus about 40000,
        // which is 00:20.
        this.mCountDownTimer = new CountDownTimer(time - usedMillis, 10) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCountdownTimeTv.setText(TimeUtil.stringToMMSS(time - millisUntilFinished));

                // The countdown sound plays once, on the first tick with less than 4.1 s left. If
                // the whole timer is shorter than that, it plays on the first tick.
                if (!isPlayFinishCountdown && millisUntilFinished < 4100) {
                    isPlayFinishCountdown = true;
                    //播放声音
                    TrainSoundPlayer.getInstance().playFinishCountdownSound();
                }
            }

            @Override
            public void onFinish() {
                // The final tick can land short of the end, so the full time is written explicitly
                // on finish.
                mCountdownTimeTv.setText(TimeUtil.stringToMMSS(time));

                if (mITrainView != null) {
                    mITrainView.onCountDownFinish();
                }
                // Rotation stops only when the timer ends; the lock slider does not stop it from
                // here.
                mRotateImg.clearAnimation();
                mRotateImg2.clearAnimation();
                mRotateImg3.clearAnimation();

            }
        };
        this.mCountDownTimer.start();
    }

    /**
     * Pullback 相关旋转动画
     */
    public void runningPullbackRotateAnim() {
        LinearInterpolator lir = new LinearInterpolator();
        // 4320 degrees over 60 s is 12 turns a minute, one every 5 s. The second image turns the
        // other way at the same speed.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0.0f, 4320.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(60 * 1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);//动画转的次数
        rotateAnimation.setInterpolator(lir);
        mRotateImg.startAnimation(rotateAnimation);


        RotateAnimation rotateAnimation1 = new RotateAnimation(
                4320f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation1.setDuration(60 * 1000);
        rotateAnimation1.setRepeatCount(Animation.INFINITE);//动画转的次数
        rotateAnimation1.setInterpolator(lir);
        mRotateImg2.startAnimation(rotateAnimation1);
        // Only the pull-back path makes the second and third images visible; the tip path leaves
        // their visibility as laid out.
        mRotateImg2.setVisibility(VISIBLE);

        RotateAnimation rotateAnimation2 = new RotateAnimation(
                0, 4320.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation2.setDuration(60 * 1000);
        rotateAnimation2.setRepeatCount(Animation.INFINITE);//动画转的次数
        rotateAnimation2.setInterpolator(lir);
        mRotateImg3.startAnimation(rotateAnimation2);
        mRotateImg3.setVisibility(VISIBLE);
    }

    /**
     * Tip 相关旋转动画
     */
    public void runningTipRotateAnim() {
        LinearInterpolator lir = new LinearInterpolator();
        // 21600 degrees over 60 s is one turn per second.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0.0f, 21600.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(60 * 1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);//动画转的次数
        rotateAnimation.setInterpolator(lir);
        mRotateImg.startAnimation(rotateAnimation);
    }

    public synchronized void setTrainCount(int count) {
        // Only the newest target is kept. A target at or below the displayed number does nothing,
        // so the counter never counts down.
        this.mNewTrainCount = count;

        if (!this.isCountAddRunning) {
            this.runAddCountAnim();
        }
    }

    public void runAddCountAnim() {
        // When the target is already reached, the flag is cleared and no thread starts.
        if (this.mCurrentCount >= this.mNewTrainCount) {
            //表示已经到达次数了
            this.isCountAddRunning = false;
        } else {
            this.isCountAddRunning = true;
            //启动线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isRunning = true;
                    while (isRunning) {
                        //次数增加了
                        mCurrentCount++;
                        // The posted runnable reads mCurrentCount when it runs, so it may show a
                        // later value than the one just reached.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //改变UI
                                mTrainCountTv.setText(Integer.toString(mCurrentCount));
                            }
                        });
                        // The target is read again on each pass, so a higher count arriving
                        // mid-run lengthens the same run.
                        if (mCurrentCount >= mNewTrainCount) {
                            isRunning = false;
                            isCountAddRunning = false;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }


    private LockSeekButton.OnLockSeekButtonListener mOnLockSeekButtonListener = new LockSeekButton.OnLockSeekButtonListener() {
        @Override
        public void onLocked() {
            if (mITrainView != null) {
                // Locking the slider only reports the end; the timer and animations keep running
                // until the host stops them.
                mITrainView.onClickTrainEnd();
            }
        }
    };

    public void setITrainView(ITrainView iTrainView) {
        this.mITrainView = iTrainView;
    }
}
