/*
 * Uploads unsynced tiptap records to the "tiptap" endpoint and downloads records changed on the
 * server since the newest local update time. Uploads go in batches of up to 30. Each success flags
 * the batch on a new thread and reads the next one, until a read comes back empty or a post fails.
 * Downloads come in pages of 20, and each stored page requests the next until the server's page
 * index reaches its page count. Every request is posted to the main looper, so callers may start
 * from a plain background thread.
 */
package cn.bravalin.insaits2.datasync;

import android.os.Handler;
import android.os.Looper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.TiptapModel;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.home.module.tiptap.db.TiptapDbHelper;
import cn.bravalin.insaits2.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.List;

public class SyncTiptapHelper {
    public static final String TAG = SyncTiptapHelper.class.getSimpleName();
    /**
     * Local tiptap store, created against the application context.
     */
    protected TiptapDbHelper mTiptapDbHelper;

    /**
     * Main-looper handler used to post every request.
     */
    protected Handler mHandler;

    public SyncTiptapHelper() {
        mTiptapDbHelper = new TiptapDbHelper(BaseApp.getInstance());
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 上传数据
     */
    public void pushDataSync() {
        // Reads up to 30 unsynced rows. For example, 31 rows take two posts, 30 and then 1, before
        // an empty read stops the chain, provided each batch is flagged.
        List<TiptapModel> tiptapModels = mTiptapDbHelper.queryUnLoadList(30);
        if (tiptapModels == null || tiptapModels.size() == 0) {
            return;
        }
        runPushData(tiptapModels, true);
    }

    /**
     * 运行上传
     *
     * @param tiptapModels
     * @param isContinue
     */
    private void runPushData(final List<TiptapModel> tiptapModels, final boolean isContinue) {
        Gson gson = new Gson();
        // Serialized before posting, so the request carries this batch as it was read.
        final String json = gson.toJson(tiptapModels);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.postByAccessToken(BaseApp.getInstance(), "tiptap", json, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The write and the next query run on a new thread, so
                                    // database work stays off the response thread, and the next
                                    // read happens only after this batch is flagged.
                                    mTiptapDbHelper.updateSyncFlag(tiptapModels, true);

                                    if (isContinue) {
                                        pushDataSync();
                                    }
                                }
                            }).start();
                        } else {
                            // A failed post stops the chain, and its rows stay as they were for
                            // the next sync run.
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
        // The newest local update time is read once and passed unchanged to every page.
        long lastTime = mTiptapDbHelper.queryLastUpdateTime();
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
        // Each page holds up to 20 records changed after lastTime.
        params.put("pageSize", 20);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.getByAccessToken(BaseApp.getInstance(), "tiptap", params, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            // Tiptap records arrive under the "tipTapList" key; if the key is
                            // missing, nothing is inserted but paging still continues.
                            JsonElement data = response.get("tipTapList");
                            response.getAsJsonPrimitive("count").getAsInt();
                            // The next page follows from this server-reported index, not from
                            // currentPageIndex.
                            int pageIndex = response.getAsJsonPrimitive("pageIndex").getAsInt();
                            int pageCount = response.getAsJsonPrimitive("pageCount").getAsInt();
                            if (data != null) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<List<TiptapModel>>() {
                                }.getType();
                                List<TiptapModel> models = gson.fromJson(data, type);
                                if (models != null && models.size() > 0) {
                                    mTiptapDbHelper.insertPullByModels(models);
                                }
                            }

                            // Example: pageIndex 1 of pageCount 2 requests page 2, whose reply
                            // stops because 2 < 2 is false; pageCount 0 stops immediately.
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
