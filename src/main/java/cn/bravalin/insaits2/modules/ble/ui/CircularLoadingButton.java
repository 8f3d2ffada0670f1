/*
 * An animated button built from a "start" Button, a loading text and a spinning image. mState is 0
 * for normal, 1 for loading and 2 for success. showLoadingAnim shrinks the button's width to its
 * height and then fades in the text and spins the image. showOkAnim stops the spinner, fades the
 * text and slides the shrunk button sideways. The button then shows a success icon and returns to
 * normal after one second. The public state methods lock mLock, and every size used comes from the
 * button's first layout, so each size stays 0 until that layout has run.
 */
package cn.bravalin.insaits2.modules.ble.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.R;
import cn.bravalin.wicore.ble.util.LogUtil;

/**
 * 校准界面的加载按钮
 */

public class CircularLoadingButton extends FrameLayout {
    protected Button mCalibrationNextBtn;
    protected TextView mLoadingTv;
    protected ImageView mLoadingImg;

    /**
     * Duration in milliseconds of the width-shrinking animation.
     */
    protected int mDuration = 400;
    /**
     * 0 normal, 1 loading, 2 success. showLoadingAnim and showOkAnim use it to ignore repeat
     * calls, and the shrink's end uses it to choose between the spinner and the success move.
     */
    protected int mState;
    /**
     * The button's width and height after first layout; these are the start and end values of the
     * shrink.
     */
    protected int mNextBtnWidth;
    protected int mNextBtnHeight;
    protected float mBtnFromXDelta;
    protected float mBtnFromYDelta;

    /**
     * Lock shared by showNormal, showLoadingAnim and showOkAnim.
     */
    protected Object mLock = new Object();

    public CircularLoadingButton(Context context) {
        super(context);
        init(context, null);
    }

