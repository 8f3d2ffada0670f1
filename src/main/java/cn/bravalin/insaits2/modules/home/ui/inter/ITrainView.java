/*
 * Training screen callbacks, on top of IBleStateView: end click, stop-train result, finish display
 * with footStepEnable and a TrainEntity, and countdown end.
 */
package cn.bravalin.insaits2.modules.home.ui.inter;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.ui.IBleStateView;

public interface ITrainView extends IBleStateView {

    void onClickTrainEnd();

    void onResponseStopTrain(boolean success);

    void onShowTrainFinish(boolean footStepEnable, TrainEntity trainEntity);

    void onTrainCountdownFinish();
}
