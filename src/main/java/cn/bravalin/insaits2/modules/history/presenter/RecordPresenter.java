/*
 * Turns a change of training type into three separate queries on RecordHelper and passes each
 * answer to the trend view as it arrives. The callback is wired to the helper in the constructor.
 * Every answer carries the type and model tag it was requested with, so the view can tell which
 * selection it belongs to. Answers are dropped while the view reference is null.
 */
package cn.bravalin.insaits2.modules.history.presenter;

import android.app.Activity;

import cn.bravalin.insaits2.modules.history.ITrendView;
import cn.bravalin.insaits2.modules.history.helper.RecordHelper;
import cn.bravalin.insaits2.modules.home.entity.TrainEntity;

import java.util.List;

public class RecordPresenter {
    protected Activity mActivity;
    protected RecordHelper mTrendHelper;
    protected ITrendView mITrendView;

    private RecordHelper.TrendHelperCallback mTrendHelperCallback = new RecordHelper.TrendHelperCallback() {
        @Override
        public void onResponseLastFive(List<TrainEntity> trainEntities, int trainType, String trainModelTag) {
            if (mITrendView != null) {
                mITrendView.changeShowPointCurve(trainEntities, trainType, trainModelTag);
            }
        }

        @Override
        public void onResponseBestPerformance(int bestValue, int trainType, String trainModelTag) {
            if (mITrendView != null) {
                mITrendView.onShowBestPerformance(bestValue, trainType, trainModelTag);
            }
        }

        @Override
        public void onResponseStarsNumber(int[] stars, int trainType, String trainModelTag) {
            if (mITrendView != null) {
                mITrendView.onShowStarsNumber(stars, trainType, trainModelTag);
            }
        }
    };

    public RecordPresenter(Activity activity, ITrendView iTrendView) {
        mActivity = activity;
        mITrendView = iTrendView;
        mTrendHelper = new RecordHelper();
        mTrendHelper.setTrendHelperCallback(mTrendHelperCallback);
    }

    /*** 处理模块切换事件 */
    public void onChangeTypeAction(int trainType, String trainModelTag) {
        // Nothing here waits between the three requests, so each view method must cope with its
        // own answer arriving alone and in any order.
        mTrendHelper.getLastFiveValues(trainType, trainModelTag);
        mTrendHelper.getBestPerformance(trainType, trainModelTag);
        mTrendHelper.getStarsNumber(trainType, trainModelTag);
    }

}
