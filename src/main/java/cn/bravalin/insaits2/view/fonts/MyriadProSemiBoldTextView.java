/*
 * A text view that loads Myriad Pro Semibold from assets when inflated from XML and can be
 * switched to norwester.
 */
package cn.bravalin.insaits2.view.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyriadProSemiBoldTextView extends AppCompatTextView{
    public MyriadProSemiBoldTextView(Context context) {
        super(context);
    }

    /**
     * Only this constructor calls init. The one- and three-argument forms leave the inherited
     * typeface in place.
     */
    public MyriadProSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyriadProSemiBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(Context context) {
        Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadProSemibold.ttf");
        setTypeface(fontType);
    }
    /**
     * Does not read the skin type; callers decide when to switch.
     */
    public void toNorwesterReqular() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/norwester.ttf");
        setTypeface(fontType);
    }
}
