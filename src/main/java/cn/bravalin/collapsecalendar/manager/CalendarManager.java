package cn.bravalin.collapsecalendar.manager;

import org.joda.time.LocalDate;

/**
 * Model of the collapsible calendar: the selected day, whether a week or a whole month is shown,
 * and the days the user may reach. Weeks start on Monday.
 */
public class CalendarManager {

    public enum State {
        MONTH,
        WEEK
    }

    /**
     * Fixed when the manager is built; a manager kept past midnight keeps marking the earlier day
     * as today.
     */
    private final LocalDate mToday = LocalDate.now();
    private LocalDate mSelected;
    private State mState;
    private final LocalDate mMinDate;
    private final LocalDate mMaxDate;

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        mSelected = selected;
        mState = state;
        mMinDate = minDate;
        mMaxDate = maxDate;
    }

    public LocalDate getSelectedDay() {
        return mSelected;
    }

    public LocalDate getToday() {
        return mToday;
    }

    public State getState() {
        return mState;
    }

    /**
     * Selects a day inside the allowed range; false when the day is outside it.
     */
    public boolean selectDay(LocalDate date) {
        // Both bounds are inclusive.
        if (date.isBefore(mMinDate) || date.isAfter(mMaxDate)) {
            return false;
        }
        mSelected = date;
        return true;
    }

    public void toggleView() {
        mState = mState == State.WEEK ? State.MONTH : State.WEEK;
    }

    /**
     * Moves the selection one week or one month on (forward true) or back; false at the range's
     * edge.
     */
    public boolean flip(boolean forward) {
        int step = forward ? 1 : -1;
        // Joda clamps to the last day of a shorter month: January 31 plus one month is February 28
        // (29 in a leap year). Flipping back then lands on January 28.
        LocalDate date = mState == State.WEEK ? mSelected.plusWeeks(step) : mSelected.plusMonths(step);
        return selectDay(date);
    }

    /**
     * First and last day of the shown rows: the selected day's week, or the whole weeks that
     * cover the selected day's month.
     */
    public LocalDate[] getStartAndEnd() {
        if (mState == State.WEEK) {
            // Monday of the same week; a Sunday goes back six days.
            LocalDate start = mSelected.withDayOfWeek(1);
            return new LocalDate[]{start, start.plusDays(6)};
        }
        LocalDate first = mSelected.withDayOfMonth(1);
        LocalDate last = mSelected.dayOfMonth().withMaximumValue();
        // Whole weeks around the month. A 30-day month starting on a Wednesday runs from the
        // Monday two days before it to the Sunday three days after its end, five rows.
        return new LocalDate[]{first.withDayOfWeek(1), last.withDayOfWeek(7)};
    }

    /**
     * A day is in the period when the month view shows it as part of the selected month; every
     * day of the week view is.
     */
    public boolean isInPeriod(LocalDate date) {
        // Days outside the allowed range are never in the period, even in the week view.
        if (date.isBefore(mMinDate) || date.isAfter(mMaxDate)) {
            return false;
        }
        // && binds tighter than ||. The week view counts every day; the month view counts only
        // days of the selected month in the selected year.
        return mState == State.WEEK || date.getMonthOfYear() == mSelected.getMonthOfYear()
                && date.getYear() == mSelected.getYear();
    }
}
