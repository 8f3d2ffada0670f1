/*
 * Manages a screen's top bar: a menu button plus one of three right-side areas, a battery
 * indicator, a title text or a trend/calendar tab pair, switched by showBattery, showTitleView and
 * showHistoryTabs. The constructor looks up all child views from root, installs one shared click
 * listener and starts in the disconnected battery state. The battery icon is picked from
 * mBallStateImgs by index (0 battery, 1 charging, 2 disconnected), and toSkin1Type swaps that
 * array and the tab colors. Tab clicks update the checked state and colors through
 * setHistoryRadioGroupSelect and, when the host is MainActivity, switch to the record or calendar
 * fragment.
 */
package cn.bravalin.insaits2.modules.common;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.history.CalendarFragment;
import cn.bravalin.insaits2.modules.history.RecordFragment;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.view.BatteryProgressBar;
import cn.bravalin.insaits2.view.MyriadProBoldButton;

/**
 * 顶部View管理帮助类
 */
public class TopNavigationViewHelper {
    protected ImageView mMenuBtn;
    protected boolean isRotateMenu;
    protected View mRightBatteryLayout;
    protected View mHistoryGroupTabs;
    protected TextView mTitleNameTv;
    protected MyriadProBoldButton mTrendBtn;
    protected MyriadProBoldButton mCalendarBtn;
    protected BatteryProgressBar mBatteryProgress;
    protected ImageView mBatteryStateIcon;
    /**
     * Upper bound for battery progress; it is set as the bar's max and setBatteryProgress clamps
     * to it.
     */
    protected int mMaxBattery = 100;
    /**
     * Text color of the unchecked tab; mBtnTextSelectColor is the checked one.
     */
    protected int mBtnTextColor;
    protected int mBtnTextSelectColor;
    protected View mRootLayout;
    /**
     * One listener serves the menu, trend and calendar buttons, dispatching on view id; other ids
     * are ignored.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_menu_btn:
                    onClickMenuAction();
                    break;
                case R.id.btn_history_trend:
                    onClickTrendBtnAction();
                    break;
                case R.id.btn_history_calendar:
                    onClickCalendarAction();
                    break;
            }
        }
    };
    protected Activity mActivity;
    /**
     * Icon resource ids indexed by sensor state: 0 battery, 1 charging, 2 disconnected.
     */
    protected int[] mBallStateImgs;


    public TopNavigationViewHelper(Activity activity, View root) {
        mActivity = activity;

        mRootLayout = root;
        //列表菜单按钮
        mMenuBtn = root.findViewById(R.id.img_menu_btn);
        //电池容器
        mRightBatteryLayout = root.findViewById(R.id.layout_battery_content);
        //历史记录按钮容器
        mHistoryGroupTabs = root.findViewById(R.id.layout_history_type_tab);
        //标题名字
        mTitleNameTv = root.findViewById(R.id.tv_title_name);
        //查看历史
        mTrendBtn = root.findViewById(R.id.btn_history_trend);
        //查看日历
        mCalendarBtn = root.findViewById(R.id.btn_history_calendar);
        //电池进度条
        mBatteryProgress = root.findViewById(R.id.progress_battery_bar);
        mBatteryProgress.setMax(mMaxBattery);

        //电池状态图标
        mBatteryStateIcon = root.findViewById(R.id.img_battery_icon);
        mBallStateImgs = new int[]{R.mipmap.ic_ball_battery, R.mipmap.ic_charging, R.mipmap.ic_ball_disconnect};
        mBatteryStateIcon.setImageResource(mBallStateImgs[2]);

        initListener();
        // Must follow the findViewById calls above, since it writes to the progress bar and state
        // icon.
        showSensorConnectFail();

        // These colors are read by setHistoryRadioGroupSelect, so they must be set before it first
        // runs.
        mBtnTextColor = mActivity.getResources().getColor(R.color.blue_57C6C3);
        mBtnTextSelectColor = mActivity.getResources().getColor(R.color.white);
    }

    /**
     * 监听
     */
    protected void initListener() {
        mMenuBtn.setOnClickListener(mOnClickListener);
        mTrendBtn.setOnClickListener(mOnClickListener);
        mCalendarBtn.setOnClickListener(mOnClickListener);
    }

