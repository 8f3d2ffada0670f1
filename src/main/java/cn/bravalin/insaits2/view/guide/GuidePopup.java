/*
 * Keeps one popup window for onboarding guide views. Showing a guide first dismisses the current
 * one, then places the new one full-screen just below the status bar. It also registers itself as
 * the guide's callback, so a touch on the guide closes it. The window field is shared through one
 * lazily created instance.
 */
package cn.bravalin.insaits2.view.guide;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.utils.Logger;

public class GuidePopup implements GuideTouchedCallback {

    public static GuidePopup mInstance;
    private PopupWindow mReadMeWindow;

    public static GuidePopup getIntance() {
        if (mInstance == null) {
            mInstance = new GuidePopup();
        }
        return mInstance;
    }

    private GuidePopup() {

    }

    /**
     * A null contentView does nothing. Any exception while building or showing the window is
     * logged and swallowed rather than passed to the caller.
     */
    public void showAtLocation(Activity activity, boolean cancelable, View contentView) {

        if (contentView != null) {
            try {
                dismiss();
                mReadMeWindow = PopupUtil.popupAtLoaction(contentView, Gravity.NO_GRAVITY, 0,
                        getStatusBarHeight(activity), R.style.AnimationFadeIntFadeOut, cancelable);
                if (contentView instanceof GuideView) {
                    ((GuideView) contentView).setCallback(this);
                }
                mReadMeWindow.showAtLocation(contentView.getRootView(), Gravity.NO_GRAVITY, 0,
                        getStatusBarHeight(activity));
            } catch (Exception e) {
                Logger.w("GuidePopup", "Failed to popup guide");
            }
        }

    }

    /**
     * Takes the top of the visible display frame as the status bar height. For example, a frame
     * whose top is 63 px gives a y offset of 63, so the popup starts just under the bar.
     */
    public static int getStatusBarHeight(Activity activity) {  
        Rect frame = new Rect();  
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
        return frame.top;  
    }  
    
    /**
     * Returns the last window even after dismissing it, or null if no guide was ever shown.
     */
    public PopupWindow dismiss() {
        if (mReadMeWindow != null && mReadMeWindow.isShowing()) {
            mReadMeWindow.dismiss();
        }
        return mReadMeWindow;
    }

    @Override
    public void onGuideTouched() {
        dismiss();
    }

}
