/*
 * Wraps android.util.Log so that output is written only while BaseApp.mDebuggable is true;
 * otherwise every call does nothing.
 */
package cn.bravalin.insaits2.utils;

import cn.bravalin.insaits2.BaseApp;

public class Logger {

    public static void d(String mTag, String mMessage) {
        if (BaseApp.mDebuggable) {
            // Prefixing with "" turns a null tag or message into the text "null" instead of
            // passing null on.
            android.util.Log.d("" + mTag, "" + mMessage);
        }
    }

    public static void i(String mTag, String mMessage) {
        if (BaseApp.mDebuggable) {
            android.util.Log.i("" + mTag, "" + mMessage);
        }
    }

    public static void w(String mTag, String mMessage) {
        if (BaseApp.mDebuggable) {
            android.util.Log.w("" + mTag, "" + mMessage);

        }
    }

    public static void e(String mTag, String mMessage) {
        if (BaseApp.mDebuggable) {
            android.util.Log.e("" + mTag, "" + mMessage);
        }
    }

    public static void v(String mTag, String mMessage) {
        if (BaseApp.mDebuggable) {
            android.util.Log.v("" + mTag, "" + mMessage);
        }
    }

	public static void e(Throwable throwable) {
		if (BaseApp.mDebuggable) {
		    // Uses a fixed tag and puts "Message: " before the throwable's message.
		    android.util.Log.e("AsyncHttpClient", "Message: " + throwable.getMessage(), throwable);
		}
	}

	public static void e(String mTag, String str, Throwable throwable) {
		if (BaseApp.mDebuggable) {
			// The tag and message are passed as given, unlike in the two-argument forms.
			android.util.Log.e(mTag, str, throwable);
		}
	}
	
	
}
