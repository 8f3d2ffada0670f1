/*
 * Draws a row of rounded vertical bars, one per integer value, with the value printed above each
 * bar, and reports which bar is tapped. Measurement sets the view size, layout builds the paint
 * and colours, and setInitPoints then turns the values into bar tops using both; drawing does
 * nothing until layout has created the paint. Touch handling stores the pressed bar's index, which
 * drawing reads to paint that bar and its label in highlight colours. An optional entry animation,
 * run on a background thread, reveals the chart from left to right.
 */
package cn.bravalin.insaits2.modules.history.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.DataUitls;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.wicore.ble.util.LogUtil;

public class TrendCurveBarView extends View {
    protected Paint mPaint;
    protected int mWidth;
    protected int mHeight;
    protected int mCircleWidth;
    protected Point[] mPoints;
    protected Typeface fontType;
    protected int[] mValues;
    /**
     * Holds each value's fraction of the largest value, which scales its bar against mShowHeight.
     * All entries stay 0 when the largest value is not positive.
     */
    protected double[] mPointHeightPresents;
    protected int mShowHeight;
    protected int mStartY;
    protected int mClipRectLeft;
    protected int mClipRectRight;
    /**
     * Index of the bar under the current press, or -1 when none.
     */
    protected int mCacheClickItem = -1;
    protected int mBarWidth;
    protected int mTouchFontColor;
    protected int mFillColor;
    protected int mFillTouchColor;
    protected OnClickBarListener mOnClickBarListener;

    public TrendCurveBarView(Context context) {
        this(context, null);
    }

