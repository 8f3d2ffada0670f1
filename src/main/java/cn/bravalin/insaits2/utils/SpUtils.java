/*
 * Wraps one private SharedPreferences file in a singleton that getInstance rebuilds whenever
 * BaseApp.getInstance() returns a different application object than the one it holds. The typed
 * getters and setters pass straight through to the file. Every write uses apply, so it is saved to
 * disk asynchronously, while reads in the same process already see it. saveUserInfo writes the
 * profile fields in one edit, and clearTrainRecoveryTag removes the three recovery keys in one
 * edit.
 */
package cn.bravalin.insaits2.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;

/**
 * The app's stored settings and session, in one preferences file.
 */
public class SpUtils {

    private static final String SP_NAME = "insaits2_sp";
    private static SpUtils sInstance;
    private final Context mContext;
    private final SharedPreferences mSp;

    private SpUtils(Context context) {
        mContext = context;
        mSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Follows the application: a new application (a restart of the process) gets its own.
     */
    public static synchronized SpUtils getInstance() {
        // The reference comparison means that a new BaseApp, for example in a new process or a
        // test, gets preferences bound to that context rather than to the old one.
        if (sInstance == null || sInstance.mContext != BaseApp.getInstance()) {
            sInstance = new SpUtils(BaseApp.getInstance());
        }
        return sInstance;
    }

    public String getString(String key, String defValue) {
        return mSp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mSp.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return mSp.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        mSp.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSp.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mSp.edit().putBoolean(key, value).apply();
    }

    /**
     * Stores the profile under the keys that the screens read back.
     */
    public void saveUserInfo(UserInfo userInfo) {
        // Using one editor for all six fields applies the profile as a unit rather than key by
        // key.
        mSp.edit()
                .putString(Constant.USER_AVATAR, userInfo.getAvatar())
                .putString(Constant.USER_NICK_NAME, userInfo.getNickname())
                .putString(Constant.USER_EMAIL, userInfo.getEmail())
                .putString(Constant.USER_GENDER_TAG, userInfo.getGender())
                .putLong(Constant.USER_BIRTHDAY, userInfo.getBirthday())
                .putInt(Constant.USER_COUNTRY_ID, userInfo.getCountryId())
                .apply();
    }

    /**
     * Forgets the training that the ball may still hold, so that it is not offered again.
     */
    public static void clearTrainRecoveryTag() {
        // This is static, so callers need no instance, and the three keys are removed in one edit
        // so no recovery entry is left behind without the others.
        getInstance().mSp.edit()
                .remove(Constant.RECORD_RECOVER_DATA_TIME)
                .remove(Constant.RECORD_RECOVER_DATA_TYPE)
                .remove(Constant.RECORD_RECOVER_DATA_TYPE_INDEX)
                .apply();
    }
}
