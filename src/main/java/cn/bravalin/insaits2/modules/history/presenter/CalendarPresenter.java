/*
 * Connects a calendar screen to CalendarHelper. View actions become helper queries, and the
 * helper's answers come back through one callback object that passes flag times and day records to
 * the view. The callback is registered in the constructor, so results arrive only after
 * construction, and any result that comes while the view reference is null is dropped.
 */
package cn.bravalin.insaits2.modules.history.presenter;

import cn.bravalin.insaits2.modules.history.ICalendarView;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.history.helper.CalendarHelper;

import java.util.Date;
import java.util.List;

public class CalendarPresenter {
    protected CalendarHelper mCalendarHelper;
    protected ICalendarView mICalendarView;
    private CalendarHelper.CalendarHelperCallback mCalendarHelperCallback = new CalendarHelper.CalendarHelperCallback() {
        @Override
        public void onResponseFlags(List<Long> times) {
            if (mICalendarView != null) {
                mICalendarView.onShowFlags(times);
            }
        }

        @Override
        public void onResponseHistoryList(List<HistoryEntity> historyEntities) {
            if (mICalendarView != null) {
                mICalendarView.onShowRecorderList(historyEntities);
            }
        }
    };

    public CalendarPresenter(ICalendarView calendarView) {
        mICalendarView = calendarView;
        mCalendarHelper = new CalendarHelper();
        mCalendarHelper.setCalendarHelperCallback(mCalendarHelperCallback);
    }

    /*** 处理日历标记请求 */
    public void onGetFlagAction(long startTime, long endTime) {
        mCalendarHelper.getFlagList(startTime, endTime);
    }

    /*** 处理日期选择事件 */
    public void onDateSelectAction(Date selectDate) {
        // The helper is queried with the date as epoch milliseconds from Date.getTime, so a null
        // date throws here.
        mCalendarHelper.getRecordListByTime(selectDate.getTime());
    }
}
