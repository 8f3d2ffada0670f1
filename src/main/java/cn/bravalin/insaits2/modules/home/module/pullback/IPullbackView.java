/*
 * Callbacks a pull-back training screen receives on top of the BLE state ones: Bluetooth closed,
 * start and stop responses, training finished, and the current pull-back count.
 */
package cn.bravalin.insaits2.modules.home.module.pullback;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.ui.IBleStateView;

public interface IPullbackView extends IBleStateView {

    void onBleClose();

    void onResponseStart(boolean isHaveData, int trainTime);

    void onResponseStop(boolean isHaveData);

    void onShowTrainFinish(boolean isHaveData, TrainEntity trainEntity);

    void setPullbackCount(int count);
}
