/*
 * Builds, configures and shows at once a full-screen, focusable PopupWindow around the given view,
 * and returns it to the caller.
 */
package cn.bravalin.insaits2.view.guide;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class PopupUtil {

	public static PopupWindow popupAtLoaction(View contentView, int gravity,
                                              int x, int y, int animationStyle, boolean cancelable) {
		PopupWindow popupWindow = new PopupWindow(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(animationStyle);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		// On older Android releases a PopupWindow dismisses on back press or an outside touch only
		// when it has a background drawable, so cancelable supplies a transparent one.
		popupWindow.setBackgroundDrawable(cancelable ? new ColorDrawable(
				Color.TRANSPARENT) : null);
		popupWindow.setContentView(contentView);
		popupWindow.setSplitTouchEnabled(false);
		popupWindow.showAtLocation(contentView.getRootView(), gravity, x, y);
		return popupWindow;
	}
}
