package cn.bravalin.insaits2.modules.history.helper;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.helper.BaseTrainHelper;
import cn.bravalin.insaits2.utils.SpUtils;

import java.util.List;

/**
 * Trend data of the current user for one training type (0 juggle, 1 kick, 2 tip-tap, 3 pull back)
 * and mode: the five best results, the best one (from BaseTrainHelper) and the counts of one-, two-
 * and three-star results. Each query runs on its own thread and answers on it.
 */
public class RecordHelper extends BaseTrainHelper {
    protected TrendHelperCallback mTrendHelperCallback;

    public void setTrendHelperCallback(TrendHelperCallback trendHelperCallback) {
        mTrendHelperCallback = trendHelperCallback;
        setBaseTrainHelperCallback(trendHelperCallback);
    }

    public void getLastFiveValues(final int trainType, final String model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = SpUtils.getInstance().getString("user_id", "");
                List<TrainEntity> trainEntities = null;
                switch (trainType) {
                    case 0:
                        trainEntities = mJuggleResultDbHelper.queryBestFiveList(userId, model);
                        break;
                    case 1:
                        trainEntities = mKickDbHelper.queryBestFiveList(userId);
                        break;
                    case 2:
                        trainEntities = mTiptapDbHelper.queryBestFiveList(userId, model);
                        break;
                    case 3:
                        trainEntities = mPullbackDbHelper.queryBestFiveList(userId, model);
                        break;
                }
                if (mTrendHelperCallback != null) {
                    mTrendHelperCallback.onResponseLastFive(trainEntities, trainType, model);
                }
            }
        }).start();
    }

    public void getStarsNumber(final int trainType, final String model) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userId = SpUtils.getInstance().getString("user_id", "");
                int[] stars = new int[3];
                switch (trainType) {
                    case 0:
                        stars = mJuggleResultDbHelper.queryStarsNumberList(userId, model);
                        break;
                    case 1:
                        stars = mKickDbHelper.queryStarsNumberList(userId);
                        break;
                    case 2:
                        stars = mTiptapDbHelper.queryStarsNumberList(userId, model);
                        break;
                    case 3:
                        stars = mPullbackDbHelper.queryStarsNumberList(userId, model);
                        break;
                }
                if (mTrendHelperCallback != null) {
                    mTrendHelperCallback.onResponseStarsNumber(stars, trainType, model);
                }
            }
        }).start();
    }

    public interface TrendHelperCallback extends BaseTrainHelperCallback {
        void onResponseLastFive(List<TrainEntity> trainEntities, int trainType, String trainModelTag);

        void onResponseStarsNumber(int[] stars, int trainType, String trainModelTag);
    }
}
