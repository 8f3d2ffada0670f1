/*
 * Draws a line chart of int values scaled against their largest value. Each segment gets a
 * translucent yellow gradient filled beneath it, each point gets its value printed above it, and
 * each point gets a white dot on it. onMeasure sets mWidth and mHeight, and onLayout builds the
 * paint. setInitPoints then turns the values into points, the line path, and one fill path and
 * shader per segment, so it needs the view measured first. startEnterAnim runs a worker thread
 * that moves mClipRectLeft rightward and requests redraws; onDraw reads that field and isClipRect
 * to reveal the chart from the left.
 */
package cn.bravalin.insaits2.modules.history.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.bravalin.insaits2.utils.DataUitls;
import cn.bravalin.insaits2.utils.ScreenUtil;

public class TrendCurveView extends View {
    protected Paint mPaint;
    private boolean isClipRect;// 是否需要裁剪矩形
    private Thread mAnimThread;
    /**
     * Left edge of the hidden clip band. The animation thread raises it from 0 toward
     * mClipRectRight, and only what lies left of it is drawn.
     */
    protected int mClipRectLeft;
    protected int mClipRectRight;
    protected int mCircleWidth;
    /**
     * One dp converted to pixels. Most sizes here are multiples of it: stroke width, text size,
     * dot radius, x offset and the animation step.
     */
    protected int onePxSize;
    protected int mWidth;
    protected int mHeight;
    protected Point[] mPoints;
    /**
     * Each value as a fraction of the largest value, so 1 maps to the top of the drawing area and
     * 0 to its bottom. All entries stay 0 when the largest value is not positive.
     */
    protected double[] mPointHeightPresents;
    protected Path mPath;
    /**
     * One closed fill path and one gradient per segment between neighbouring points. Index i
     * covers points i and i+1, so the last slot stays null.
     */
    protected Path[] mPointPaths;
    protected LinearGradient[] mPointShaderLineBgs;
    protected int[] mValues;
    protected Typeface fontType;

    public TrendCurveView(Context context) {
        this(context, null);
    }

