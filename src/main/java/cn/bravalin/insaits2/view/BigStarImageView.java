/*
 * Image view that switches to the pf2 star image when it is inflated from XML while the app's skin
 * type is 1; otherwise it keeps the layout's image.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class BigStarImageView extends AppCompatImageView {
    public BigStarImageView(Context context) {
        super(context);
    }

    public BigStarImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BigStarImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A view created in code never reaches this callback and must call toSkin1Type itself.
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
        setImageResource(R.mipmap.pf2_ic_star);
    }
}
