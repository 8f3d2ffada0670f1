/*
 * Draws a quadratic Bézier arc whose two ends sit on a straight baseline. The baseline is
 * horizontal by default and vertical when isVertical is set, and an optional gradient fill covers
 * the area between arc and baseline. onMeasure sets mWidth and mHeight. onLayout then calls
 * init(), which turns those sizes plus mShowWidth and mDegrees into the fitted extents, the three
 * curve points and the shaders, and onDraw clips and paints from that state. The setters only
 * store values, so they take effect at the next layout, and a background thread reveals the
 * picture with a timed wipe.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.utils.ScreenUtil;

public class CurveView extends View{
    /**
     * Reused for each shape; drawCurveLine resets it before building the fill and again before the
     * stroke.
     */
    protected Path mPath;
    private Paint mPaint;
    /**
     * init() multiplies tan of this angle by half the baseline to get the other extent, e.g. 45
     * degrees over a 400 px baseline gives 200 px.
     */
    protected int mDegrees;// 两边线的倾斜角度
    /**
     * In horizontal mode mShowWidth is the baseline length and mShowHeigth the arc's peak height;
     * in vertical mode mShowHeigth is the baseline length and mShowWidth the control point's
     * sideways offset. init() recomputes them on every layout.
     */
    protected int mShowWidth, mShowHeigth;// 修正后的显示宽度和高度
    protected boolean isFillBg = true;// 是否填充渐变背景
    protected boolean isAssistPointBelow;//辅助点位置(false：水平线上；ture：水平线下;默认false)
    protected boolean isVertical;//竖直存在(默认false)
    protected boolean isAssistPointLeft;//辅助点在左侧(默认false::在右侧)
    /**
     * The baseline start is the bottom-left of the fitted band when the control point is above,
     * its top-left when below, and the bottom centre in vertical mode.
     */
    protected int mStartPx, mStartPy;// 绘制区域左下角的开始坐标
    protected int[] mBgGradientColors = {0xDD57C6C3, 0x0057C6C3};// 默认背景线性渐变颜色
    protected int[] mLineGradientColors = {0xFF57C6C3, 0x0057C6C3};// 默认线性渐变颜色
    protected LinearGradient shaderLineBg, shaderLine;// 定义一个线性渐变从上到下的背景和边线部分
    /**
     * Zero until init() first runs; used for stroke widths, the baseline overhang and the wipe
     * step.
     */
    protected int mOneRealPx;// 1dp对应的像素

    protected int mWidth;// 总共宽度
    protected int mHeight;// 总共高度

    private Point startPoint;//开始点
    private Point endPoint ; //结束点
    /**
     * startPoint and endPoint are the curve's ends on the baseline and assistPoint is the
     * quadratic control point; all three are created in init(), so drawing needs a layout pass
     * first.
     */
    private Point assistPoint ; //辅助点--控制曲线

    // 渐变效果
    protected int mClipRectLeft;
    /**
     * onDraw excludes the x range from mClipRectLeft to mClipRectRight, so as mClipRectLeft rises
     * the excluded band shrinks and more of the picture shows from the left.
     */
    protected int mClipRectRight;

    /**
     * When true, onLayout starts no wipe thread and onDraw does no clipping, so the curve appears
     * at once.
     */
    protected boolean isHideAnim;

    public CurveView(Context context) {
        this(context, null);
    }

    public CurveView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public CurveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layout);
    }

    /**
     * 初始数据
     *
     * @param showWidth
     *            显示宽度
     * @param degrees
     *            线的倾斜角度
     */
    public void setInitData(int showWidth, int degrees) {
        // showWidth is only an input in horizontal mode, where init() may shrink it to fit;
        // vertical mode overwrites it.
        this.mShowWidth = showWidth;
        this.mDegrees = degrees;
    }

    /**
     * 是否填充底部渐变背景
     *
     * @param fillBg
     *            true false
     */
    public void setFillBg(boolean fillBg) {
        this.isFillBg = fillBg;
    }

    /**
     * 辅助点在水平线下
     *
     * @param isBelow
     * 		ture,false
     */
    public void setAssistPointBelow(boolean isBelow) {
        isAssistPointBelow = isBelow;
    }
    /**
     * 竖直显示
     *
     * @param isVer
     * 		ture,false
     */
    public void setVertical(boolean isVer) {
        isVertical = isVer;
    }

    public void setAssistPointLeft(boolean isLeft) {
        isAssistPointLeft = isLeft;
    }

    /**
     * Runs from every onLayout and rebuilds paint, path, points and shaders from the current sizes
     * and flags; the skin colours are swapped first so the shaders built below pick them up.
     */
    protected void init() {
        if (BaseApp.getInstance().getSkinType() == 1) {
            resetBgColor(new int[]{0xFFFFFFFF, 0x00FFFFFF},
                    new int[]{0xFFFFFFFF, 0x00FFFFFF});
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPath = new Path();
        if (isVertical) {
            // 修正垂直正方向来计算
            mShowHeigth = (int) (0.85 * mHeight);// 背景高度修正
            float line4Vertical = mShowHeigth / 2;
            double radians = Math.toRadians(mDegrees);
            mShowWidth = (int) (Math.tan(radians) * line4Vertical);
            //修正宽度
            if(mShowWidth>mWidth/2){
                mShowWidth= (int) (mWidth*0.45);
                mShowHeigth=(int) (mShowWidth / Math.tan(radians))*2;
            }
            // The baseline is the vertical line through the horizontal centre, from mStartPy up to
            // mStartPy - mShowHeigth.
            mStartPx = mWidth / 2;
            mStartPy = (mHeight - mShowHeigth) / 2 + mShowHeigth;//居中
            startPoint = new Point(mStartPx,mStartPy);
            endPoint = new Point(mStartPx,mStartPy - mShowHeigth);
            // The control point sits 60% of the way up the baseline, offset by the full reach to
            // the chosen side.
            if (isAssistPointLeft) {
                assistPoint = new Point(mStartPx - mShowWidth, (int) (mStartPy - mShowHeigth * 0.6));
                shaderLineBg = new LinearGradient(mStartPx, mStartPy, mStartPx - mShowWidth, mStartPy
                        - mShowHeigth, mBgGradientColors, null, Shader.TileMode.MIRROR);

            } else {
                assistPoint = new Point(mStartPx + mShowWidth, (int) (mStartPy - mShowHeigth * 0.6));
                shaderLineBg = new LinearGradient(mStartPx, mStartPy, mStartPx + mShowWidth, mStartPy
                        - mShowHeigth, mBgGradientColors, null, Shader.TileMode.MIRROR);

            }
            shaderLine = new LinearGradient(mStartPx, mStartPy, mStartPx, mStartPy - mShowHeigth,
                    mBgGradientColors, null, Shader.TileMode.CLAMP);
        } else {
            //修正高度
            float line4Horizontal = mShowWidth / 2;
            // The peak height is tan(angle) times half the baseline, with the half taken in
            // integer arithmetic, e.g. 400 px at 45 degrees gives 200.
            double degreesRadians = Math.toRadians(mDegrees);
            mShowHeigth = (int) (Math.tan(degreesRadians) * line4Horizontal);
            //修正高度
            if(mShowHeigth>mHeight){
                mShowHeigth = (int) (mHeight*0.9);
                mShowWidth=(int) (mShowHeigth / Math.tan(degreesRadians))*2;
            }
            mStartPx = (mWidth - mShowWidth) / 2;
            if (isAssistPointBelow) {
                // Below mode: the baseline is the top of the centred band and the control point
                // lies 2 × height under it, so the arc hangs down by exactly mShowHeigth.
                mStartPy = (mHeight - mShowHeigth) / 2;
                startPoint = new Point(mStartPx,mStartPy);
                endPoint = new Point(mStartPx + mShowWidth,mStartPy);
                // A control point at 60% along the baseline puts the peak at 55% of it (0.5 × 0.6
                // + 0.25 × 1), so the arc leans right.
                assistPoint = new Point((int) (mStartPx + mShowWidth * 0.6),mStartPy + mShowHeigth * 2);
            } else {
                // Above mode: the baseline is the bottom of the centred band, e.g. a height of 150
                // and a peak of 135 give 7 + 135 = 142, and the arc peaks at the band top.
                mStartPy = (mHeight - mShowHeigth) / 2 + mShowHeigth;
                startPoint = new Point(mStartPx,mStartPy);
                endPoint = new Point(mStartPx + mShowWidth,mStartPy);
                assistPoint = new Point((int) (mStartPx + mShowWidth * 0.6),mStartPy - mShowHeigth * 2);
            }
            // The stroke gradient runs diagonally across the band and the fill gradient straight
            // down from band top to baseline, both using mLineGradientColors.
            shaderLine = new LinearGradient(mStartPx, mStartPy - mShowHeigth, mStartPx + mShowWidth,
                    mStartPy, mLineGradientColors, null, Shader.TileMode.CLAMP);
            shaderLineBg = new LinearGradient(0, mStartPy - mShowHeigth, 0, mStartPy,
                    mLineGradientColors, null, Shader.TileMode.MIRROR);
        }
        mPaint.setAntiAlias(true); // 消除锯齿
        mPaint.setDither(true); // 获取跟清晰的图像采样
        // Set before onLayout starts the wipe thread, so the thread steps by a real dp instead of
        // 0.
        mOneRealPx = ScreenUtil.dip2px(getContext(), 1);
    }

    /**
     * Only stores the arrays; they reach the shaders when init() runs at the next layout.
     */
    public void resetBgColor(int[] bgRes, int[] lineRes) {
        mBgGradientColors = bgRes;
        mLineGradientColors = lineRes;
    }

    public void isHideAnim(boolean isHide) {
        isHideAnim = isHide;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        init();
        mClipRectRight = mStartPx + mShowWidth;
        if (!isHideAnim) {
            mClipRectLeft = mStartPx;
            // Each non-hidden layout restarts the wipe at the baseline start. The thread steps one
            // dp every 5 ms and uses postInvalidate because it is off the UI thread. A 400 px span
            // at 3 px per dp takes 134 steps, about 0.7 s.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        mClipRectLeft = mClipRectLeft + mOneRealPx;
                        postInvalidate();
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (mClipRectLeft <= mClipRectRight);
                }
            }).start();

        } else {
            // With the wipe off, the excluded band has zero width.
            mClipRectLeft = mClipRectRight;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isHideAnim) {
            // DIFFERENCE removes the band across the full height, so only what lies outside it is
            // painted.
            canvas.clipRect(mClipRectLeft, 0, mClipRectRight, mHeight, Region.Op.DIFFERENCE); // 根据需要裁剪的区域
        }
        drawCurveLine(canvas);
    }

    /**
     * Three passes share one Paint: the optional fill, the curve stroke and the straight baseline.
     */
    private void drawCurveLine(Canvas canvas) {
        // 画线
        if (isFillBg) {
            mPaint.setStrokeWidth(mOneRealPx);// 画笔宽度
            // From Lollipop the fill uses the gradient shader; older versions get a flat colour
            // with the shader cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPaint.setColor(0xFFFFFFFF);
                mPaint.setShader(shaderLineBg);
                mPaint.setStyle(Paint.Style.FILL);
            } else {
                mPaint.setColor(0xAAFFFFFF);
                mPaint.setShader(null);
                mPaint.setStyle(Paint.Style.FILL);
            }
            // 绘制背景
            mPath.reset();
            // A FILL path closes implicitly, so the area between the arc and the chord from end
            // back to start is filled.
            mPath.moveTo(startPoint.x, startPoint.y);
            mPath.quadTo(assistPoint.x, assistPoint.y, endPoint.x, endPoint.y);
            canvas.drawPath(mPath, mPaint);
        }
        //绘制两条线
        mPaint.setShader(shaderLine);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStrokeWidth(mOneRealPx * 2);
        mPaint.setStyle(Paint.Style.STROKE);
        mPath.reset();
        mPath.moveTo(startPoint.x,startPoint.y+3);
        mPath.quadTo(assistPoint.x, assistPoint.y+3, endPoint.x, endPoint.y+3);
        canvas.drawPath(mPath, mPaint);

        // 画垂直边线或者水平边线
        if (isVertical) {// 竖直边线
            // The vertical baseline runs from 20 dp below the start up to the end point.
            canvas.drawLine(mStartPx, mStartPy + mOneRealPx * 20, mStartPx, mStartPy - mShowHeigth, mPaint);
        } else {// 水平边线
            // The horizontal baseline is 1 dp below the start and extends 20 dp past it to the
            // left.
            canvas.drawLine(mStartPx-mOneRealPx*20, mStartPy + mOneRealPx, mStartPx + mShowWidth, mStartPy+mOneRealPx, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The width takes the offered size unless it is unconstrained, in which case the screen
        // width is used.
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            mWidth = widthSize;
        } else {
            mWidth = ScreenUtil.getCurrentScreenWidth(getContext());
        }

        // Unless the height is exact, mHeight defaults to 100dp. The measured dimension reports
        // mWidth and mHeight, the size the curve is drawn in.
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            mHeight = ScreenUtil.dip2px(getContext(), 100);
        } else {
            mHeight = heightSize;
        }

        /**
         * 设置该view的宽高
         */
        setMeasuredDimension(mWidth, mHeight);
    }

}
