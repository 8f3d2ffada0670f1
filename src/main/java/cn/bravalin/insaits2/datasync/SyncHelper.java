/*
 * Starts a full data sync for juggling, shooting, tiptap, pullback and ball-info records.
 * runSyncData can refresh the access token first, then syncData runs each per-kind helper on one
 * background thread. Each helper's push and pull only issue their first request before returning,
 * so the five kinds' network traffic overlaps instead of finishing one kind before the next
 * starts.
 */
package cn.bravalin.insaits2.datasync;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.common.LoginTimePref;
import cn.bravalin.insaits2.httpclient.RefreshTokenCallback;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelper;

import java.util.logging.Handler;

public class SyncHelper {
    private static final String TAG = "SyncHelper";

    /**
     * Lazily created single instance returned by getInstance; it holds no sync state of its own.
     */
    protected static SyncHelper mSyncHelper;

    protected Handler mHandler;

    /**
     * SyncHelper单例获取
     *
     * @return
     */
    public static SyncHelper getInstance() {
        // The instance is created only when none exists yet, and later calls return that same
        // object.
        if (mSyncHelper == null) {
            synchronized (SyncHelper.class) {
                mSyncHelper = new SyncHelper();
            }
        }
        return mSyncHelper;
    }

    /**
     * 执行推送
     */
    public void runSyncData() {
        // Defaults to allowing the once-a-day token refresh check.
        runSyncData(true);
    }

    /**
     * 执行推送
     *
     * @param isRequestRefreshAccessToken
     */
    public void runSyncData(boolean isRequestRefreshAccessToken) {
        // The token is refreshed only when the caller allows it and LoginTimePref reports the
        // first login of the day. If the refresh fails nothing is synced; on success the login
        // time is saved and then the sync runs.
        if (isRequestRefreshAccessToken && LoginTimePref.isTodayFirstLogin()) {
            UserInfoHelper.refreshAccessToken(BaseApp.getInstance(), new RefreshTokenCallback() {
                @Override
                public void onResult(boolean isSuccess) {
                    if (isSuccess) {
                        LoginTimePref.saveLoginTime();
                        syncData();
                    }
                }
            });
        } else {
            syncData();
        }
    }

    /**
     * 同步下载上传
     */
    public void syncData() {
        // Uses a new thread because each helper's constructor and first push step query the local
        // database synchronously; the helpers post their network calls to the main looper
        // themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The order only decides which local queries run first: each call returns once its
                // first request is posted, so later kinds start before earlier uploads or
                // downloads finish.
                syncJuggleData();
                syncKickData();
                syncTiptapData();
                syncPullbackData();
                syncSensorInfo();
            }
        }).start();
    }

    /**
     * 颠球 下载上传
     */
    public void syncJuggleData() {
        SyncJuggleHelper syncJuggleHelper = new SyncJuggleHelper();
        syncJuggleHelper.pushDataSync();
        // Pulling starts at page 1, with the sync time taken from the newest local record.
        syncJuggleHelper.pullDataSync(1);
    }

    /**
     * 射门 下载上传
     */
    public void syncKickData() {
        SyncKickHelper syncKickHelper = new SyncKickHelper();
        syncKickHelper.pushDataSync();
        syncKickHelper.pullDataSync(1);
    }

    /**
     * 趟球 下载上传
     */
    public void syncTiptapData() {
        SyncTiptapHelper syncTiptapHelper = new SyncTiptapHelper();
        syncTiptapHelper.pushDataSync();
        syncTiptapHelper.pullDataSync(1);
    }

    /**
     * 回拉 下载上传
     */
    public void syncPullbackData() {
        SyncPullbackHelper syncPullbackHelper = new SyncPullbackHelper();
        syncPullbackHelper.pushDataSync();
        syncPullbackHelper.pullDataSync(1);
    }

    /**
     * 球信息 上传
     */
    public void syncSensorInfo() {
        SyncSensorInfoHelper syncSensorInfoHelper = new SyncSensorInfoHelper();
        // Ball info is upload-only; there is no pull step for it.
        syncSensorInfoHelper.pushDataSync();
    }
}
