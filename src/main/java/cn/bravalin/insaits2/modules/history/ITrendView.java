/*
 * Callbacks a trend presenter uses to deliver best performance, star counts and curve data, each
 * tagged with its training type and model.
 */
package cn.bravalin.insaits2.modules.history;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;

import java.util.List;

public interface ITrendView {

    void onShowBestPerformance(int value, int trainType, String model);

    void onShowStarsNumber(int[] value, int trainType, String model);

    void changeShowPointCurve(List<TrainEntity> listData, int trainType, String model);

}
