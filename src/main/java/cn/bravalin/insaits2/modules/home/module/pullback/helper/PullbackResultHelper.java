/*
 * Stores a finished pull-back entity for the current user in the local database and then starts a
 * data push. One path also compares the new entity with the user's previous best of the same type.
 */
package cn.bravalin.insaits2.modules.home.module.pullback.helper;

import android.app.Activity;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.SyncPullbackHelper;
import cn.bravalin.insaits2.modules.home.helper.BaseTrainHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.utils.SpUtils;

public class PullbackResultHelper {

    /**
     * A null entity is ignored. A new database helper is created on each call.
     */
    public static void saveTrainResult(PullbackEntity pullbackEntity) {
        if (pullbackEntity != null) {
            PullbackDbHelper pullbackDbHelper = new PullbackDbHelper(BaseApp.getInstance());
            saveAndSync(pullbackDbHelper, pullbackEntity);
        }
    }

    /**
     * The best record is queried before the insert, so the new entity is not compared with itself.
     * The 1.5 s sleep blocks the calling thread. The record view is shown only when the new count
     * is strictly greater than the old best.
     */
    public static void saveAndCheckingPrefect(Activity activity, PullbackEntity pullbackEntity) {
        PullbackDbHelper pullbackDbHelper = new PullbackDbHelper(BaseApp.getInstance());
        String userId = SpUtils.getInstance().getString("user_id", "");
        PullbackEntity maxPullback = pullbackDbHelper.queryMaxPullback(userId, pullbackEntity.getPullbackType().toString());
        saveAndSync(pullbackDbHelper, pullbackEntity);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (maxPullback.getTimes() < pullbackEntity.getTimes()) {
            //刷新记录
            BaseTrainHelper.showRecordBreakingView(activity);
        }
    }

    /**
     * Stamps userId from preferences (the empty default when none is stored) before the insert, so
     * the row belongs to the current user. The push starts only after the insert.
     */
    protected static void saveAndSync(PullbackDbHelper pullbackDbHelper, PullbackEntity pullbackEntity) {
        pullbackEntity.userId = SpUtils.getInstance().getString("user_id", "");
        pullbackDbHelper.insert(pullbackEntity, false);
        SyncPullbackHelper syncPullbackHelper = new SyncPullbackHelper();
        syncPullbackHelper.pushDataSync();
    }

}
