/*
 * A TextView that uses a bundled Myriad Pro Bold font through init, while toNorwester can swap in
 * the Norwester font later.
 */
package cn.bravalin.collapsecalendar.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * @描述 Myriad Pro Bold样式的TextView
 */
public class MyriadProBoldTextView extends TextView {
    public MyriadProBoldTextView(Context context) {
        super(context);
    }

    public MyriadProBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor, the one layout inflation calls, applies the font; the others keep
        // the default typeface until init is called.
        init(context);
    }

    public MyriadProBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void init(Context context){
        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                "fonts/MyriadProBold.otf");
        this.setTypeface(typeface);
    }
    public void toNorwester(){
        AssetManager assets = getContext().getAssets();
        // Each call loads the font file from assets again.
        Typeface typeface = Typeface.createFromAsset(assets, "fonts/norwester.ttf");
        this.setTypeface(typeface);
    }
}
