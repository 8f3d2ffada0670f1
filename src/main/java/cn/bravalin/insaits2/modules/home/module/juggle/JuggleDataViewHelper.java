/*
 * Copies the values of a juggle result into six score item layouts found inside a given parent
 * view. Limit-time mode fills four of them: time, frequency, revolution and power. Freestyle mode
 * fills those four plus consecutive count and drops. Each mode has a plain setter and an animated
 * one that calls setScoreValueAnim instead of setScoreValue on the same layouts.
 */
package cn.bravalin.insaits2.modules.home.module.juggle;

import android.view.View;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.home.module.juggle.entity.JuggleEntity;
import cn.bravalin.insaits2.modules.home.ui.TrainScoreItemLayout;

/**
 * 颠球界面数据帮助类
 */
public class JuggleDataViewHelper {
    /**
     * Each layout is looked up once in the constructor and reused by every setter.
     */
    protected TrainScoreItemLayout mTimeTSLayout;
    protected TrainScoreItemLayout mFrequencyTSLayout;
    protected TrainScoreItemLayout mRevolutionTSLayout;
    protected TrainScoreItemLayout mPowerTSLayout;
    protected TrainScoreItemLayout mConsecutiveTSLayout;
    protected TrainScoreItemLayout mDropsTSLayout;

    /**
     * parentView must contain all six layout ids, because three of them are dereferenced right
     * away by setFloat.
     */
    public JuggleDataViewHelper(View parentView) {
        mTimeTSLayout = parentView.findViewById(R.id.layout_juggle_result_time);
        mFrequencyTSLayout = parentView.findViewById(R.id.layout_juggle_result_frequency);
        // Only frequency, revolution and power are switched with setFloat(true); time, consecutive
        // and drops keep the default.
        mFrequencyTSLayout.setFloat(true);
        mRevolutionTSLayout = parentView.findViewById(R.id.layout_juggle_result_revolution);
        mRevolutionTSLayout.setFloat(true);
        mPowerTSLayout = parentView.findViewById(R.id.layout_juggle_result_power);
        mPowerTSLayout.setFloat(true);
        mConsecutiveTSLayout = parentView.findViewById(R.id.layout_juggle_result_consecutive);
        mDropsTSLayout = parentView.findViewById(R.id.layout_juggle_result_drops);
    }

    /**
     * 设置限时数据
     *
     * @param juggleEntity
     */
    public void setJuggleLimitTimeData(JuggleEntity juggleEntity) {
        // The consecutive and drops layouts are not touched here, so they keep whatever they
        // showed before.
        mTimeTSLayout.setScoreValue(juggleEntity.getDurationTime());
        mFrequencyTSLayout.setScoreValue(juggleEntity.getFrequency());
        mRevolutionTSLayout.setScoreValue(juggleEntity.getRevolution());
        mPowerTSLayout.setScoreValue(juggleEntity.getForce());
    }
    /**
     * 设置限时数据动画
     *
     * @param juggleEntity
     */
    public void setLimitDataAndAnim(JuggleEntity juggleEntity) {
        // Same four fields as setJuggleLimitTimeData, passed through setScoreValueAnim.
        mTimeTSLayout.setScoreValueAnim(juggleEntity.getDurationTime());
        mFrequencyTSLayout.setScoreValueAnim(juggleEntity.getFrequency());
        mRevolutionTSLayout.setScoreValueAnim(juggleEntity.getRevolution());
        mPowerTSLayout.setScoreValueAnim(juggleEntity.getForce());
    }

    /**
     * 设置自由模式数据
     *
     * @param juggleEntity
     */
    public void setJuggleFreestyleData(JuggleEntity juggleEntity) {
        // The first four lines match limit-time mode; freestyle adds the consecutive and drops
        // values.
        mTimeTSLayout.setScoreValue(juggleEntity.getDurationTime());
        mFrequencyTSLayout.setScoreValue(juggleEntity.getFrequency());
        mRevolutionTSLayout.setScoreValue(juggleEntity.getRevolution());
        mPowerTSLayout.setScoreValue(juggleEntity.getForce());

        mConsecutiveTSLayout.setScoreValue(juggleEntity.getConsecutiveTimes());
        mDropsTSLayout.setScoreValue(juggleEntity.getDrops());
    }
    /**
     * 设置自由模式数据动画
     *
     * @param juggleEntity
     */
    public void setFreestyleDataAndAnim(JuggleEntity juggleEntity) {
        // Animated counterpart of setJuggleFreestyleData, covering the same six layouts.
        mTimeTSLayout.setScoreValueAnim(juggleEntity.getDurationTime());
        mFrequencyTSLayout.setScoreValueAnim(juggleEntity.getFrequency());
        mRevolutionTSLayout.setScoreValueAnim(juggleEntity.getRevolution());
        mPowerTSLayout.setScoreValueAnim(juggleEntity.getForce());

        mConsecutiveTSLayout.setScoreValueAnim(juggleEntity.getConsecutiveTimes());
        mDropsTSLayout.setScoreValueAnim(juggleEntity.getDrops());
    }
}
