/*
 * Keeps the local shooting records and the server in step. Unsynced rows are uploaded in batches
 * of up to 30, and records newer than the latest local update time are downloaded 20 per page.
 * Each successful upload marks its batch synced on a new thread and immediately queries for the
 * next batch. Each downloaded page triggers the next request until the server's page index reaches
 * its page count. Failures other than an unauthorized response end either chain without a log
 * line.
 */
package cn.bravalin.insaits2.datasync;

import android.os.Handler;
import android.os.Looper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.KickModel;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.home.module.kick.db.KickDbHelper;
import cn.bravalin.insaits2.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Same push and pull pattern as juggling, against the "shooting" endpoint.
 */
public class SyncKickHelper {
    public static final String TAG = SyncKickHelper.class.getSimpleName();
    /**
     * Local shooting store, bound to the application context.
     */
    protected KickDbHelper mKickDbHelper;

    /**
     * Handler on the main looper. Requests are posted through it because a sync normally starts on
     * a thread with no Looper.
     */
    protected Handler mHandler;

    public SyncKickHelper() {
        mKickDbHelper = new KickDbHelper(BaseApp.getInstance());
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 上传数据
     */
    public void pushDataSync() {
        // Reads up to 30 unsynced rows. While posts keep succeeding, a null or empty result here
        // is the only thing that ends the upload chain.
        List<KickModel> kickModels = mKickDbHelper.queryUnLoadList(30);
        if (kickModels == null || kickModels.size() == 0) {
            return;
        }
        runPushData(kickModels, true);
    }

    /**
     * 上传数据
     *
     * @param kickModels
     */
    public void pushData(List<KickModel> kickModels) {
        // Public entry for uploading a given list; success still continues with any unsynced rows
        // left in the database.
        runPushData(kickModels, true);
    }

    /**
     * 运行上传
     *
     * @param kickModels
     * @param isContinue
     */
    private void runPushData(final List<KickModel> kickModels, final boolean isContinue) {
        Gson gson = new Gson();
        // The JSON is built before posting, so the request carries the batch as it was at this
        // point.
        final String json = gson.toJson(kickModels);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.postByAccessToken(BaseApp.getInstance(), "shooting", json, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Marking and re-querying happen on a fresh thread, so the
                                    // database work stays off the thread that delivers the
                                    // response.
                                    mKickDbHelper.updateSyncFlag(kickModels, true);

                                    if (isContinue) {
                                        pushDataSync();
                                    }
                                }
                            }).start();
                        } else if (code == ErrorCode.UNAUTHORIZED) {
                            Logger.d(TAG, " push data fail! unauthorized.");
                        }
                    }
                });
            }
        });
    }

    /**
     * 下载数据
     *
     * @param currentPageIndex
     */
    public void pullDataSync(int currentPageIndex) {
        // The newest local update time becomes the sync time for this page and every following
        // page.
        long lastTime = mKickDbHelper.queryLastUpdateTime();
        pullDataSync(currentPageIndex, lastTime);
    }

    /**
     * 下载数据
     *
     * @param currentPageIndex
     * @param lastTime         最后一条时间更新时间
     */
    public void pullDataSync(final int currentPageIndex, final long lastTime) {
        RequestParams params = new RequestParams();
        params.put("syncTime", lastTime);
        params.put("pageIndex", currentPageIndex);
        // Page size 20 caps how many records each response may carry.
        params.put("pageSize", 20);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.getByAccessToken(BaseApp.getInstance(), "shooting", params, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            JsonElement data = response.get("shootings");
                            response.getAsJsonPrimitive("count").getAsInt();
                            // Paging continues from the page the server reports, not from
                            // currentPageIndex.
                            int pageIndex = response.getAsJsonPrimitive("pageIndex").getAsInt();
                            int pageCount = response.getAsJsonPrimitive("pageCount").getAsInt();
                            if (data != null) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<KickModel>>() {
                                }.getType();
                                List<KickModel> models = gson.fromJson(data, type);
                                // Logs how many records this page parsed, counting a null parse as
                                // 0.
                                Logger.d(TAG, "dd=" + (models == null ? 0 : models.size()));
                                if (models != null && models.size() > 0) {
                                    // Stored with insertByModels, whereas the juggling, tiptap and
                                    // pullback helpers use insertPullByModels.
                                    mKickDbHelper.insertByModels(models);
                                }
                            }

                            // Example: with pageCount 2, the reply for page 1 requests page 2, and
                            // the reply for page 2 stops because 2 < 2 is false. A pageCount of 0
                            // stops after the first page.
                            if (pageCount > 0 && pageIndex < pageCount) {
                                pullDataSync(++pageIndex, lastTime);
                            }
                        } else if (code == ErrorCode.UNAUTHORIZED) {
                            Logger.d(TAG, " push data fail! unauthorized.");
                        }
                    }
                });
            }
        });
    }
}
