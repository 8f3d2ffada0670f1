/*
 * Animates a training result. setTrainValue stores the number, and showBackgroundAnim grows the
 * result picture in; when that ends, it spins a background image once and counts the displayed
 * number up to the stored value. showNotAnim shows the final picture and number at once instead.
 * The listener is told when the count-up ends, and skin 1 swaps fonts, colours and drawables,
 * including the final picture.
 */
package cn.bravalin.insaits2.modules.home.ui;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

public class ResultProcessViewHelper {
    protected Handler mHandler = new Handler();
    private ImageView mProcessImg;
    private MyriadProBoldTextView mJuggleCountTv;
    private ImageView mRoateBgImg;
    protected ImageView mResultScoreBgImg;
    protected MyriadProBoldTextView mTypeNameTv;
    protected MyriadProRegularTextView mUnitNameTv;
    /**
     * This counter drives the count-up. It starts at 0 and nothing here resets it, so a second run
     * continues from the previous end value.
     */
    protected int mAddAnimValue;
    protected int mTrainValue;
    /**
     * This picture is shown after the grow animation or by showNotAnim, so toSkin1Type must run
     * before either; the constructor already does this.
     */
    protected int mProcessImgResId;
    protected ResultProcessViewHelperListener mResultProcessViewHelperListener;
    public ResultProcessViewHelper(View parent) {
        mJuggleCountTv = parent.findViewById(R.id.tv_result_juggle_count);
        mRoateBgImg = parent.findViewById(R.id.img_train_result_roate);
        mResultScoreBgImg = parent.findViewById(R.id.img_result_score_bg);
        mProcessImg = parent.findViewById(R.id.img_train_result_process);
        mUnitNameTv = parent.findViewById(R.id.tv_unit_name);
        mTypeNameTv = parent.findViewById(R.id.tv_result_process_typename);
        mProcessImgResId = R.mipmap.pic_result;
        if(BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    public void toSkin1Type() {
        mJuggleCountTv.toNorwesterReqular();
        mJuggleCountTv.setTextColor(BaseApp.getInstance().getResources().getColor(R.color.yellow_FFF800));
        mUnitNameTv.toAriaNarrow();
        mUnitNameTv.setTextColor(Color.parseColor("#aaffffff"));
        mResultScoreBgImg.setImageResource(R.mipmap.pf2_bg_result_c);
        mRoateBgImg.setImageResource(R.mipmap.pf2_ic_fly);
        mTypeNameTv.toNorwesterReqular();
        mTypeNameTv.setTextColor(Color.parseColor("#ddffffff"));
        mProcessImgResId= R.mipmap.pf2_pic_result;
    }


    public void setUnitNameTv(int resId) {
        mUnitNameTv.setText(resId);
    }

    public void setTypeNameTv(int resId) {
        mTypeNameTv.setText(resId);
    }

    public void showNotAnim() {
        mProcessImg.setImageResource(mProcessImgResId);
        mRoateBgImg.setVisibility(View.INVISIBLE);
        mJuggleCountTv.setText(String.valueOf(mTrainValue));
    }


    public void showBackgroundAnim() {
        // The view scales from half to full size around its centre while alpha rises from 0.5 to
        // 1, both over 200 ms.
        ScaleAnimation sa = new ScaleAnimation(
            0.5f,
            1.0f,
            0.5f,
            1.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );
        sa.setDuration(200);

        AlphaAnimation aa = new AlphaAnimation(0.5f,1.0f);
        aa.setDuration(200);

        AnimationSet aset = new AnimationSet(true);
        aset.addAnimation(sa);
        aset.addAnimation(aa);
        aset.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The picture is set only when the grow ends, and only then do the spin and the
                // count-up start.
                mProcessImg.setImageResource(mProcessImgResId);
                showBgRotateAnim();
                runAddCountAnim();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mProcessImg.startAnimation(aset);
    }

    public void setTrainValue(int value) {
        mTrainValue = value;
    }

    public void setResultProcessViewHelperListener(ResultProcessViewHelperListener listener) {
        mResultProcessViewHelperListener = listener;
    }



    public void showBgRotateAnim() {
        mRoateBgImg.setVisibility(View.VISIBLE);
        // The image makes one constant-speed turn from 0 to 240 degrees in 500 ms and is then
        // removed with GONE.
        RotateAnimation ra = new RotateAnimation(
                0f,
                240f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        ra.setDuration(500);
        LinearInterpolator lir = new LinearInterpolator();
        ra.setInterpolator(lir);
        ra.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRoateBgImg.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mRoateBgImg.setAnimation(ra);
    }

    protected void runAddCountAnim() {

        ScaleAnimation sa = new ScaleAnimation(
                0.2f,
                1.0f,
                0.2f,
                1.0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );

        sa.setDuration(500);
        mJuggleCountTv.startAnimation(sa);

        // Counts up to the train value on a worker thread, posting each step to the UI
        new Thread( new Runnable() {
            @Override
            public void run() {
                // Each step posts the value, stops once it reaches mTrainValue, and otherwise
                // sleeps 10 ms and adds one. Fifty from a fresh counter takes about 500 ms,
                // matching the pop. The post reads the field when it runs, so numbers may be
                // skipped, but the last post shows the end value.
                while (true) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mJuggleCountTv.setText(String.valueOf(mAddAnimValue));
                        }
                    });
                    if(mAddAnimValue >= mTrainValue) {
                        break;
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mAddAnimValue++;
                }
                // The listener is called on the worker thread, so any view work it does must be
                // posted to the UI thread.
                if(mResultProcessViewHelperListener != null) {
                    mResultProcessViewHelperListener.onCountAddAnimEnd();
                }
            }
        }).start();
    }



    public interface ResultProcessViewHelperListener{
        void onCountAddAnimEnd();
    }
}
