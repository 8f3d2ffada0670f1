/*
 * Records, per key, whether a guide has been shown, in the private "guide" SharedPreferences file.
 */
package cn.bravalin.insaits2.view.guide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class GuidePref {

    /**
     * Returns true for any key never marked, since a missing key reads as false.
     */
    public static boolean checkNeedShowGuide(Context context, String key) {
        SharedPreferences pref = getPref(context);
        return !pref.getBoolean(key, false);
    }

    /**
     * Marks the key as shown with a synchronous commit.
     */
    public static void setNeedShowGuide(Context context, String key) {
        SharedPreferences pref = getPref(context);
        pref.edit().putBoolean(key, true).commit();
    }

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences("guide", Activity.MODE_PRIVATE);
    }

}
