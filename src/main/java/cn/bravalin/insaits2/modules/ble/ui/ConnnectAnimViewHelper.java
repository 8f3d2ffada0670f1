/*
 * Drives the scanning animation on a ball view group: a ball image spins while a ripple image
 * behind it grows and fades on a loop. startAnimation reapplies the skin-1 images on every call
 * but starts the animations only once, guarded by isRunningAnimation. stopAnimation clears both
 * animations and the flag, so a later start can run again. setFindConnectDevice stops the loop
 * and, for skin type 1, switches to the found-device images; a later startAnimation puts the
 * skin-1 scanning images back over them.
 */
package cn.bravalin.insaits2.modules.ble.ui;

import android.content.Context;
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

public class ConnnectAnimViewHelper {


    /**
     * Length in milliseconds of one ripple cycle, shared by the scale and fade parts so that they
     * restart together.
     */
    private static final int DURATION_TIME = 1000;
    private Context mContext;

    private View mRootLayout;

    private ImageView mBallBgImgV;
    private ImageView mBallImgV;
    private ImageView mScaleImgV;

    private boolean isRunningAnimation = false;


    private boolean isShowFind;

    public ConnnectAnimViewHelper(Context context, View parentView) {
        mContext = context;
        // Looked up inside parentView; Android's findViewById also matches the view itself, so
        // passing the layout_connect_animation view directly still resolves here.
        mRootLayout = parentView.findViewById(R.id.layout_connect_animation);
        mBallBgImgV = parentView.findViewById(R.id.img_ball_bg);
        mBallImgV = parentView.findViewById(R.id.img_roate_ball);
        mScaleImgV = parentView.findViewById(R.id.img_scale_bg);
        // The ripple stays hidden until runningAnimation first shows it; stopAnimation clears its
        // animation but does not hide it again.
        mScaleImgV.setVisibility(View.INVISIBLE);

        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }



    protected void toSkin1Type() {
        mBallBgImgV.setImageResource(R.mipmap.pf2_pic_yellow_s);
        mScaleImgV.setImageResource(R.mipmap.pf2_pic_yellow_l);
        mBallImgV.setImageResource(R.mipmap.pf2_pic_ball_border);
    }

    protected void toSkin1TypeByFind() {
        mBallBgImgV.setImageResource(R.mipmap.pic_green_s);
        mScaleImgV.setImageResource(R.mipmap.pic_green_m);
        mBallImgV.setImageResource(R.mipmap.pf2_pic_ball_70);
    }

    public void startAnimation(){
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
        if(!isRunningAnimation) {
            isRunningAnimation = true;
            runningAnimation();
        }
    }

    public void stopAnimation(){
        isRunningAnimation = false;
        mScaleImgV.clearAnimation();
        mBallImgV.clearAnimation();
    }

    protected void runningAnimation() {

        mScaleImgV.setVisibility(View.VISIBLE);



        addAnimToRippleView(mScaleImgV);

        // 21600 degrees over 60 seconds is 60 full turns, so the ball spins once per second, at a
        // constant rate because of the linear interpolator.
        final RotateAnimation rotateAnimation = new RotateAnimation(0F, 21600F,Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(60*1000);
        //永不停止
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);
        mBallImgV.clearAnimation();
        mBallImgV.setAnimation(rotateAnimation);

    }


    protected void addAnimToRippleView(View view) {
        view.clearAnimation();
        // Each ripple cycle doubles the view's size around its centre while alpha drops from 1 to
        // 0.3, then restarts from full size and full opacity.
        final ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 2.0F, 1.0F, 2.0F,Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setDuration(DURATION_TIME);
        scaleAnimation.setRepeatMode(ScaleAnimation.RESTART);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator interpolator = new LinearInterpolator();
        scaleAnimation.setInterpolator(interpolator);

        final AlphaAnimation alphaAnimation = new AlphaAnimation(1F, 0.3F);
        alphaAnimation.setDuration(DURATION_TIME);
        alphaAnimation.setRepeatMode(AlphaAnimation.RESTART);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setInterpolator(interpolator);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        view.setAnimation(animationSet);

    }


    public void setFindConnectDevice() {
        isShowFind = true;
        stopAnimation();
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1TypeByFind();
        }
    }


    public View getRootLayout() {
        return mRootLayout;
    }

    public boolean isRunningAnimation() {
        return isRunningAnimation;
    }
}
