/*
 * Shows a collapsible calendar above a list of training history records. Selecting a date or
 * flipping the calendar stores mSelectedDate and calls reload, which passes that date to
 * CalendarPresenter. A flip also passes the visible range's start and end, as epoch milliseconds,
 * so the presenter can fetch flag markers. Results come back through the ICalendarView callbacks,
 * which run on the UI thread and either set the calendar flags or fill the adapter and switch
 * between the list and the empty layout. onActivityCreated depends on the views looked up in
 * setupCacheViews.
 */
package cn.bravalin.insaits2.modules.history;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.bravalin.collapsecalendar.CollapseCalendarView;
import cn.bravalin.collapsecalendar.manager.CalendarManager;
import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseListFragment;
import cn.bravalin.insaits2.modules.history.entity.HistoryEntity;
import cn.bravalin.insaits2.modules.history.presenter.CalendarPresenter;
import cn.bravalin.insaits2.modules.history.ui.TrainRecordListAdapter;
import cn.bravalin.insaits2.utils.ScreenUtil;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

import java.util.Date;
import java.util.List;

import org.joda.time.LocalDate;

public class CalendarFragment extends BaseListFragment {

    /**
     * Created in onActivityCreated, so reload must not run before then or this is still null.
     */
    protected CalendarPresenter mCalendarPresenter;

    private CollapseCalendarView mCalendarView;

    /**
     * Null until the first select or flip event, and reload passes it on unchanged, so the
     * presenter can receive null.
     */
    protected Date mSelectedDate;

    /**
     * Overlay that fades in while the calendar is open; clicking it toggles the calendar.
     */
    protected View mCalendarBgView;

    /**
     * Shown in place of the list whenever the presenter returns no records.
     */
    private View mEmptyLayout;


    public static CalendarFragment newInstance() {
        CalendarFragment fragment = new CalendarFragment();

        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_calendar_main;
    }

    @Override
    protected void makeAdapterInstance() {
        // Starts with no data; onShowRecorderList fills it later through replaceAll.
        mAdapter = new TrainRecordListAdapter(getActivity(), null);
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mCalendarView = mCacheView.findViewById(R.id.calendar_history_train);

        mCalendarBgView = mCacheView.findViewById(R.id.calendar_select_bg);

        mEmptyLayout = mCacheView.findViewById(R.id.layout_train_record_empty);
        // Made visible up front so the empty state shows before the first result arrives.
        mEmptyLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts in week state on today, with selectable dates from 100 years before to 100 years
        // after today.
        CalendarManager manager = new CalendarManager(LocalDate.now(), CalendarManager.State.WEEK, LocalDate.now().minusYears(100), LocalDate.now().plusYears(100));

        // mICalendarView is set when the fragment is constructed, so it is non-null here.
        mCalendarPresenter = new CalendarPresenter(mICalendarView);

        mCalendarView.setListener(new CollapseCalendarView.OnDateSelect() {

            @Override
            public void onDateSelected(LocalDate date) {
                // toDateTimeAtCurrentTime adds the current time of day in the default zone, so the
                // Date is not at midnight.
                mSelectedDate = date.toDateTimeAtCurrentTime().toDate();
                reload();
            }

        });

        mCalendarView.setOnFlipListener(new CollapseCalendarView.OnFlipListener() {

            @Override
            public void onFlipped(CalendarManager.State state, LocalDate date) {

                mSelectedDate = date.toDateTimeAtCurrentTime().toDate();

                reload();
            }

            @Override
            public void onFlippedStartAndEnd(LocalDate[] startAndEnd) {
                // Both ends also carry the current time of day; index 0 is the start and index 1
                // the end of the shown range.
                Date start = startAndEnd[0].toDateTimeAtCurrentTime().toDate();
                Date end = startAndEnd[1].toDateTimeAtCurrentTime().toDate();

                mCalendarPresenter.onGetFlagAction(start.getTime(), end.getTime());
            }

            @Override
            public void onCalendarOpen(boolean isOpen) {

                if(isOpen) {
                    // Checks visibility first so that repeated open events do not restart the
                    // fade-in.
                    if(mCalendarBgView.getVisibility() != View.VISIBLE) {
                        AlphaAnimation alpha = new AlphaAnimation(0F, 1F); // fade in
                        alpha.setDuration(200);

                        mCalendarBgView.setVisibility(View.VISIBLE);
                        mCalendarBgView.startAnimation(alpha);
                    }
                } else {
                    // Same guard for closing, so repeated close events do not replay the fade-out.
                    if(mCalendarBgView.getVisibility() != View.GONE) {
                        AlphaAnimation alpha = new AlphaAnimation(1F, 0F); // fade out
                        alpha.setDuration(200);

                        mCalendarBgView.setVisibility(View.GONE);
                        mCalendarBgView.startAnimation(alpha);
                    }
                }

            }
        });

        // Listeners are registered before init and getStartAndEnd, so any callbacks those calls
        // trigger reach them.
        mCalendarView.init(manager);
        mCalendarView.getStartAndEnd();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each adapter row is a HistoryEntity, and it is handed to ResultActivity for the
                // detail screen.
                HistoryEntity entity = (HistoryEntity) mAdapter.getItem(position);

                ResultActivity.redirectTo(getActivity(), entity);

            }
        });

        mCalendarBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarView.onToggleViewAction();
            }
        });

        // Applied last, once all views exist, and only when the app's skin type equals 1.
        if(BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * Swaps the empty-state image, font and text color, and sets white, semi-transparent list
     * dividers that are 1dp tall, converted to pixels.
     */
    public void toSkin1Type() {

        ImageView imageView = mCacheView.findViewById(R.id.img_calendar_nodata);
        imageView.setImageResource(R.mipmap.pf2_bg_nodata);

        MyriadProRegularTextView textView = mCacheView.findViewById(R.id.tv_calendar_nodata_tip);
        textView.toNorwesterReqular();
        textView.setTextColor(getResources().getColor(R.color.white));

        mListView.setDivider(getResources().getDrawable(R.color.white_50FFFFFF));
        mListView.setDividerHeight(ScreenUtil.dip2px(BaseApp.getInstance(), 1F));
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            }

        }
    };

    @Override
    public boolean onClickKeyBack() {
        return false;
    }

    /**
     * Presenter callbacks may arrive off the main thread, so each posts its work to the UI thread;
     * results are dropped when the fragment has no activity.
     */
    private ICalendarView mICalendarView = new ICalendarView() {

        @Override
        public void onShowFlags(final List<Long> flags) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCalendarView.setLongFlags(flags);
                        // Called after setLongFlags so the calendar redraws with the new flags.
                        mCalendarView.populateLayout();
                    }
                });
            }
        }

        @Override
        public void onShowRecorderList(final List<HistoryEntity> historyEntities) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs even for a null or empty list; the check below then chooses between
                        // the list and the empty layout.
                        mAdapter.replaceAll(historyEntities);

                        // A null list or one with zero entries counts as empty and shows
                        // mEmptyLayout.
                        if(historyEntities != null && historyEntities.size() > 0) {
                            mListView.setVisibility(View.VISIBLE);
                            mEmptyLayout.setVisibility(View.GONE);
                        } else {
                            mListView.setVisibility(View.GONE);
                            mEmptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void reload() {
        super.reload();

        // Runs after the base reload and requests records for the stored date.
        mCalendarPresenter.onDateSelectAction(mSelectedDate);
    }
}
