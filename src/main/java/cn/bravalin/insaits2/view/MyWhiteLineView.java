/*
 * A plain View used only as a themed line: on construction it sets its background to one of two
 * color resources, chosen by BaseApp's skin type.
 */
package cn.bravalin.insaits2.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;

public class MyWhiteLineView extends View {
    public MyWhiteLineView(Context context) {
        this(context,null);
    }

    public MyWhiteLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,-1);
    }

    public MyWhiteLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
    }

    /**
     * Skin type 1 picks white_20FFFFFF and any other value picks white_e7e7e7. The type is read on
     * each call, so calling this again after a skin change updates the background.
     */
    public void initData(){
        if (BaseApp.getInstance().getSkinType()==1)
            setBackground(getResources().getDrawable(R.color.white_20FFFFFF));
        else
            setBackground(getResources().getDrawable(R.color.white_e7e7e7));
    }
}
