/*
 * Tracks the last login date in private preferences so callers can detect the first login of a
 * day; saveLoginTime() must run after a login for isTodayFirstLogin() to return false for the rest
 * of that day.
 */
package cn.bravalin.insaits2.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bravalin.insaits2.BaseApp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginTimePref {


    /**
     * 判断今天是否是首次登陆
     */
    public static boolean isTodayFirstLogin() {
        SharedPreferences sp = BaseApp.getInstance().getSharedPreferences("LastLoginTime", Context.MODE_PRIVATE);
        String lastTime = sp.getString("LoginTime", "");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String todayTime = df.format(new Date());
        // Compares yyyy-MM-dd strings in the default time zone; when nothing has been saved, the
        // empty default never matches, so it returns true.
        if (!lastTime.equals(todayTime)) {
            return true;
        }
        return false;
    }

    public static void saveLoginTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String loginTime = df.format(new Date());
        SharedPreferences sp = BaseApp.getInstance().getSharedPreferences("LastLoginTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("LoginTime", loginTime);
        editor.apply();
    }

}
