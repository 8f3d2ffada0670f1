package cn.bravalin.wicore.ble.util;

import android.util.Log;

public class LogUtil {

    /**
     * Set by the application from its debuggable flag; nothing is logged while it is false.
     */
    public static boolean mDebuggable;

    public static void d(String tag, String msg) {
        if (mDebuggable) {
            // Concatenation turns a null tag or message into "null" before it reaches Log.
            Log.d("" + tag, "" + msg);
        }
    }

    public static void i(String tag, String msg) {
        if (mDebuggable) {
            Log.i("" + tag, "" + msg);
        }
    }

    public static void w(String tag, String msg) {
        if (mDebuggable) {
            Log.w("" + tag, "" + msg);
        }
    }

    public static void e(String tag, String msg) {
        if (mDebuggable) {
            Log.e("" + tag, "" + msg);
        }
    }
}
