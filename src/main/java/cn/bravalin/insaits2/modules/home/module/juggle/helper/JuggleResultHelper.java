/*
 * Saves a finished juggling result to the local database under the current user id and then starts
 * a push sync; saveAndCheckingPrefect also shows a record-breaking view for a new best count.
 */
package cn.bravalin.insaits2.modules.home.module.juggle.helper;

import android.app.Activity;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.SyncJuggleHelper;
import cn.bravalin.insaits2.modules.home.helper.BaseTrainHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.utils.SpUtils;

/**
 * 颠球结果的helper
 */
public class JuggleResultHelper {

    public static void saveJuggleResult(JuggleEntity juggleEntity) {
        // A null entity is ignored.
        if (juggleEntity != null) {
            JuggleResultDbHelper juggleResultDbHelper = new JuggleResultDbHelper(BaseApp.getInstance());
            saveAndSync(juggleResultDbHelper, juggleEntity);
        }
    }


    /**
     * 保存结果并检查是否打破最高纪录
     */
    public static void saveAndCheckingPrefect(Activity activity, JuggleEntity juggleEntity) {
        JuggleResultDbHelper juggleResultDbHelper = new JuggleResultDbHelper(BaseApp.getInstance());
        String userId = SpUtils.getInstance().getString("user_id", "");
        // The previous best is queried before saving, so the new result is not compared with
        // itself.
        JuggleEntity maxJuggle = juggleResultDbHelper.queryMaxJuggle(userId, juggleEntity.getJuggleType().toString());
        saveAndSync(juggleResultDbHelper, juggleEntity);
        try {
            // This blocks for 1.5 seconds, so it must run off the UI thread.
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only a strictly higher count counts as a record; a tie shows nothing.
        if (maxJuggle.getTimes() < juggleEntity.getTimes()) {
            BaseTrainHelper.showRecordBreakingView(activity);
        }
    }

    protected static void saveAndSync(JuggleResultDbHelper juggleResultDbHelper, JuggleEntity juggleEntity) {
        // 保存结果本地
        juggleEntity.userId = SpUtils.getInstance().getString("user_id", "");
        juggleResultDbHelper.insert(juggleEntity, false);

        // 上传同步
        SyncJuggleHelper syncJuggleHelper = new SyncJuggleHelper();
        syncJuggleHelper.pushDataSync();
    }

}
