/*
 * Uploads unsynced ball-info rows from the local sensor store to the "ball/info" endpoint; nothing
 * is downloaded. Rows go in batches of up to 30. After a successful post the batch is marked
 * synced on a new thread and the next batch is read, and an empty read or a failed post ends the
 * chain.
 */
package cn.bravalin.insaits2.datasync;

import android.os.Handler;
import android.os.Looper;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.datasync.model.SensorInfoModel;
import cn.bravalin.insaits2.httpclient.ErrorCode;
import cn.bravalin.insaits2.httpclient.HttpApiClient;
import cn.bravalin.insaits2.httpclient.handler.ApiResponseHandler;
import cn.bravalin.insaits2.modules.ble.db.SensorInfoDbHelper;
import cn.bravalin.insaits2.utils.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class SyncSensorInfoHelper {
    public static final String TAG = SyncSensorInfoHelper.class.getSimpleName();
    /**
     * Local sensor-info store, bound to the application context.
     */
    protected SensorInfoDbHelper mSensorInfoDbHelper;

    /**
     * Main-looper handler; the post goes through it so callers on a thread without a Looper can
     * start an upload.
     */
    protected Handler mHandler;

    public SyncSensorInfoHelper() {
        mSensorInfoDbHelper = new SensorInfoDbHelper(BaseApp.getInstance());
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 上传数据
     */
    public void pushDataSync() {
        // At most 30 rows go in each request; a null or empty result ends the work.
        List<SensorInfoModel> sensorInfoModels = mSensorInfoDbHelper.queryUnLoadList(30);
        if (sensorInfoModels == null || sensorInfoModels.size() == 0) {
            return;
        }
        runPushData(sensorInfoModels, true);
    }

    /**
     * 运行上传
     *
     * @param sensorInfoModels
     * @param isContinue
     */
    private void runPushData(final List<SensorInfoModel> sensorInfoModels, final boolean isContinue) {
        Gson gson = new Gson();
        // Built on the calling thread before the post.
        final String json = gson.toJson(sensorInfoModels);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpApiClient.postByAccessToken(BaseApp.getInstance(), "ball/info", json, new ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JsonObject response, ErrorCode code) {
                        super.onResponse(success, response, code);
                        if (success) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Flagging happens on its own thread, away from the response
                                    // thread, and before pushDataSync queries again.
                                    mSensorInfoDbHelper.updateSyncFlag(sensorInfoModels, true);

                                    if (isContinue) {
                                        pushDataSync();
                                    }
                                }
                            }).start();
                        } else {
                            // A failure ends the chain and leaves the batch unflagged.
                            Logger.d(TAG, "pushData() fail!");
                        }
                    }
                });
            }
        });
    }
}
