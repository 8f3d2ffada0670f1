/*
 * Two-way sync of pullback records with the "pullback" endpoint. pushDataSync reads up to 30
 * unsynced rows and posts them as one JSON array. On success it marks them synced on a new thread
 * and reads the next batch, stopping on an empty read or a failed post. pullDataSync fetches 20
 * records per page changed since the newest local update time, inserts each page and follows the
 * server's page index until it reaches the page count. Both requests are posted to the main
 * looper, so they can be started from a thread without a Looper.
 */
package cn.bravalin.insaits2.datasync;

import android.os.Handler;
import android.os.Looper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.PullbackModel;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.home.module.pullback.db.PullbackDbHelper;
import cn.bravalin.insaits2.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

public class SyncPullbackHelper {
    public static final String TAG = SyncPullbackHelper.class.getSimpleName();
    /**
     * Local pullback store, opened against the application context.
     */
    protected PullbackDbHelper mPullbackDbHelper;

    /**
     * Main-looper handler through which every request is posted.
     */
    protected Handler mHandler;

    public SyncPullbackHelper() {
        mPullbackDbHelper = new PullbackDbHelper(BaseApp.getInstance());
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 上传数据
     */
    public void pushDataSync() {
        // Batch size is 30. For 45 unsynced rows, the first pass sends 30 and the second 15, and a
        // third empty read stops the chain, provided each batch is marked synced.
        List<PullbackModel> pullbackModels = mPullbackDbHelper.queryUnLoadList(30);
        if (pullbackModels == null || pullbackModels.size() == 0) {
            return;
        }
        // The true flag keeps the chain going after each successful batch.
        runPushData(pullbackModels, true);
    }

    /**
     * 运行上传
     *
     * @param pullbackModels
     * @param isContinue
     */
    private void runPushData(final List<PullbackModel> pullbackModels, final boolean isContinue) {
        Gson gson = new Gson();
        // Serialized on the calling thread before posting.
        final String json = gson.toJson(pullbackModels);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.postByAccessToken(BaseApp.getInstance(), "pullback", json, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on its own thread so the database write and the next
                                    // query stay off the response thread; the next batch is read
                                    // only after this batch is flagged.
                                    mPullbackDbHelper.updateSyncFlag(pullbackModels, true);

                                    if (isContinue) {
                                        pushDataSync();
                                    }
                                }
                            }).start();
                        } else {
                            // A failure stops uploading, and the batch is left without the synced
                            // flag for the next sync run.
                            Logger.d(TAG, "pushData() fail!");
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
        // The sync time is fixed at the newest local update time before any page arrives.
        long lastTime = mPullbackDbHelper.queryLastUpdateTime();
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
        // Requests pages of 20 records.
        params.put("pageSize", 20);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.getByAccessToken(BaseApp.getInstance(), "pullback", params, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            // Pullback records arrive under the "pullbackList" key.
                            JsonElement data = response.get("pullbackList");
                            response.getAsJsonPrimitive("count").getAsInt();
                            // The server's page index, not currentPageIndex, drives the next
                            // request.
                            int pageIndex = response.getAsJsonPrimitive("pageIndex").getAsInt();
                            int pageCount = response.getAsJsonPrimitive("pageCount").getAsInt();
                            if (data != null) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<PullbackModel>>() {
                                }.getType();
                                List<PullbackModel> models = gson.fromJson(data, type);
                                if (models != null && models.size() > 0) {
                                    mPullbackDbHelper.insertPullByModels(models);
                                }
                            }

                            // Example: pageIndex 2 of pageCount 4 requests page 3, and page 4
                            // stops; pageCount 0 never continues. Reusing lastTime keeps every
                            // page of one run on the same query even after earlier pages are
                            // inserted.
                            if (pageCount > 0 && pageIndex < pageCount) {
                                pullDataSync(++pageIndex, lastTime);
                            }
                        } else {
                            // A failed page ends paging for this run.
                            Logger.d(TAG, "pullData() fail!");
                        }
                    }
                });
            }
        });
    }
}
