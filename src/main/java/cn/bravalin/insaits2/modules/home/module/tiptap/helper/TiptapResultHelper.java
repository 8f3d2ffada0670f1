/*
 * Stores a finished tip-tap result in the local database under the current user id, then starts a
 * data push. One entry point also compares the result's tap count with the user's best earlier
 * result of the same type. That check runs on the caller's thread and sleeps 1.5 seconds, so it
 * belongs off the main thread.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap.helper;

import android.app.Activity;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.SyncTiptapHelper;
import cn.bravalin.insaits2.modules.home.helper.BaseTrainHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.utils.SpUtils;

public class TiptapResultHelper {

    public static void saveTrainResult(TiptapEntity tiptapEntity) {
        if (tiptapEntity != null) {
            TiptapDbHelper tiptapDbHelper = new TiptapDbHelper(BaseApp.getInstance());
            saveAndSync(tiptapDbHelper, tiptapEntity);
        }
    }

    public static void saveAndCheckingPrefect(Activity activity, TiptapEntity results) {
        if (results != null) {
            TiptapDbHelper tiptapDbHelper = new TiptapDbHelper(BaseApp.getInstance());
            // The best earlier result is read before saving, so the new result is never compared
            // with itself.
            TiptapEntity maxResults = tiptapDbHelper.queryMaxTiptap(SpUtils.getInstance().getString("user_id", ""), results.getTiptapType().toString());
            saveAndSync(tiptapDbHelper, results);

            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Only a strictly higher tap count is a new record; matching the best does not show
            // the view.
            if (maxResults.getTimes() < results.getTimes()) {
                BaseTrainHelper.showRecordBreakingView(activity);
            }
        }

    }

    protected static void saveAndSync(TiptapDbHelper tiptapDbHelper, TiptapEntity results) {
        // The user id comes from preferences and is empty when none is stored.
        results.userId = SpUtils.getInstance().getString("user_id", "");
        tiptapDbHelper.insert(results, false);
        SyncTiptapHelper syncHelper = new SyncTiptapHelper();
        syncHelper.pushDataSync();
    }
}
