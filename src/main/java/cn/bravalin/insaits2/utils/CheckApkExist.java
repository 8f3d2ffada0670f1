/*
 * Reports whether a package is installed: getApplicationInfo succeeds for an installed package and
 * throws NameNotFoundException otherwise, which becomes false.
 */
package cn.bravalin.insaits2.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckApkExist {

    public static final String instagramPkgName = "com.instagram.android";

    public static boolean checkApkExist(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
