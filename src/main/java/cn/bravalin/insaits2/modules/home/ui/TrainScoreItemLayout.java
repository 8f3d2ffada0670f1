/*
 * Shows a score as a large number, an optional unit and a score-type label, inflated from a fixed
 * layout with its first values taken from XML attributes. The constructor reads the attributes,
 * inflates the layout and finds the child views at once, so the setters work before
 * onFinishInflate. onFinishInflate applies the attribute values and switches fonts and colours
 * when the app's skin type is 1. A score can be shown at once or counted up by a worker thread
 * that posts each step to a main-thread handler. isFloat decides whether the shown number keeps
 * its fraction or is cut to an int.
 */
package cn.bravalin.insaits2.modules.home.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

public class TrainScoreItemLayout extends LinearLayout {

    private MyriadProBoldTextView mScoreTv;
    private MyriadProRegularTextView mUnitTv;
    private MyriadProRegularTextView mScoreTypeTv;
    private String mSroceStr;
    private int mUnitResId;
    private int mScoreTypeResId;
    /**
     * The handler is bound to the main looper, so text updates posted from the counting thread run
     * on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Thread mThread;
    protected float mScoreValue;
    /**
     * Holds the current count during the animation and is reset to 0 by setScoreValueAnim. Both
     * the worker thread and the posted runnables read it.
     */
    protected float mAddValue;
    /**
     * Defaults to false, so scores are truncated unless setFloat(true) is called before a value is
     * set.
     */
    private boolean isFloat;

    public TrainScoreItemLayout(Context context) {
        this(context, null);
    }

    public TrainScoreItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TrainScoreItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.TrainScoreLayout, 0, 0);
        if (typeArray != null) {
            mSroceStr = typeArray.getString(R.styleable.TrainScoreLayout_score);
            mUnitResId = typeArray.getResourceId(R.styleable.TrainScoreLayout_score_unit, 0);
            mScoreTypeResId = typeArray.getResourceId(R.styleable.TrainScoreLayout_score_type, 0);
            typeArray.recycle();
        }

        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.item_train_score, this, true);

        mScoreTv = findViewById(R.id.tv_train_score_value);
        mUnitTv = findViewById(R.id.tv_train_unit_name);
        mScoreTypeTv = findViewById(R.id.tv_train_score_type_name);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mScoreTv.setText(mSroceStr);
        // An id of 0 means the unit attribute was absent, so the unit view is removed from layout
        // instead of being given text.
        if (mUnitResId != 0) {
            mUnitTv.setText(mUnitResId);
        } else {
            mUnitTv.setVisibility(GONE);
        }
        mScoreTypeTv.setText(mScoreTypeResId);

        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }

    }

    public void toSkin1Type() {
        mScoreTv.toNorwesterReqular();
        mScoreTv.setTextColor(getResources().getColor(R.color.white));
        mUnitTv.toAriaNarrow();
        mUnitTv.setTextColor(Color.parseColor("#aaffffff"));
        mScoreTypeTv.toNorwesterReqular();
        mScoreTypeTv.setTextColor(Color.parseColor("#dd47bae4"));
    }

    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    public void setSroceStr(String sroceStr) {
        mSroceStr = sroceStr;
        mScoreTv.setText(mSroceStr);
    }

    public void setScoreValue(float scoreValue) {
        mScoreValue = scoreValue;
        if (isFloat) {
            mScoreTv.setText(String.valueOf(mScoreValue));
        } else {
            // The cast drops the fraction, so 87.6 is shown as "87".
            mScoreTv.setText(String.valueOf((int) mScoreValue));
        }
    }

    public void setScoreValueAnim(float scoreValue) {
        mScoreValue = scoreValue;
        // Resetting the count makes every call count up from 0, even if an earlier animation was
        // partway through.
        mAddValue = 0;
        runAddCountAnim();
    }

    // Counts the shown score up by one every 10 ms until the target value is reached.
    protected void runAddCountAnim() {
        // Interrupting the earlier counter makes its next sleep throw, so that thread returns
        // instead of racing the new one.
        if (mThread != null) {
            mThread.interrupt();
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The posted runnable reads mAddValue and mScoreValue when it runs on the UI
                    // thread, not when it is posted.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the count reaches or passes the target, the exact target is
                            // shown. For a target of 2.5 with isFloat set, the text goes 0.0, 1.0,
                            // 2.0 and then 2.5 instead of 3.0.
                            if (mAddValue >= mScoreValue) {
                                if (isFloat) {
                                    mScoreTv.setText(String.valueOf(mScoreValue));
                                } else {
                                    mScoreTv.setText(String.valueOf((int) mScoreValue));
                                }
                            } else {
                                if (isFloat) {
                                    mScoreTv.setText(String.valueOf(mAddValue));
                                } else {
                                    mScoreTv.setText(String.valueOf((int) mAddValue));
                                }
                            }
                        }
                    });
                    // The check comes after the post, so the final exact value is queued before
                    // the thread ends. A target of 0 or below posts once and stops.
                    if (mAddValue >= mScoreValue) {
                        return;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The step is always 1, so a target of 100 takes about 100 steps of at least
                    // 10 ms each, roughly one second.
                    mAddValue += 1;
                }
            }
        });
        mThread.start();
    }
}