    /**
     * 转换皮肤
     */
    public void toSkin1Type() {
        mMenuBtn.setImageResource(R.mipmap.pf2_ic_hamburger);
        // Index 2 is still the disconnected icon, so the indices used by the other methods keep
        // their meaning after the swap.
        mBallStateImgs = new int[]{R.mipmap.pf2_ic_ball_battery, R.mipmap.pf2_ic_charging, R.mipmap.pf2_ic_ball_no, R.mipmap.pf2_ic_loading};
        mBatteryStateIcon.setImageResource(mBallStateImgs[2]);

        mBtnTextColor = mActivity.getResources().getColor(R.color.white);
        mBtnTextSelectColor = mActivity.getResources().getColor(R.color.blue_18587e);

        mTrendBtn.toNorwesterReqular();
        mTrendBtn.setBackgroundResource(R.drawable.sl_detail_radiobutton_white_left);
        mCalendarBtn.toNorwesterReqular();
        mCalendarBtn.setBackgroundResource(R.drawable.sl_detail_radiobutton_white_right);

        // Reapplies the tab selection so the new colors take effect, leaving the calendar tab
        // checked.
        setHistoryRadioGroupSelect(1);
    }

    /**
     * 设置背景颜色
     */
    public void setRootBackground(int color) {
        mRootLayout.setBackgroundColor(color);
    }

    /**
     * 显示或隐藏整个头部
     */
    public void setTopNavigationVisibility(boolean isShow) {
        // Every call clears any background set earlier by setRootBackground.
        mRootLayout.setBackground(null);
        if (isShow) {
            mRootLayout.setVisibility(View.VISIBLE);
        } else {
            mRootLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示电池
     */
    public void showBattery() {
        mRightBatteryLayout.setVisibility(View.VISIBLE);
        mHistoryGroupTabs.setVisibility(View.GONE);
        mTitleNameTv.setVisibility(View.GONE);
    }

    /**
     * 显示标题文本
     */
    public void showTitleView(int stringId) {
        mRightBatteryLayout.setVisibility(View.GONE);
        mHistoryGroupTabs.setVisibility(View.GONE);
        mTitleNameTv.setVisibility(View.VISIBLE);
        mTitleNameTv.setText(stringId);
    }

    /**
     * 显示头部历史按钮组
     */
    public void showHistoryTabs() {
        mRightBatteryLayout.setVisibility(View.GONE);
        mTitleNameTv.setVisibility(View.GONE);
        mHistoryGroupTabs.setVisibility(View.VISIBLE);
        // Opening the tabs resets the selection to trend without switching fragments.
        setHistoryRadioGroupSelect(0);
    }

    public void setBatteryProgress(int progress) {
        // Values above the max are clamped, e.g. 120 becomes 100; values below zero pass through
        // unchanged.
        if (progress > mMaxBattery) {
            progress = mMaxBattery;
        }
        mBatteryProgress.setProcess(progress);
    }

    /**
     * 设置传感器状态（1为充电中）
     */
    public void setSensorState(int state) {
        // Any state other than 1, zero included, shows the normal battery icon.
        if (state == 1) {
            mBatteryStateIcon.setImageResource(mBallStateImgs[1]);
        } else {
            mBatteryStateIcon.setImageResource(mBallStateImgs[0]);
        }
    }

    /**
     * 传感器连接失败
     */
    synchronized public void showSensorConnectFail() {
        // Shares this instance's lock with the menu rotation methods.
        mBatteryProgress.setProcess(0);
        mBatteryStateIcon.setImageResource(mBallStateImgs[2]);
    }

    /**
     * 点击菜单按钮事件
     */
    protected void onClickMenuAction() {
        // Only a MainActivity host reacts; with any other Activity the click does nothing.
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).onClickShowMenu();
        }
    }

    /**
     * 显示菜单打开动画
     */
    synchronized public void showMenuOpenAnim() {
        // The open state is an immediate rotation to 90 degrees; closing sets it back to 0.
        mMenuBtn.setRotation(90);
    }

    /**
     * 显示菜单关闭动画
     */
    synchronized public void showMenuCloseAnim() {
        mMenuBtn.setRotation(0);

    }

    /**
     * 点击历史记录按钮事件
     */
    protected void onClickTrendBtnAction() {
        // Tab visuals are updated first, then a new RecordFragment instance is created on each
        // click.
        setHistoryRadioGroupSelect(0);
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).switchFragmentNormal(RecordFragment.newInstance());
        }
    }

    /**
     * 点击日历成绩按钮事件
     */
    protected void onClickCalendarAction() {
        setHistoryRadioGroupSelect(1);

        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).switchFragmentNormal(CalendarFragment.newInstance());
        }
    }

    /**
     * 设置按钮的Check状态和文本颜色
     */
    protected void setHistoryRadioGroupSelect(int index) {
        // Only 1 checks the calendar tab; any other index checks the trend tab.
        if (index == 1) {
            mTrendBtn.setChecked(false);
            mTrendBtn.setTextColor(mBtnTextColor);

            mCalendarBtn.setChecked(true);
            mCalendarBtn.setTextColor(mBtnTextSelectColor);
        } else {
            mCalendarBtn.setChecked(false);
            mCalendarBtn.setTextColor(mBtnTextColor);

            mTrendBtn.setChecked(true);
            mTrendBtn.setTextColor(mBtnTextSelectColor);
        }
    }
}
