/*
 * Saves a finished kick to the local database, then starts a server sync; saveAndCheckingPrefect
 * also compares the new speed with the user's previous best.
 */
package cn.bravalin.insaits2.modules.home.module.kick.helper;

import android.app.Activity;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.SyncKickHelper;
import cn.bravalin.insaits2.modules.home.helper.BaseTrainHelper;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.utils.SpUtils;

/**
 * 结果处理：保存到数据库，并同步到服务器
 */
public class KickResultHelper {
    public static void saveKcikResult(KickEntity kickEntity) {
        if (kickEntity == null) return;

        KickDbHelper kickDbHelper = new KickDbHelper(BaseApp.getInstance());
        saveAndSync(kickDbHelper, kickEntity);
    }

    public static void saveAndCheckingPrefect(Activity activity, KickEntity kickEntity) {
        if (kickEntity == null) return;

        KickDbHelper kickDbHelper = new KickDbHelper(BaseApp.getInstance());
        String userId = SpUtils.getInstance().getString("user_id", "");
        // The best is read before the insert so the new kick is not compared with itself.
        KickEntity maxKick = kickDbHelper.queryMaxKick(userId);

        saveAndSync(kickDbHelper, kickEntity);

        // 比较
        try {
            // Blocks the calling thread for 1.5 s before the record check, so this must not be
            // called on the main thread.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only a strictly higher speed counts as a record; an equal speed does not.
        if (maxKick.getSpeed() < kickEntity.getSpeed()) {
            BaseTrainHelper.showRecordBreakingView(activity);
        }
    }
    public static void saveAndSync(KickDbHelper kickDbHelper, KickEntity kickEntity) {
        // The user id comes from preferences and is empty when none is saved.
        kickEntity.userId = SpUtils.getInstance().getString("user_id", "");
        kickDbHelper.insert(kickEntity, false);

        // 同步
        SyncKickHelper syncKickHelper = new SyncKickHelper();
        syncKickHelper.pushDataSync();
    }
}
