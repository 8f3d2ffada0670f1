/*
 * Image view that switches to the pf2 blank-star image when it is inflated from XML while the
 * app's skin type is 1; otherwise it keeps the image set in the layout.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class BigStarBlankImageView extends AppCompatImageView {
    public BigStarBlankImageView(Context context) {
        super(context);
    }

    public BigStarBlankImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BigStarBlankImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * onFinishInflate runs only for views inflated from layout XML, so a view built in code needs
     * toSkin1Type called directly.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (BaseApp.getInstance().getSkinType() == 1) {
            //实
            toSkin1Type();
        }
    }

    public void toSkin1Type() {
        setImageResource(R.mipmap.pf2_ic_star_blank);
    }
}
