/*
 * Supplies an AbstractViewHolder whose animate and finish callbacks both do nothing, so no view
 * moves.
 */
package cn.bravalin.collapsecalendar.models;

/**
 * 空的ViewHolder，不做任何动画处理
 */

public class StubViewHolder extends AbstractViewHolder {

    @Override
    protected void onAnimate(float translate) {

    }

    @Override
    public void onFinish(boolean isExpanded) {

    }

}
