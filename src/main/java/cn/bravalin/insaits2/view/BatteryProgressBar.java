/*
 * Draws a rounded horizontal progress bar. Each setter stores its value and calls invalidate, so
 * onDraw always repaints from the fields. The background pill is filled and optionally outlined,
 * and then the filled part is drawn over it. The defaults come from colour resources, with the
 * single fill colour repeated to form the gradient.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cn.bravalin.insaits2.R;

/**
 * A rounded horizontal bar filled to process / max. The fill runs from the right edge unless
 * setStartLeft(true), and is painted with a gradient over the section colours.
 */
public class BatteryProgressBar extends View {
    protected float mMax = 100f;
    protected float mProcess;
    protected boolean mStartLeft;
    protected boolean mStrokeBg;
    protected int mBgColor;
    protected int mBgStrokeColor;
    protected int[] mSectionColors;
    protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected RectF mRect = new RectF();

    public BatteryProgressBar(Context context) {
        this(context, null);
    }

    public BatteryProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBgColor = getResources().getColor(R.color.white_20FFFFFF);
        mBgStrokeColor = getResources().getColor(R.color.white_50FFFFFF);
        int fill = getResources().getColor(R.color.blue_47DFE4);
        // LinearGradient needs at least two colours, so the one colour is given twice to paint a
        // flat fill.
        mSectionColors = new int[]{fill, fill};
    }

    public void setMax(float max) {
        mMax = max;
        invalidate();
    }

    public float getProcess() {
        return mProcess;
    }

    public void setProcess(float process) {
        mProcess = process;
        invalidate();
    }

    public void setStartLeft(boolean startLeft) {
        mStartLeft = startLeft;
        invalidate();
    }

    public void setStrokeBg(boolean strokeBg) {
        mStrokeBg = strokeBg;
        invalidate();
    }

    public void setBgColor(int color) {
        mBgColor = color;
        invalidate();
    }

    public void setBgStrokeColor(int color) {
        mBgStrokeColor = color;
        invalidate();
    }

    public void setSectionColors(int[] colors) {
        mSectionColors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2;

        // The shader left from the previous frame's fill must be cleared, or the background would
        // be painted with the gradient instead of mBgColor.
        mPaint.setShader(null);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBgColor);
        mRect.set(0, 0, w, h);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        if (mStrokeBg) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(mBgStrokeColor);
            // Insetting by 1 px keeps the 2 px stroke, which straddles the edge of the rect,
            // inside the view bounds.
            mRect.set(1, 1, w - 1, h - 1);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }

        // The ratio is clamped to 0..1, and a max of zero or less counts as empty; for example,
        // process 30 over max 120 gives 0.25, so a 200 px bar fills 50 px.
        float ratio = mMax > 0 ? Math.max(0f, Math.min(1f, mProcess / mMax)) : 0f;
        float fillWidth = w * ratio;
        if (fillWidth <= 0) {
            return;
        }
        if (mStartLeft) {
            mRect.set(0, 0, fillWidth, h);
        } else {
            mRect.set(w - fillWidth, 0, w, h);
        }
        mPaint.setStyle(Paint.Style.FILL);
        // The gradient spans only the filled rect, so every section colour shows however short the
        // fill is.
        mPaint.setShader(new LinearGradient(mRect.left, 0, mRect.right, 0, mSectionColors, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
    }
}
