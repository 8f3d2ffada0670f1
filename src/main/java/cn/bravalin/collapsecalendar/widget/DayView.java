/*
 * Draws one calendar day as a TextView whose look comes from four boolean flags. setStates stores
 * the flags and asks for a new drawable state only when one of them changed. onCreateDrawableState
 * then merges the matching custom state attributes, so state-list backgrounds and colours can
 * react. A marker drawable is shown under the text while the day is selected. The font, and for
 * skin type 1 a blue background, are fixed at construction by reading the shared
 * CollapseCalendarView.mSkinType.
 */
package cn.bravalin.collapsecalendar.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.bravalin.collapsecalendar.CollapseCalendarView;
import cn.bravalin.collapsecalendar.R;

public class DayView extends TextView {
    private static final int[] STATE_SELECTED = {R.attr.state_selected};  //选中状态
    private static final int[] STATE_FLAGGING = {R.attr.state_flagging};
    private static final int[] STATE_TODAY = {R.attr.state_today};        //今天
    private static final int[] STATE_INPERIOD = {R.attr.state_inperiod};  //范围内

    private boolean mSelected;
    private boolean mFlagging;
    private boolean mToday;
    private boolean mInPeriod;
    protected Drawable mDrawable;

    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The marker's bounds are set once here because setCompoundDrawables, unlike the
        // intrinsic-bounds variant, draws a drawable at whatever bounds it already has.
        mDrawable = getResources().getDrawable(R.mipmap.ic_point_down);
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/MyriadProSemibold.ttf");
        this.setTypeface(typeface);
        // The skin type is read once per view, so it must be set before any DayView is built;
        // later changes do not restyle existing views.
        if(CollapseCalendarView.mSkinType == 1){
            this.toSkin1Type();
        }

    }
    //设置皮肤试样式
    public void toSkin1Type(){
        AssetManager assets = getContext().getAssets();
        this.setBackgroundResource(R.drawable.bg_btn_calendar_blue);
        Typeface typeface = Typeface.createFromAsset(assets, "fonts/norwester.ttf");
        this.setTypeface(typeface);
    }

    public void setStates(boolean selected, boolean flagging, boolean today, boolean inPeriod) {
        boolean needsRefresh = false;
        if (mSelected != selected || mFlagging != flagging || mToday != today || mInPeriod != inPeriod) {
            needsRefresh = true;
        }
        mSelected = selected;
        mFlagging = flagging;
        mToday = today;
        mInPeriod = inPeriod;

        if (needsRefresh) {
            refreshDrawableState();
        }
        // The bottom marker is reapplied on every call, even when no flag changed and the drawable
        // state was left alone.
        if (mSelected) {
            this.setCompoundDrawables(null,null,null,mDrawable);
        }else {
            this.setCompoundDrawables(null,null,null,null);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Four extra slots are reserved, one per custom state, so the four merges below always fit
        // in the array that super returns.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 4);
        if (mSelected) {
            mergeDrawableStates(drawableState, STATE_SELECTED);
        }
        if (mFlagging) {
            mergeDrawableStates(drawableState, STATE_FLAGGING);
        }
        if (mToday) {
            mergeDrawableStates(drawableState, STATE_TODAY);
        }
        if (mInPeriod) {
            mergeDrawableStates(drawableState, STATE_INPERIOD);
        }
        return drawableState;
    }
}
