/*
 * A vertical LinearLayout that inflates view_kick_arc and exposes setters for its title text and
 * its curve view. When the app's skin type is 1 at construction time, it switches the title to
 * skin-1 styling straight away.
 */
package cn.bravalin.insaits2.modules.home.module.kick;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.view.CurveView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

public class KickArcLayoutView extends LinearLayout {
    protected MyriadProRegularTextView mTitleTv;
    protected CurveView mCurveView;

    public KickArcLayoutView(Context context) {
        this(context, null);
    }

    public KickArcLayoutView(Context context, @Nullable AttributeSet attrs) {
        // Both shorter constructors chain here with a defStyleAttr of -1, so inflation and
        // skinning happen in the three-argument constructor only.
        this(context, attrs, -1);
    }

    public KickArcLayoutView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // With attachToRoot set to true, the inflated children are added to this layout, so the
        // findViewById lookups below search this view.
        View view = LayoutInflater.from(context).inflate(R.layout.view_kick_arc, this, true);
        mTitleTv = view.findViewById(R.id.tv_kick_arc_title);
        mCurveView = view.findViewById(R.id.curveview_kick_arc_content);
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    public void toSkin1Type() {
        // Changes the title font and turns its text white; nothing in this class switches it back.
        mTitleTv.toNorwesterReqular();
        mTitleTv.setTextColor(getResources().getColor(R.color.white));
    }

    public void setTitleTv (int resId) {
        mTitleTv.setText(resId);
    }

    public void setCurveData (int showWidth, int degrees) {
        mCurveView.setInitData(showWidth, degrees);
    }

    /**
     * The curve is always set to vertical; isLeft only chooses which side the assist point sits
     * on.
     */
    public void setCurveStroke (boolean isLeft) {
        mCurveView.setVertical(true);
        mCurveView.setAssistPointLeft(isLeft);
    }

    public void isHideAnim (boolean isShow) {
        mCurveView.isHideAnim(isShow);
    }
}
