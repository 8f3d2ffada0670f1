/*
 * Looks up the signed-in user's best result for one training type on a new background thread and
 * hands it to a registered callback. The four database helpers are created with each instance and
 * are shared by every lookup. The callback is read when the query finishes, so it must be set by
 * then or the result is dropped. showRecordBreakingView is a separate static helper that pops a
 * record dialog on the UI thread, and it can be called straight from that callback.
 */
package cn.bravalin.insaits2.modules.home.helper;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.modules.home.module.kick.entity.KickEntity;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.modules.home.module.pullback.entity.PullbackEntity;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.modules.home.module.tiptap.entity.TiptapEntity;
import cn.bravalin.insaits2.utils.SpUtils;

public class BaseTrainHelper {
    /**
     * Read on the worker thread in getBestPerformance; while it is null, results are discarded.
     */
    protected BaseTrainHelperCallback mBaseTrainHelperCallback;
    /**
     * Each helper is built on the application context, so it does not hold a reference to an
     * activity.
     */
    protected JuggleResultDbHelper mJuggleResultDbHelper = new JuggleResultDbHelper(BaseApp.getInstance());
    protected KickDbHelper mKickDbHelper = new KickDbHelper(BaseApp.getInstance());
    protected TiptapDbHelper mTiptapDbHelper = new TiptapDbHelper(BaseApp.getInstance());
    protected PullbackDbHelper mPullbackDbHelper = new PullbackDbHelper(BaseApp.getInstance());

    /**
     * type picks the table to query. model filters the juggle, tip-tap and pull-back queries but
     * is not passed to the kick query. An unmatched type reports 0.
     */
    public void getBestPerformance(final int type, final String model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The user id is read from shared preferences on every lookup, so switching users
                // needs no reset here.
                String userId = SpUtils.getInstance().getString("user_id", "");
                int bestValue = 0;
                switch (type) {
                    case Constant.TRAIN_TYPE_JUGGLE:
                        JuggleEntity juggleEntity = mJuggleResultDbHelper.queryMaxJuggle(userId, model);
                        bestValue = juggleEntity.getTimes();
                        break;
                    case Constant.TRAIN_TYPE_KICK:
                        KickEntity kickEntity = mKickDbHelper.queryMaxKick(userId);
                        // The cast drops any fractional part of the speed, so 12.7 is reported as
                        // 12.
                        bestValue = (int) kickEntity.getSpeed();
                        break;
                    case Constant.TRAIN_TYPE_TIP_TAP:
                        TiptapEntity tiptapEntity = mTiptapDbHelper.queryMaxTiptap(userId, model);
                        bestValue = tiptapEntity.getTimes();
                        break;
                    case Constant.TRAIN_TYPE_PULL_BACK:
                        PullbackEntity pullbackEntity = mPullbackDbHelper.queryMaxPullback(userId, model);
                        bestValue = pullbackEntity.getTimes();
                        break;
                }

                // This runs on the worker thread, so implementations must switch to the UI thread
                // before touching views.
                if (mBaseTrainHelperCallback != null) {
                    mBaseTrainHelperCallback.onResponseBestPerformance(bestValue, type, model);
                }
            }
        }).start();
    }

    public void setBaseTrainHelperCallback(BaseTrainHelperCallback baseTrainHelperCallback) {
        mBaseTrainHelperCallback = baseTrainHelperCallback;
    }

    /**
     * Posts to the activity's UI thread, so it may be called from any thread.
     */
    public static void showRecordBreakingView(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final Dialog dialog = new Dialog(activity, R.style.MyDialog);
                dialog.setContentView(R.layout.view_record_pop);
                // Tapping outside does not close the dialog; the confirm button dismisses it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // The button can be found only after setContentView has put the layout into the
                // dialog.
                TextView confirm = dialog.findViewById(R.id.tv_confirm_btn);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Receives the best value together with the type and model it was requested for, so one
     * listener can tell overlapping requests apart.
     */
    public interface BaseTrainHelperCallback {
        void onResponseBestPerformance(int bestValue, int type, String model);
    }
}
