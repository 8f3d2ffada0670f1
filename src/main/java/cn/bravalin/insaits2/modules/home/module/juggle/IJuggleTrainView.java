package cn.bravalin.insaits2.modules.home.module.juggle;

import cn.bravalin.insaits2.modules.home.ui.inter.ITrainView;

/**
 * Callbacks from the juggle training view to the screen that hosts it.
 */
public interface IJuggleTrainView extends ITrainView {
    /**
     * 点击滚动的球
     */
    void onClickRoateBall();

    /**
     * 设置顶起个数
     *
     * @param count
     */
    void setJuggleCount(int count);

    /**
     * 接收 开始按钮是否成功
     *
     * @param isStartSuccess true 成功
     */
    void onResponseStart(boolean isStartSuccess);

    /**
     * 蓝牙关闭
     */
    void onBleClose();
}