    public CircularLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircularLoadingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLoadingImg = findViewById(R.id.img_loading);
        mLoadingImg.setVisibility(View.GONE);
        mLoadingTv = findViewById(R.id.tv_loading);
        mLoadingTv.setVisibility(View.GONE);
        mCalibrationNextBtn = findViewById(R.id.button_calibration_next);
        // Posted so the size is read after layout; getWidth and getHeight return 0 before the view
        // has been laid out.
        mCalibrationNextBtn.post(new Runnable() {
            @Override
            public void run() {
                mNextBtnWidth = mCalibrationNextBtn.getWidth();
                mNextBtnHeight = mCalibrationNextBtn.getHeight();
                mBtnFromXDelta = mCalibrationNextBtn.getX();
                mBtnFromYDelta = mCalibrationNextBtn.getY();
            }
        });
        mState = 0;

    }

    /**
     * Empty hook called by every constructor.
     */
    protected void init(Context context, AttributeSet attrs) {

    }


    /**
     * Returns to the normal state: it hides and stops the spinner, restores the full width, and
     * shows the start text and background.
     */
    public void showNormal() {
        synchronized (mLock) {
            LogUtil.d("LoadingButton", "showNormal() state=" + mState);
            mState = 0;
            mLoadingTv.setVisibility(View.GONE);
            mLoadingImg.setVisibility(View.GONE);
            mLoadingImg.clearAnimation();

            // If the size was never measured, the width is left untouched rather than set to 0.
            if (mNextBtnWidth > 0) {
                ViewGroup.LayoutParams layoutParams = mCalibrationNextBtn.getLayoutParams();
                layoutParams.width = mNextBtnWidth;
                mCalibrationNextBtn.setLayoutParams(layoutParams);
            }
            mCalibrationNextBtn.setBackgroundResource(R.drawable.sl_btn_57c6c3);
            mCalibrationNextBtn.setText(R.string.button_start);
            mCalibrationNextBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored while already loading. Otherwise it clears the text and animates the width down to
     * the height. For example, 600 by 120 goes from 600 to 120 over 400 ms.
     */
    public void showLoadingAnim() {
        synchronized (mLock) {
            if (mState == 1) {
                LogUtil.d("LoadingButton", "showLoadingAnim() fail");
                return;
            } else {
                mState = 1;
            }
            LogUtil.d("LoadingButton", "showLoadingAnim()");
            mCalibrationNextBtn.setBackgroundResource(R.drawable.sl_btn_white_stroke);
            mCalibrationNextBtn.setText(null);

            showAnim(mCalibrationNextBtn, mNextBtnWidth, mNextBtnHeight);
        }
    }

    /**
     * Returns false only if already in the success state, and true otherwise, even when nothing
     * was visible to animate. CalibrationGuideView uses this value to choose its redraw delay.
     */
    public boolean showOkAnim() {
        synchronized (mLock) {
            if (mState == 2) {
                LogUtil.d("LoadingButton", "showOkAnim() fail");
                return false;
            } else {
                mState = 2;
            }
            LogUtil.d("LoadingButton", "showOkAnim()");
            if (mLoadingImg.getVisibility() == View.VISIBLE) {
                mLoadingImg.setVisibility(View.GONE);
                mLoadingImg.clearAnimation();
            }
            // The move to the success icon chains off this fade when the loading text is visible;
            // while the shrink still runs, the shrink's end starts it instead.
            if (mLoadingTv.getVisibility() == View.VISIBLE) {
                // The 300 ms fade keeps the text transparent until its end handler hides it.
                final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(300);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLoadingTv.setVisibility(View.GONE);
                        showButtonMoveToOkAnim();

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mLoadingTv.startAnimation(alphaAnimation);
            }

            return true;

        }
    }

    /**
     * Moves the button right by (width - height) / 2, which is half the width it lost. For
     * example, 600 and 120 give an offset of 240. The subtraction and division are done in int
     * before the value becomes a float, so an odd difference drops its half pixel.
     */
    protected void showButtonMoveToOkAnim() {
        LogUtil.d("LoadingButton", "showButtonMoveToOkAnim()");
        final float toXDelta = (mNextBtnWidth - mNextBtnHeight) / 2;
        TranslateAnimation translateAnimation = new TranslateAnimation(0, toXDelta, 0, 0);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the move, the success image replaces the button's background.
                mCalibrationNextBtn.setBackgroundResource(R.mipmap.ic_success);
                // After 1000 ms it restores the normal look. The zero-offset translate with
                // fillAfter replaces the animation that was holding the button shifted, so it
                // returns to its laid-out position.
                mCalibrationNextBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNormal();
                        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
                        translateAnimation.setDuration(10);
                        translateAnimation.setFillAfter(true);
                        mCalibrationNextBtn.setAnimation(translateAnimation);
                    }
                }, 1000);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mCalibrationNextBtn.setAnimation(translateAnimation);

    }

    /**
     * Animates the view's layout width from fromWidth to the third argument. Here that argument is
     * the button's height, so the button ends up square.
     */
    protected void showAnim(final View view, final int fromWidth, int toWidth) {
        ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth);
        animator.setDuration(mDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value;
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // showOkAnim() during the shrink found no loading text to fade, so the move to
                // the success icon starts here instead of the spinner.
                if (mState == 2) {
                    showButtonMoveToOkAnim();
                    return;
                }
                // The shrink ended without a pending success, so the loading text fades in over
                // 600 ms and the spinner appears.
                mLoadingTv.setVisibility(View.VISIBLE);
                mLoadingImg.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                alphaAnimation.setDuration(600);
                mLoadingTv.startAnimation(alphaAnimation);

                LinearInterpolator lir = new LinearInterpolator();
                // 21600 degrees over 72000 ms is 60 turns, one every 1.2 s at constant speed. It
                // repeats until showNormal or showOkAnim clears it.
                RotateAnimation rotateAnimation = new RotateAnimation(
                        0f,
                        21600f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
                rotateAnimation.setDuration(72000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(lir);
                mLoadingImg.startAnimation(rotateAnimation);


            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }
}
