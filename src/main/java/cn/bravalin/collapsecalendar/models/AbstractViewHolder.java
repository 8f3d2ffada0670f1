package cn.bravalin.collapsecalendar.models;

/**
 * Moves one part of the calendar while it collapses or expands.
 */
public abstract class AbstractViewHolder {

    /** Called with the share of the way between week and month, from 0 to 1. */
    protected abstract void onAnimate(float translate);

    /** Called once the calendar has settled, expanded (month) or not (week). */
    public abstract void onFinish(boolean isExpanded);
}
