/*
 * Drives a three-step sensor calibration popup in which each step method redraws the step numbers,
 * connector lines, picture and tip rows, and sets the shared CircularLoadingButton's state. mState
 * tracks progress: 0 for step 1 ready, 1 for step 1 running, 2 for step 2 ready, 3 for step 2
 * running and 4 for step 3. Clicking the button in a ready state sends a command through the
 * optional SensorConnectHelper and moves to the matching running state. showStep2Ready and
 * showStep3Start are not called here, so outside code must advance the steps. onFinishInflate must
 * run before any step method, because it looks up the views they touch.
 */
package cn.bravalin.insaits2.modules.ble.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.ble.helper.SensorConnectHelper;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;
import cn.bravalin.insaits2.view.guide.GuidePopup;
import cn.bravalin.insaits2.view.guide.GuideView;

/**
 * 传感器校准界面
 */

public class CalibrationGuideView extends GuideView {
    protected ImageView mCalibrationStepImg;
    protected View mLayoutTip1;
    protected View mLayoutTip2;
    protected View mLayoutTip3;
    protected TextView mTip1Tv;
    protected TextView mTip2Tv;
    protected TextView mTip3Tv;
    protected MyriadProRegularTextView mNumberStep1Tv;
    protected MyriadProRegularTextView mNumberStep2Tv;
    protected MyriadProRegularTextView mNumberStep3Tv;
    protected View mStep2LineView;
    protected View mStep3LineView;
    protected CircularLoadingButton mNextCalibrationLoadingButton;
    protected SensorConnectHelper mSensorConnectHelper;

    /**
     * Step code from 0 to 4, read only by showStep1Ready to decide whether going back to step 1
     * means a failed calibration.
     */
    protected int mState;
    /**
     * Step pictures: onFinishInflate sets the default images, and toSkin1Type swaps them before
     * any step method reads them.
     */
    protected int mStep1BgResId;
    protected int mStep2BgResId;
    protected int mStep3BgResId;

    private MyriadProRegularTextView mSkipTv;


    /**
     * Optional listener, told about every click routed to this view's onClick, which in this file
     * is only the skip text.
     */
    protected CalibrationGuideCallBack mCalibrationGuideCallBack;

    /**
     * Inflates the calibration layout and casts its root to this class, so the layout root must be
     * a CalibrationGuideView. It hands the view to the popup and returns it so the caller can set
     * the helper and callback.
     */
    public static CalibrationGuideView showGuideOrIgnore(Activity context) {
        CalibrationGuideView guideView = (CalibrationGuideView) View.inflate(context, R.layout.view_sensor_calibration, null);
        GuidePopup.getIntance().showAtLocation(context, false, guideView);
        return guideView;
    }

    public CalibrationGuideView(Context context) {
        // Passes null attributes to the two-argument super constructor.
        super(context, null);
    }

    public CalibrationGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalibrationGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Left empty because the views are looked up in onFinishInflate.
     */
    @Override
    protected void setupViews() {

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mStep1BgResId = R.mipmap.pic_step1;
        mStep2BgResId = R.mipmap.pic_step2;
        mStep3BgResId = R.mipmap.pic_step3;

        mCalibrationStepImg = findViewById(R.id.img_calibration_state_step);
        mSkipTv = findViewById(R.id.tv_sensor_calibration_skip);
        mSkipTv.setOnClickListener(this);

        mLayoutTip1 = findViewById(R.id.layout_tip_1);
        mLayoutTip2 = findViewById(R.id.layout_tip_2);
        mLayoutTip3 = findViewById(R.id.layout_tip_3);

        mNumberStep1Tv = findViewById(R.id.tv_number_step1);
        mNumberStep2Tv = findViewById(R.id.tv_number_step2);
        mStep2LineView = findViewById(R.id.view_line_step2);
        mNumberStep3Tv = findViewById(R.id.tv_number_step3);
        mStep3LineView = findViewById(R.id.view_line_step3);
        mTip1Tv = findViewById(R.id.tv_tip_1);
        mTip2Tv = findViewById(R.id.tv_tip_2);
        mTip3Tv = findViewById(R.id.tv_tip_3);

        mNextCalibrationLoadingButton = findViewById(R.id.loadingbutton_calibration_next);

        // The skin check must run before showStep1Ready, so that the first picture drawn uses the
        // skin's image.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }

        // mState is still 0 here, so showStep1Ready shows no warning when the view first opens.
        showStep1Ready();
    }

