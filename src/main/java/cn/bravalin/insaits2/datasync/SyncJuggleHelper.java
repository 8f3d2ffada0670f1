/*
 * Uploads unsynced juggling results from the local database and downloads newer ones from the
 * "juggling" endpoint. Push sends batches of up to 30 rows, marks each batch synced on success and
 * then queries again, repeating until the query comes back empty or a post fails. Pull fetches
 * pages of 20 records newer than a fixed sync time, stores each page and requests the next one
 * until the server's page index reaches its page count. Both chains post their requests to the
 * main looper, so the calling thread needs no Looper of its own.
 */
package cn.bravalin.insaits2.datasync;

import android.os.Handler;
import android.os.Looper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.JuggleModel;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.home.module.juggle.db.JuggleResultDbHelper;
import cn.bravalin.insaits2.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

public class SyncJuggleHelper {
    public static final String TAG = SyncJuggleHelper.class.getSimpleName();

    /**
     * Local store for juggling results, created for each helper instance against the application
     * context.
     */
    protected JuggleResultDbHelper juggleResultDbHelper;

    /**
     * Main-thread handler. Every HTTP request is posted through it because callers such as
     * SyncHelper run on a plain thread without a Looper.
     */
    protected Handler mHandler;

    public SyncJuggleHelper() {
        juggleResultDbHelper = new JuggleResultDbHelper(BaseApp.getInstance());
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 上传数据
     */
    public void pushDataSync() {
        // Takes at most 30 unsynced rows per batch. For example, 75 waiting rows go up as 30, 30
        // and 15 if each batch is marked synced, and the next empty query ends the chain.
        List<JuggleModel> models = juggleResultDbHelper.queryUnLoadList(30);
        if (models == null || models.size() == 0) {
            return;
        }
        runPushData(models, true);
    }

    /**
     * 上传数据
     *
     * @param models
     */
    public void pushData(List<JuggleModel> models) {
        // Uploads a list supplied by the caller and, on success, continues with whatever unsynced
        // rows the database still holds.
        runPushData(models, true);
    }

    /**
     * 运行上传
     *
     * @param juggleModels
     * @param isContinue
     */
    private void runPushData(final List<JuggleModel> juggleModels, final boolean isContinue) {
        Gson gson = new Gson();
        // Serialized on the calling thread, so the posted task sends the batch as it was at this
        // point.
        final String json = gson.toJson(juggleModels);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.postByAccessToken(BaseApp.getInstance(), "juggling", json, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag update and the follow-up query run on a new thread,
                                    // which keeps database work off whichever thread delivers the
                                    // response. The next batch is read only after this one is
                                    // flagged.
                                    juggleResultDbHelper.updateSyncFlag(juggleModels, true);

                                    if (isContinue) {
                                        pushDataSync();
                                    }
                                }
                            }).start();
                        } else {
                            // A failed post ends the chain, and the batch's rows are left without
                            // the synced flag for the next sync run.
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
        // The sync time is read once here and reused for every later page.
        long lastTime = juggleResultDbHelper.queryLastUpdateTime();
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
        // Asks for records changed after lastTime, 20 per page.
        params.put("syncTime", lastTime);
        params.put("pageIndex", currentPageIndex);
        params.put("pageSize", 20);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.getByAccessToken(BaseApp.getInstance(), "juggling", params, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            JsonElement data = response.get("jugglings");
                            response.getAsJsonPrimitive("count").getAsInt();
                            // The next page is computed from the index the server echoes back, not
                            // from currentPageIndex.
                            int pageIndex = response.getAsJsonPrimitive("pageIndex").getAsInt();
                            int pageCount = response.getAsJsonPrimitive("pageCount").getAsInt();
                            // A missing list still lets paging continue; a null or empty parse
                            // skips the insert.
                            if (data != null) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<JuggleModel>>() {
                                }.getType();
                                List<JuggleModel> models = gson.fromJson(data, type);
                                if (models != null && models.size() > 0) {
                                    juggleResultDbHelper.insertPullByModels(models);
                                }
                            }

                            // Example: pageCount 3 with pageIndex 1 leads to requests for pages 2
                            // and 3, and page 3 stops because 3 < 3 is false; pageCount 0 stops at
                            // once. lastTime stays fixed, so rows inserted from earlier pages do
                            // not shift the query between pages.
                            if (pageCount > 0 && pageIndex < pageCount) {
                                pullDataSync(++pageIndex, lastTime);
                            }
                        } else {
                            Logger.d(TAG, "pullData() fail!");
                        }
                    }
                });
            }
        });
    }
}
