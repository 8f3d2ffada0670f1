/*
 * startRippleAnimation starts an endless linear animator; on each frame it stores the animated
 * value in mFraction and invalidates the view. onDraw then paints three translucent circles from
 * that value. Nothing is drawn until the animator exists, and detaching the view cancels it.
 */
package cn.bravalin.insaits2.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import cn.bravalin.insaits2.R;

/**
 * A layout that draws rings spreading out from its centre behind its children once
 * startRippleAnimation is called, until it is detached.
 */
public class RippleLayout extends FrameLayout {
    protected static final int RIPPLE_COUNT = 3;
    protected static final long RIPPLE_DURATION = 3000;

    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected ValueAnimator mAnimator;
    protected float mFraction;

    public RippleLayout(Context context) {
        this(context, null);
    }

    public RippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, so without this call the rings would never be
        // drawn.
        setWillNotDraw(false);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(R.color.blue_47DFE4));
    }

    public void startRippleAnimation() {
        // A running animator is kept, so repeated calls do not stack several animators that all
        // invalidate the view.
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(RIPPLE_DURATION);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAnimator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Using the smaller half-side keeps every ring inside the view.
        float maxRadius = Math.min(cx, cy);
        // With three rings each a third of the cycle apart, an mFraction of 0.5 places them at
        // 0.5, 0.833 and 0.167 of maxRadius.
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Rings are spaced evenly in time; each fades as it grows.
            float f = (mFraction + (float) i / RIPPLE_COUNT) % 1f;
            // Alpha falls linearly from 120 at the centre to 0 at the full radius, for example 60
            // at half the radius.
            mPaint.setAlpha((int) (120 * (1f - f)));
            canvas.drawCircle(cx, cy, maxRadius * f, mPaint);
        }
    }
}
