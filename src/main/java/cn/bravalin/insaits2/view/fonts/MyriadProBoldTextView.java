/*
 * A text view that loads Myriad Pro Bold from assets on construction and, under skin type 1, swaps
 * at once to norwester; its other methods switch between the other asset fonts. All constructors
 * chain to the three-argument one, so init always runs.
 */
package cn.bravalin.insaits2.view.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.bravalin.insaits2.BaseApp;

public class MyriadProBoldTextView extends AppCompatTextView {
    public MyriadProBoldTextView(Context context) {
        this(context, null);
    }

    public MyriadProBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MyriadProBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The base font is set first and then overwritten when BaseApp reports skin type 1. Because
     * toNorwesterReqular can be overridden, a subclass's version runs here, before the subclass
     * constructor body.
     */
    public void init(Context context) {
        Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadProBold.otf");
        setTypeface(fontType);
        if(BaseApp.getInstance().getSkinType()== 1)
            toNorwesterReqular();
    }

    public void toNorwesterReqular() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/norwester.ttf");
        setTypeface(fontType);
    }

    public void toAriaNarrow() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/ArialNarrow.ttf");
        setTypeface(fontType);
    }

    public void toAriaNarrowBold() {
        Typeface fontType = Typeface.createFromAsset(getContext().getAssets(), "fonts/ArialNarrowBold.ttf");
        setTypeface(fontType);
    }
}