    public TrendCurveView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Requests MATCH_PARENT in both directions for itself.
     */
    public TrendCurveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layout);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The paint and typeface are rebuilt on every layout pass. Until the first pass mPaint is
        // null and onDraw draws nothing.
        initData();
    }

    public void initData() {
        onePxSize = ScreenUtil.dip2px(getContext(), 1);
        mCircleWidth = onePxSize * 5;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/MyriadProBold.otf");
        mPaint.setTypeface(fontType);
    }

    /**
     * Every coordinate comes from mWidth and mHeight, so this must run after measuring. The array
     * is kept by reference, so later changes to it alter the labels drawn.
     */
    public void setInitPoints(int[] values) {
        this.mValues = values;
        // Example: values 2, 4, 8, 4, 6 give a maximum of 8 and ratios 0.25, 0.5, 1, 0.5, 0.75.
        int maxValue = DataUitls.getMaxValue(mValues);
        mPointHeightPresents = new double[mValues.length];
        if (maxValue > 0) {
            for (int i = 0; i < mValues.length; i++) {
                mPointHeightPresents[i] = DataUitls.division(mValues[i], maxValue, 2);
            }
        }

        mPath = new Path();
        mPoints = new Point[mValues.length];
        double canDrawWidth = mWidth * 0.9;
        // A single value divides by zero in double arithmetic, and the int cast yields a huge step.
        // With 5 values and mWidth 1000, the usable 900 px gives a 225 px step.
        int lineItemWidth = (int) (canDrawWidth / ((mValues.length - 1)));
        // The curve uses 70% of the height. With mHeight 300 and mCircleWidth 10, canDrawHeight is
        // 210 and initHeight is 80. Ratio 1 then lands at y 80 and ratio 0 at y 290, leaving room
        // above for labels and a dot radius below.
        int canDrawHeight = (int) (mHeight * 0.7);
        int initHeight = mHeight - canDrawHeight - mCircleWidth;
        for (int i = 0; i < values.length; i++) {
            // Points start mCircleWidth plus 10 dp from the left, which keeps the first dot inside
            // the view. With onePxSize 2 that offset is 30 px, and each later point adds
            // lineItemWidth.
            int x = lineItemWidth * i + mCircleWidth + onePxSize * 10;
            float y = initHeight + (float) ((1 - mPointHeightPresents[i]) * canDrawHeight);

            mPoints[i] = new Point();
            mPoints[i].x = x;
            mPoints[i].y = (int) y;

            if (i == 0) {
                mPath.moveTo(mPoints[0].x, mPoints[0].y);
            } else {
                mPath.lineTo(x, y);
            }
        }

        mPointPaths = new Path[mValues.length];
        mPointShaderLineBgs = new LinearGradient[mValues.length];
        for (int i = 0; i < mPoints.length - 1; i++) {
            if (mPoints[i] == null) {
                continue;
            }

            // topY is the higher of the two points (the smaller y), so the gradient starts at the
            // segment's peak and fades out at the bottom edge.
            int topY = mPoints[i].y;
            if (mPoints[i + 1].y < topY) {
                topY = mPoints[i + 1].y;
            }

            double maxPressent = mPointHeightPresents[i];
            if (maxPressent < mPointHeightPresents[i + 1]) {
                maxPressent = mPointHeightPresents[i + 1];
            }

            // 透明度随较高点的比例变化，渐变到完全透明
            int darkColorValue = (int) (64 * maxPressent) << 24;
            // Only the alpha byte is kept before the yellow RGB is ORed in. A higher ratio of 1
            // gives alpha 64, colour 0x40FFFA00; a ratio of 0.5 gives 0x20FFFA00.
            darkColorValue = darkColorValue & 0xFF000000;
            darkColorValue = darkColorValue | 0xFFFA00;
            mPointShaderLineBgs[i] = new LinearGradient(
                    mPoints[i].x, topY,
                    mPoints[i].x, mHeight,
                    new int[]{darkColorValue, 0x00FFFA00},
                    null, Shader.TileMode.CLAMP);

            // Traces point i to point i+1, straight down to the bottom edge and back, enclosing
            // the area under this segment.
            mPointPaths[i] = new Path();
            mPointPaths[i].moveTo(mPoints[i].x, mPoints[i].y);
            mPointPaths[i].lineTo(mPoints[i + 1].x, mPoints[i + 1].y);
            mPointPaths[i].lineTo(mPoints[i + 1].x, mHeight);
            mPointPaths[i].lineTo(mPoints[i].x, mHeight);
            mPointPaths[i].close();
        }

        // postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void startEnterAnim() {
        // The hidden band starts as the whole width, so the first frames hide the entire chart.
        mClipRectRight = mWidth;
        mClipRectLeft = 0;
        isClipRect = true;
        // Interrupting ends the old loop at its next sleep, so it does not run alongside the new
        // one.
        if (mAnimThread != null) {
            mAnimThread.interrupt();
        }

        // Each step moves the band's left edge one dp and sleeps at least 1 ms. With mWidth 1080
        // and onePxSize 3 that is 361 steps before the loop ends and clipping is turned off.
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
                } while (mClipRectLeft <= mClipRectRight);
                // Turning clipping off lets later draws show the whole chart with no band.
                isClipRect = false;
            }
        });
        mAnimThread.start();
    }

    /**
     * onDraw checks only these two fields, so fills, labels and dots stop being drawn while the
     * segment arrays stay allocated.
     */
    public void clearPoint() {
        mPoints = null;
        mPath = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint != null) {
            if (isClipRect) {
                // DIFFERENCE removes the band from mClipRectLeft to mClipRectRight. As the left
                // edge moves right, the chart is revealed left to right.
                canvas.clipRect(mClipRectLeft, 0, mClipRectRight, mHeight, Region.Op.DIFFERENCE);
            }
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(onePxSize * 3);
            mPaint.setColor(0xFFFFFF00);
            mPaint.setStyle(Paint.Style.STROKE);
            if (mPath != null) {
                canvas.drawPath(mPath, mPaint);
            }
            if (mPoints != null && mPoints.length > 0) {
                drawGradientBackgroud(canvas);
                // The last segment's gradient is still on the paint; clearing it keeps the labels
                // and dots in solid colours.
                mPaint.setShader(null);
                drawValuesString(canvas);
                // The dots rely on the FILL style left by drawValuesString, so these two calls
                // must stay in this order.
                drawPointCircle(canvas);
            }
        }
    }

    /**
     * 绘制渐变背景
     *
     * @param canvas
     */
    protected void drawGradientBackgroud(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mPoints.length - 1; i++) {
            if (mPoints[i] == null) {
                continue;
            }
            mPaint.setShader(mPointShaderLineBgs[i]);
            canvas.drawPath(mPointPaths[i], mPaint);
        }
    }

    protected void drawValuesString(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(onePxSize);
        mPaint.setColor(0xFFFFFF00);
        mPaint.setTypeface(fontType);
        mPaint.setTextSize(onePxSize * 15);
        for (int i = 0; i < mPoints.length; i++) {
            if (mPoints[i] == null) {
                continue;
            }
            String textValue = String.valueOf(mValues[i]);
            // Centres the label on the point by subtracting half its measured width (>>1), then
            // puts its baseline 15 dp above the point. The width is measured after the text size
            // above is set.
            canvas.drawText(String.valueOf(mValues[i]), mPoints[i].x - (getTextWidth(textValue) >> 1), mPoints[i].y - onePxSize * 15, mPaint);
        }
    }

    protected void drawPointCircle(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        for (int i = 0; i < mPoints.length; i++) {
            if (mPoints[i] == null) {
                continue;
            }
            canvas.drawCircle(mPoints[i].x, mPoints[i].y, mCircleWidth, mPaint);
        }
    }

    /**
     * Measures with the paint's current typeface and text size, so callers must set those first.
     * Returns the pixel width of the text's tight bounds.
     */
    protected int getTextWidth(String text) {
        Rect rect = new Rect();
        mPaint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // AT_MOST is treated like EXACTLY for the width. A height given as AT_MOST or UNSPECIFIED
        // falls back to 100 dp. The measured size is mWidth and mHeight, the size the curve is
        // drawn in.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            mWidth = widthSize;
        } else {
            // An UNSPECIFIED width falls back to the screen width.
            mWidth = ScreenUtil.getCurrentScreenWidth(getContext());
        }
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            mHeight = ScreenUtil.dip2px(getContext(), 100f);
        } else {
            mHeight = heightSize;
        }
        setMeasuredDimension(mWidth, mHeight);
    }
}
