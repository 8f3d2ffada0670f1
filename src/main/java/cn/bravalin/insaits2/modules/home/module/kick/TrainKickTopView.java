/*
 * The kick variant of BaseTrainTypeTopView. It supplies the kick title, introduction, image and
 * transition-name resource ids, and it shifts the type image and the rectangle background with dp
 * margins. Its tutorials action also opens TrainTutorialsActivity with the value 1.
 */
package cn.bravalin.insaits2.modules.home.module.kick;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.home.TrainTutorialsActivity;
import cn.bravalin.insaits2.modules.home.ui.BaseTrainTypeTopView;
import cn.bravalin.insaits2.utils.ScreenUtil;

public class TrainKickTopView extends BaseTrainTypeTopView {
    public TrainKickTopView(Context context) {
        this(context, null);
    }

    public TrainKickTopView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public TrainKickTopView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The casts need both views to carry FrameLayout.LayoutParams; other params would throw
        // ClassCastException. The margins are changed in place while the view is still being
        // built.
        FrameLayout.LayoutParams trainTypeImgLp = (FrameLayout.LayoutParams) mTrainTypeImg.getLayoutParams();
        // Margins are given in dp and converted by ScreenUtil.dip2px, so they scale with the
        // screen density.
        trainTypeImgLp.rightMargin = ScreenUtil.dip2px(getContext(), 22);
        trainTypeImgLp.topMargin = ScreenUtil.dip2px(getContext(), 30);
        FrameLayout.LayoutParams rectBgLp = (FrameLayout.LayoutParams) mRectBgView.getLayoutParams();
        rectBgLp.rightMargin = ScreenUtil.dip2px(getContext(), 100);
        rectBgLp.topMargin = ScreenUtil.dip2px(getContext(), 59);
    }

    @Override
    public void toSkin1Type() {
        super.toSkin1Type();
        // Runs after the base skin change, so this kick-specific image replaces whatever
        // background the base class set.
        mTrainTypeImg.setBackgroundResource(R.mipmap.pf2_ic_kick);
    }

    @Override
    public int getTrainTitleResId() {
        return R.string.title_kick_l;
    }

    @Override
    public int getTrainInstroduceResId() {
        return R.string.title_kick_introduce;
    }

    @Override
    public int getTrainTypeResId() {
        return R.mipmap.pic_kick_l;
    }

    @Override
    public int getTransitionNameResId() {
        return R.string.train_kick_transition;
    }

    @Override
    protected void onClickTutorialsAction() {
        super.onClickTutorialsAction();
        // The base action runs first; the tutorials screen is then opened with 1, the fixed value
        // this view passes.
        TrainTutorialsActivity.redirectTo(getContext(), 1);
    }
}
