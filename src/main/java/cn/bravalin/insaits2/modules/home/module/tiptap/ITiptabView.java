/*
 * Callbacks a tip-tap training view receives on top of IBleStateView: start and stop results, the
 * step count, BLE closure and the finished-training display.
 */
package cn.bravalin.insaits2.modules.home.module.tiptap;

import cn.bravalin.insaits2.modules.home.entity.TrainEntity;
import cn.bravalin.insaits2.modules.home.ui.IBleStateView;

public interface ITiptabView extends IBleStateView {
  void onResponseStart(boolean result, int trainTime);

  void onResponseStop(boolean result);

  void setTrainCount(int step);

  void onBleClose();

  void onShowTrainFinish(boolean isBest, TrainEntity trainEntity);
}