    /**
     * Switches the step-number and skip fonts, uses the alternate pictures and gives the skip text
     * a colour state list.
     */
    public void toSkin1Type() {
        mNumberStep1Tv.toAriaNarrowBold();
        mNumberStep2Tv.toAriaNarrowBold();
        mNumberStep3Tv.toAriaNarrowBold();

        mStep1BgResId = R.mipmap.pf2_pic_step1;
        mStep2BgResId = R.mipmap.pf2_pic_step2;
        mStep3BgResId = R.mipmap.pf2_pic_step3;


        mSkipTv.toNorwesterReqular();
        mSkipTv.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

    }

    /**
     * Only mSkipTv registers this view as its click listener in this file. The close callback runs
     * first, then the inherited click handling.
     */
    @Override
    public void onClick(View v) {

        if (mCalibrationGuideCallBack != null) {
            mCalibrationGuideCallBack.onClickCloseWnd();
        }
        super.onClick(v);
    }

    /**
     * Calls the inherited mCallback's onGuideTouched when one is set, and does nothing otherwise.
     */
    public void dismissView() {
        if (mCallback != null) {
            mCallback.onGuideTouched();
        }
    }

    /**
     * Resets the screen to step 1 with the step 2 and 3 markers outlined. If mState is above 1
     * (for example 3 while validation is running), it first shows a calibration-error warning, so
     * a fall back from step 2 or later reads as a failure. The start button gets a listener that
     * sends the start command and then switches to showStep1Start.
     */
    public void showStep1Ready() {
        // Every step method locks the same button object, so two step changes cannot interleave
        // their view updates.
        synchronized (mNextCalibrationLoadingButton) {
            if (mState > 1) {
                TipHelper.showWarnTip(getContext(), R.string.sensor_calibration_error);
            }
            mState = 0;
            mNumberStep2Tv.setBackgroundResource(R.drawable.bg_circle_stroke_50ffffff);
            mNumberStep3Tv.setBackgroundResource(R.drawable.bg_circle_stroke_50ffffff);
            mStep2LineView.setBackgroundResource(R.color.white_999999);
            mStep3LineView.setBackgroundResource(R.color.white_999999);
            mCalibrationStepImg.setImageResource(mStep1BgResId);
            mTip1Tv.setText(R.string.sensor_calibration_step1_tip1);
            mLayoutTip1.setVisibility(View.VISIBLE);
            mTip2Tv.setText(R.string.sensor_calibration_step1_tip2);
            mLayoutTip2.setVisibility(View.VISIBLE);
            mTip3Tv.setText(R.string.sensor_calibration_step1_tip3);
            mLayoutTip3.setVisibility(View.VISIBLE);
            mNextCalibrationLoadingButton.showNormal();
            mNextCalibrationLoadingButton.setVisibility(View.VISIBLE);
            mNextCalibrationLoadingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The helper is only set through the setter and may be null; the screen still
                    // advances without sending anything.
                    if (mSensorConnectHelper != null) {
                        mSensorConnectHelper.sendStartCalibration();

                    }
                    CalibrationGuideView.this.showStep1Start();
                }
            });
        }
    }

    /**
     * Same layout as step 1 ready, but the button starts its loading animation and loses its
     * listener, so the start command cannot be sent twice.
     */
    public void showStep1Start() {
        synchronized (mNextCalibrationLoadingButton) {
            mState = 1;
            mNumberStep2Tv.setBackgroundResource(R.drawable.bg_circle_stroke_50ffffff);
            mNumberStep3Tv.setBackgroundResource(R.drawable.bg_circle_stroke_50ffffff);
            mStep2LineView.setBackgroundResource(R.color.white_999999);
            mStep3LineView.setBackgroundResource(R.color.white_999999);
            mCalibrationStepImg.setImageResource(mStep1BgResId);
            mTip1Tv.setText(R.string.sensor_calibration_step1_tip1);
            mLayoutTip1.setVisibility(View.VISIBLE);
            mTip2Tv.setText(R.string.sensor_calibration_step1_tip2);
            mLayoutTip2.setVisibility(View.VISIBLE);
            mTip3Tv.setText(R.string.sensor_calibration_step1_tip3);
            mLayoutTip3.setVisibility(View.VISIBLE);
            // CircularLoadingButton ignores this call if it is already loading.
            mNextCalibrationLoadingButton.showLoadingAnim();
            mNextCalibrationLoadingButton.setOnClickListener(null);
        }
    }

    /**
     * showOkAnim returns false when the button is already in its success state, and the redraw is
     * then posted with no delay. Otherwise the redraw waits 1600 ms so the success animation plays
     * first. The new click listener is attached at once, even while the redraw is still pending.
     */
    public void showStep2Ready() {
        synchronized (mNextCalibrationLoadingButton) {
            mState = 2;
            boolean isAnim = mNextCalibrationLoadingButton.showOkAnim();
            mCalibrationStepImg.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNumberStep2Tv.setBackgroundResource(R.drawable.bg_circle_white);
                    mNumberStep3Tv.setBackgroundResource(R.drawable.bg_circle_stroke_50ffffff);
                    mStep2LineView.setBackgroundResource(R.color.white);
                    mStep3LineView.setBackgroundResource(R.color.white_999999);
                    mCalibrationStepImg.setImageResource(mStep2BgResId);
                    mTip1Tv.setText(R.string.sensor_calibration_step2_tip1);
                    mLayoutTip1.setVisibility(View.VISIBLE);
                    mTip2Tv.setText(R.string.sensor_calibration_step2_tip2);
                    mLayoutTip2.setVisibility(View.VISIBLE);
                    // Step 2 uses only two tip rows.
                    mLayoutTip3.setVisibility(View.GONE);

                }
            }, isAnim ? 1600 : 0);
            mNextCalibrationLoadingButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the validation command 3000 ms after the click, while showStep2Start
                    // switches the button to loading straight away.
                    mNextCalibrationLoadingButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mSensorConnectHelper != null) {
                                mSensorConnectHelper.sendStartCalibrationValidation();
                            }
                        }
                    }, 3000);
                    showStep2Start();
                }
            });
        }
    }

    /**
     * Sets mState to 3 and redraws the step 2 layout directly, without the delay used in
     * showStep2Ready, then starts loading and blocks further clicks.
     */
    public void showStep2Start() {
        synchronized (mNextCalibrationLoadingButton) {
            mState = 3;
            mNumberStep2Tv.setBackgroundResource(R.drawable.bg_circle_white);
            mNumberStep3Tv.setBackgroundResource(R.drawable.bg_circle_stroke_50ffffff);
            mStep2LineView.setBackgroundResource(R.color.white);
            mStep3LineView.setBackgroundResource(R.color.white_999999);
            mCalibrationStepImg.setImageResource(mStep2BgResId);
            mTip1Tv.setText(R.string.sensor_calibration_step2_tip1);
            mLayoutTip1.setVisibility(View.VISIBLE);
            mTip2Tv.setText(R.string.sensor_calibration_step2_tip2);
            mLayoutTip2.setVisibility(View.VISIBLE);
            mLayoutTip3.setVisibility(View.GONE);
            mNextCalibrationLoadingButton.showLoadingAnim();
            mNextCalibrationLoadingButton.setOnClickListener(null);
        }
    }

    /**
     * Fills all three step markers and both lines and shows one tip. It leaves the button's
     * animation state as it is and only removes its listener.
     */
    public void showStep3Start() {
        synchronized (mNextCalibrationLoadingButton) {
            mState = 4;
            mNumberStep2Tv.setBackgroundResource(R.drawable.bg_circle_white);
            mNumberStep3Tv.setBackgroundResource(R.drawable.bg_circle_white);
            mStep2LineView.setBackgroundResource(R.color.white);
            mStep3LineView.setBackgroundResource(R.color.white);
            mCalibrationStepImg.setImageResource(mStep3BgResId);
            mTip1Tv.setText(R.string.sensor_calibration_step3_tip1);
            mLayoutTip1.setVisibility(View.VISIBLE);
            mLayoutTip2.setVisibility(View.GONE);
            mLayoutTip3.setVisibility(View.GONE);
            mNextCalibrationLoadingButton.setOnClickListener(null);
        }
    }

    /**
     * Supplies the helper used to send the start and validation commands; with null those commands
     * are skipped.
     */
    public void setSensorConnectHelper(SensorConnectHelper sensorConnectHelper) {
        mSensorConnectHelper = sensorConnectHelper;
    }

    /**
     * With null, skip clicks only get the inherited click handling.
     */
    public void setCalibrationGuideCallBack(CalibrationGuideCallBack calibrationGuideCallBack) {
        mCalibrationGuideCallBack = calibrationGuideCallBack;
    }

    /**
     * Implemented by the screen that opens this popup so it can react to the skip click.
     */
    public interface CalibrationGuideCallBack {
        void onClickCloseWnd();
    }

}
