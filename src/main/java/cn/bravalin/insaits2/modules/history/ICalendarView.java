/*
 * Callbacks the calendar presenter uses to hand flag timestamps and history records to its view.
 */
package cn.bravalin.insaits2.modules.history;

import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;

import java.util.List;

public interface ICalendarView {

    void onShowFlags(List<Long> flags);
    void onShowRecorderList(List<HistoryEntity> historyEntities);

}
