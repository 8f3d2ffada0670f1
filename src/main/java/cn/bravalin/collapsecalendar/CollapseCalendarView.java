package cn.bravalin.collapsecalendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bravalin.collapsecalendar.manager.CalendarManager;
import cn.bravalin.collapsecalendar.widget.DayView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * Calendar that shows the selected day's week and opens to its whole month; days with training
 * carry a flag. Selecting, flipping and opening are reported through OnDateSelect and
 * OnFlipListener.
 */
public class CollapseCalendarView extends LinearLayout {

    /** 1 is the light-on-dark skin; set by the application before any calendar is built. */
    public static int mSkinType;

    private CalendarManager mManager;
    private OnDateSelect mListener;
    private OnFlipListener mFlipListener;
    private final Set<LocalDate> mFlags = new HashSet<>();

    private TextView mTitleView;
    private LinearLayout mWeeksView;
    private View mToggleView;

    public CollapseCalendarView(Context context) {
        this(context, null);
    }

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_collapse_calendar, this);
        mTitleView = findViewById(R.id.tv_calendar_title);
        mWeeksView = findViewById(R.id.layout_calendar_weeks);
        mToggleView = findViewById(R.id.img_calendar_toggle);

        findViewById(R.id.tv_calendar_prev).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlipAction(false);
            }
        });
        findViewById(R.id.tv_calendar_next).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlipAction(true);
            }
        });
        mToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleViewAction();
            }
        });

        // Weekday names Monday to Sunday, in the device's language.
        LinearLayout weekdays = findViewById(R.id.layout_calendar_weekdays);
        // Joda counts Monday as day 1, so the labels run Monday to Sunday. This is the same order
        // as the day cells of each row in populateLayout.
        LocalDate monday = LocalDate.now().withDayOfWeek(1);
        for (int i = 0; i < 7; i++) {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setText(monday.plusDays(i).dayOfWeek().getAsShortText());
            tv.setTextColor(getTextColor());
            // Zero width with weight 1 splits the row into seven equal columns. These match the
            // day cells, so each label sits over its days.
            weekdays.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        mTitleView.setTextColor(getTextColor());
    }

    /**
     * Shows the manager's selected day and reports it as selected.
     */
    public void init(CalendarManager manager) {
        // The listener only hears this first selection if setListener was called before init.
        mManager = manager;
        populateLayout();
        if (mListener != null) {
            mListener.onDateSelected(mManager.getSelectedDay());
        }
    }

    public void setListener(OnDateSelect listener) {
        mListener = listener;
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mFlipListener = listener;
    }

    /**
     * Days that carry a flag, given as any time within each day (device time zone).
     */
    public void setLongFlags(List<Long> flags) {
        // The new list replaces the old flags, and null clears them all. Nothing is redrawn here;
        // call populateLayout to show the change.
        mFlags.clear();
        if (flags != null) {
            for (Long time : flags) {
                // Several times within one day collapse into a single flag, since the set holds
                // dates.
                mFlags.add(new LocalDate(time));
            }
        }
    }

    /**
     * Reports the first and last shown day to the flip listener and returns them.
     */
    public LocalDate[] getStartAndEnd() {
        // Besides returning the range, this notifies the flip listener, so every call counts as a
        // report.
        LocalDate[] startAndEnd = mManager.getStartAndEnd();
        if (mFlipListener != null) {
            mFlipListener.onFlippedStartAndEnd(startAndEnd);
        }
        return startAndEnd;
    }

    /**
     * Opens the week to its month, or closes the month to the selected day's week.
     */
    public void onToggleViewAction() {
        // Order matters: the rows are rebuilt for the new state before the listeners hear of it,
        // so the range reported afterwards is the new one.
        mManager.toggleView();
        populateLayout();
        if (mFlipListener != null) {
            mFlipListener.onCalendarOpen(mManager.getState() == CalendarManager.State.MONTH);
        }
        getStartAndEnd();
    }

    protected void onFlipAction(boolean forward) {
        // A flip that would leave the allowed range changes nothing and reports nothing.
        if (!mManager.flip(forward)) {
            return;
        }
        populateLayout();
        if (mFlipListener != null) {
            mFlipListener.onFlipped(mManager.getState(), mManager.getSelectedDay());
        }
        getStartAndEnd();
    }

    protected void onDayClickAction(LocalDate date) {
        // Days outside the range are ignored. Clicking the already selected day still rebuilds the
        // rows and reports it again.
        if (!mManager.selectDay(date)) {
            return;
        }
        populateLayout();
        if (mListener != null) {
            mListener.onDateSelected(date);
        }
    }

    /**
     * Rebuilds the shown rows, one DayView per day with its selected, flag, today and period
     * states.
     */
    public void populateLayout() {
        // Before init there is nothing to show.
        if (mManager == null) {
            return;
        }
        LocalDate selected = mManager.getSelectedDay();
        // The title follows the selected day, so a week that spans two months is titled with the
        // selected day's month.
        mTitleView.setText(selected.toString("MMMM yyyy"));
        // The toggle arrow points the other way while the month is open.
        mToggleView.setRotation(mManager.getState() == CalendarManager.State.MONTH ? 180 : 0);

        // Rows are rebuilt from scratch on every call, dropping the old DayViews and their click
        // listeners.
        mWeeksView.removeAllViews();
        LocalDate[] startAndEnd = mManager.getStartAndEnd();
        LinearLayout week = null;
        // The range always starts on a Monday, so a row exists before the first day is added. A
        // range starting on another day would leave week null here.
        for (LocalDate date = startAndEnd[0]; !date.isAfter(startAndEnd[1]); date = date.plusDays(1)) {
            if (date.getDayOfWeek() == 1) {
                week = new LinearLayout(getContext());
                mWeeksView.addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            DayView dayView = new DayView(getContext());
            // Copied into a final local so the click listener keeps this cell's date rather than
            // the loop variable.
            final LocalDate day = date;
            boolean inPeriod = mManager.isInPeriod(date);
            dayView.setGravity(Gravity.CENTER);
            dayView.setText(String.valueOf(date.getDayOfMonth()));
            dayView.setTextColor(getTextColor());
            // Days outside the period, or outside the allowed range, are dimmed to 40% opacity.
            dayView.setAlpha(inPeriod ? 1F : 0.4F);
            dayView.setStates(date.equals(selected), mFlags.contains(date), date.equals(mManager.getToday()), inPeriod);
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayClickAction(day);
                }
            });
            // 40 dp in pixels; at density 2.0 each cell is 80 px tall.
            int size = (int) (getResources().getDisplayMetrics().density * 40);
            week.addView(dayView, new LayoutParams(0, size, 1));
        }
    }

    /**
     * Read when called, so the weekday labels and title keep the skin from construction time. Day
     * cells take the current skin on each rebuild.
     */
    private int getTextColor() {
        return mSkinType == 1 ? Color.WHITE : Color.BLACK;
    }

    public interface OnDateSelect {
        void onDateSelected(LocalDate date);
    }

    public interface OnFlipListener {
        /** The selection moved by a week or a month; date is the new selected day. */
        void onFlipped(CalendarManager.State state, LocalDate date);

        /** First and last shown day, after setup, a flip or a toggle. */
        void onFlippedStartAndEnd(LocalDate[] startAndEnd);

        /**
         * isOpen is true when the month is now shown, false when it has closed back to the week.
         */
        void onCalendarOpen(boolean isOpen);
    }
}
