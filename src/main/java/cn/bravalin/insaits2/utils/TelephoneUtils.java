/*
 * Tells whether the device has a connected active network; a missing connectivity service, or no
 * active network, counts as offline.
 */
package cn.bravalin.insaits2.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.bravalin.insaits2.BaseApp;

public class TelephoneUtils {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
