/*
 * Events TrainView reports to its host: the end slider was locked, or the training countdown ran
 * out.
 */
package cn.bravalin.insaits2.modules.home.module.pullback;

public interface ITrainView {
    void onClickTrainEnd();

    void onCountDownFinish();
}