    public TrendCurveBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TrendCurveBarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // initData builds a new Paint on every layout pass, so the skin-1 override must come after
        // it, since that override sets the typeface on the fresh Paint.
        initData();
        mTouchFontColor = getContext().getResources().getColor(R.color.white_FFFFFF_99);
        mFillColor = getContext().getResources().getColor(R.color.yellow_fecd53);
        mFillTouchColor = getContext().getResources().getColor(R.color.yellow_99fecd53);
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkip1Type();
        }
    }


    public void toSkip1Type() {
        mTouchFontColor = getContext().getResources().getColor(R.color.white_FFFFFF_99);
        mFillColor = getContext().getResources().getColor(R.color.yellow_FFF800);
        mFillTouchColor = getContext().getResources().getColor(R.color.yellow_FFF800);
        fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/norwester.ttf");
        mPaint.setTypeface(fontType);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Pixels per dp, set in initData. Bar width, mCircleWidth, text size and offsets are multiples
     * of it.
     */
    protected int onePxSize;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.d("TrendCurveBarView", "event=" + event.getAction());
        boolean handled;
        // A tap fires the listener only on ACTION_UP after a bar was hit on ACTION_DOWN. A
        // cancelled gesture only clears the highlight.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mCacheClickItem != -1) {
                if (mOnClickBarListener != null) {
                    mOnClickBarListener.onClickItemBar(mCacheClickItem);
                }
                mCacheClickItem = -1;
                invalidate();
            }
            handled = super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mCacheClickItem != -1) {
                mCacheClickItem = -1;
                invalidate();
            }
            handled = super.onTouchEvent(event);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();
            onWhichTouchItem(x, y);
            if (mCacheClickItem != -1) {
                invalidate();
            }
            // Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view, so
            // the matching UP or CANCEL arrives here even when no bar was hit.
            handled = true;
        } else {
            handled = super.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * Finds no bar before setInitPoints has run or after clearPoint, while mPoints is null.
     * A bar of zero height still gets a tap zone of 35 dp above its point; for example with 1 dp =
     * 3 px, that zone is 105 px tall.
     */
    protected void onWhichTouchItem(float x, float y) {
        if (mPoints == null) {
            return;
        }
        // Bars are tested in index order and the first hit wins. The horizontal test spans half of
        // mBarWidth on each side of the point. The bar body is tried first, then a zone of the
        // same height above the point, so taller bars also get taller tap zones above them.
        for (int i = 0; i < mValues.length; i++) {
            float barHeight = (float) (mShowHeight * mPointHeightPresents[i]);
            //点击在柱体区域内
            if (x >= mPoints[i].x - mBarWidth / 2 && y >= mPoints[i].y && x <= mPoints[i].x + mBarWidth / 2
                    && y <= mPoints[i].y + barHeight) {
                mCacheClickItem = i;
                break;
            } else {
                if (barHeight == 0) {
                    barHeight = onePxSize * 35;
                }

                //点击在柱体上方的区域内
                if (x >= mPoints[i].x - mBarWidth / 2 && y >= mPoints[i].y - barHeight && x <= mPoints[i].x + mBarWidth / 2
                        && y <= mPoints[i].y) {
                    mCacheClickItem = i;
                    break;
                }
            }
        }
    }

    public void initData() {
        onePxSize = ScreenUtil.dip2px(getContext(), 1);
        mCircleWidth = onePxSize * 5;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadProBold.otf");
        mPaint.setTypeface(fontType);

        mBarWidth = onePxSize * 20;


    }

    /**
     * Needs onMeasure and initData to have run first, because it reads mWidth, mHeight,
     * mCircleWidth and onePxSize. Example with width 1000 px, height 300 px, 3 px per dp and five
     * values: spacing is (int)(900 / 4) = 225, x runs 45, 270, 495, 720, 945, mShowHeight is 210,
     * and mStartY is 300 - 210 - 15 = 75.
     */
    public void setInitPoints(int[] values) {
        mValues = values;
        int maxValue = DataUitls.getMaxValue(mValues);
        mPointHeightPresents = new double[mValues.length];
        if (maxValue > 0) {
            for (int i = 0; i < mValues.length; i++) {
                mPointHeightPresents[i] = DataUitls.division(mValues[i], maxValue, 2);
            }
        }


        mPoints = new Point[mValues.length];
        int itemWidthSpecs = (int) (((mWidth * 0.9) / (values.length - 1)));

        mShowHeight = (int) (mHeight * 0.7);
        mStartY = mHeight - mShowHeight - mCircleWidth;

        for (int i = 0; i < values.length; i++) {
            int startX = itemWidthSpecs * i + mCircleWidth + onePxSize * 10;
            // Each point's y is its bar's top, and the bar reaches down by fraction × mShowHeight,
            // so every bar ends at mStartY + mShowHeight. With the numbers above, a value half the
            // maximum has its top at 75 + 0.5 × 210 = 180 and ends at 285, like the tallest bar.
            float startY = mStartY + (float) ((1.0 - mPointHeightPresents[i]) * mShowHeight);
            mPoints[i] = new Point();
            mPoints[i].x = startX;
            mPoints[i].y = (int) startY;
        }
        postInvalidate();
    }


    private boolean isClipRect;
    private Thread mAnimThread;

    /**
     * Starts fully hidden, because onDraw cuts away the strip from mClipRectLeft to mWidth. The
     * thread moves that left edge right by 1 dp with a 1 ms sleep per step, and switches clipping
     * off once the edge passes mWidth. Interrupting an earlier run makes its thread return without
     * touching isClipRect.
     */
    public void startEnterAnim() {
        mClipRectRight = mWidth;
        mClipRectLeft = 0;
        isClipRect = true;
        if (mAnimThread != null) {
            mAnimThread.interrupt();
        }
        mAnimThread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    mClipRectLeft += onePxSize;
                    postInvalidate();
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                while (mClipRectLeft <= mClipRectRight);
                isClipRect = false;
            }
        });
        mAnimThread.start();

    }

    /**
     * Nulling mPoints removes all bars and labels on the next draw and turns off tap hit testing.
     */
    public void clearPoint() {
        mPoints = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null) {
            return;
        }
        if (isClipRect) {
            canvas.clipRect(mClipRectLeft, 0, mClipRectRight, mHeight, Region.Op.DIFFERENCE);
        }

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(onePxSize * 3);
        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.STROKE);

        // Labels and bars each set their own style, width and colour, so the stroke settings above
        // are replaced before anything is drawn.
        if (mPoints != null && mPoints.length > 0) {
            mPaint.setShader(null);
            drawValuesString(canvas);
            drawPointCircle(canvas);
        }

    }

    protected void drawGradientBackgroud(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mPoints.length - 1; i++) {
            if (mPoints[i] == null) {
                continue;
            }
        }
    }

    protected void drawValuesString(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(onePxSize);

        mPaint.setTypeface(fontType);
        // The text size must be set before getTextWidth measures with this paint. Each label is
        // centred by subtracting half its measured width, with its baseline 15 dp above the bar
        // top.
        mPaint.setTextSize(onePxSize * 18);
        for (int i = 0; i < mPoints.length; i++) {
            if (mPoints[i] == null) {
                continue;
            }

            if (i != mCacheClickItem) {
                mPaint.setColor(Color.WHITE);
            } else {
                mPaint.setColor(mTouchFontColor);
            }

            String curValueStr = String.valueOf(mValues[i]);

            canvas.drawText(String.valueOf(mValues[i]),
                    mPoints[i].x - (getTextWidth(curValueStr) >> 1),
                    mPoints[i].y - onePxSize * 15, mPaint);


        }
    }


    protected void drawPointCircle(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mPoints.length; i++) {
            if (mPoints[i] == null) {
                continue;
            }
            float barHeight = (float) (mShowHeight * mPointHeightPresents[i]);
            // Bars of zero height, such as those for a zero value or for any value when the
            // largest is not positive, are not drawn, but they keep their label and tap zone.
            if (barHeight > 0) {
                if (i != mCacheClickItem) {
                    mPaint.setColor(mFillColor);
                } else {
                    mPaint.setColor(mFillTouchColor);
                }

                RectF barRect = new RectF(mPoints[i].x - mBarWidth / 2, mPoints[i].y,
                        mPoints[i].x + mBarWidth / 2, mPoints[i].y + barHeight);
                canvas.drawRoundRect(barRect, mBarWidth, mBarWidth, mPaint);
            }
        }
    }

    protected int getTextWidth(String textString) {
        Rect bounds = new Rect();

        mPaint.getTextBounds(textString, 0,
                textString.length(), bounds);
        return bounds.width();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width takes the spec size for EXACTLY or AT_MOST, and the screen width only when
        // unspecified. Height takes the spec size only for EXACTLY and falls back to 100 dp
        // otherwise, so wrap_content gives a chart 100 dp tall.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            mWidth = widthSize;
        } else {
            mWidth = ScreenUtil.getCurrentScreenWidth(getContext());
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            mHeight = ScreenUtil.dip2px(getContext(), 100);
        } else {
            mHeight = heightSize;
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    public TrendCurveBarView.OnClickBarListener getOnClickBarListener() {
        return mOnClickBarListener;
    }

    public void setOnClickBarListener(TrendCurveBarView.OnClickBarListener onClickBarListener) {
        mOnClickBarListener = onClickBarListener;
    }

    public interface OnClickBarListener {
        public void onClickItemBar(int position);
    }
}
