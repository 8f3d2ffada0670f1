/*
 * Reports and converts sizes using the current display metrics of the context's resources.
 */
package cn.bravalin.insaits2.utils;

import android.content.Context;

public class ScreenUtil {

    public static int getCurrentScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getCurrentScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Pixels for a size in dp on this screen, rounded. */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to nearest for positive sizes: 10 dp at density 2.75
        // is 27.5, plus 0.5 gives 28 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
