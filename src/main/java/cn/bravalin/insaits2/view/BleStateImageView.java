/*
 * Image view that shows a ball's Bluetooth connection state: a connected image, a spinning loading
 * image while connecting, and a fail image. onFinishInflate picks the three images by skin type
 * and starts on the connected one. A connect attempt can arm a one-minute background timeout. When
 * it fires and the BLE manager reports no connection, it disconnects and posts the fail image and
 * a warning tip to the main thread. timeoutInterrupt cancels a pending timeout.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.wicore.ble.core.BLEService;

public class BleStateImageView extends AppCompatImageView {

    /**
     * These are set only in onFinishInflate, so in a view created in code they stay 0.
     */
    protected int mLoadingImgRes, mCloseImgRes, mConnectImgRes;

    public BleStateImageView(Context context) {
        super(context);
    }

    public BleStateImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BleStateImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCloseImgRes = R.mipmap.ic_fail;
        mConnectImgRes = R.mipmap.ic_ball_battery;
        mLoadingImgRes = R.mipmap.ic_loading;
        if (BaseApp.getInstance().getSkinType() == 1) {
            //实
            mCloseImgRes = R.mipmap.pf2_ic_ball_no;
            mConnectImgRes = R.mipmap.pf2_ic_ball_battery;
            mLoadingImgRes = R.mipmap.pf2_ic_loading;
        }
        setImageResource(mConnectImgRes);
    }

    public void showBleConnected() {
        setImageResource(mConnectImgRes);
        // Ends the spin left by showBleConnectAnim, if there is one.
        if (getAnimation() != null) {
            getAnimation().cancel();
        }
    }

    public void showBleConnectAnim() {
        // Sixty full turns in sixty seconds with a linear interpolator give a steady one turn per
        // second around the view's center, repeated until cancelled.
        RotateAnimation roateAnimation = new RotateAnimation(0f, 60 * 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        roateAnimation.setDuration(60 * 1000l);
        roateAnimation.setRepeatCount(Animation.INFINITE);
        roateAnimation.setInterpolator(new LinearInterpolator());
        setImageResource(mLoadingImgRes);
        startAnimation(roateAnimation);
    }

    public void showBleConnectAnim(boolean isShowTimeout) {
        if (isShowTimeout) {
            // The timeout is armed before the spin starts; without the flag nothing times out, and
            // only showBleConnected or showBleConnectFail ends the spin.
            startRunTimeout();
        }
        showBleConnectAnim();
    }

    public void showBleConnectFail() {
        setImageResource(mCloseImgRes);
        if (getAnimation() != null) {
            getAnimation().cancel();
        }
    }

    private Thread mTimeoutThread;

    protected void startRunTimeout() {
        // Interrupting the previous thread wakes it from sleep into its catch block, so only the
        // newest attempt can report a timeout.
        if (mTimeoutThread != null) {
            mTimeoutThread.interrupt();
            mTimeoutThread = null;
        }
        mTimeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60 * 1000);
                    // If the manager reports connected after the minute, the view is left as it
                    // is.
                    if (!BLEService.getInstance().getBleManager().isConnected()) {
                        BLEService.getInstance().getBleManager().disconnect();//连接失败
                        // View changes belong on the main thread, so the fail image and the tip
                        // are posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showBleConnectFail();
                                TipHelper.showWarnTip(getContext(), R.string.reconnect_ball_timeout);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        mTimeoutThread.start();
    }

    public void timeoutInterrupt() {
        // Interrupting during the sleep skips the connection check, so no disconnect or fail image
        // follows.
        if (mTimeoutThread != null) {
            mTimeoutThread.interrupt();
            mTimeoutThread = null;
        }
    }
}
