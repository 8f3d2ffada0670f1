/*
 * An edit text that uses Myriad Pro Bold when inflated with attributes, with a method to switch it
 * to ArialNarrowBold.
 */
package cn.bravalin.insaits2.view.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class MyriadProBoldEditText extends AppCompatEditText{
    public MyriadProBoldEditText(Context context) {
        super(context);
    }

    /**
     * Only this constructor, the one layout inflation calls, applies the font. The other two keep
     * the inherited typeface.
     */
    public MyriadProBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyriadProBoldEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(Context context) {
        Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/MyriadProBold.otf");
        setTypeface(fontType);
    }

    /**
     * Takes the Context explicitly, unlike the text view variants, which use getContext().
     */
    public void toAriaNarrowBold(Context context) {
        Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/ArialNarrowBold.ttf");
        setTypeface(fontType);
    }
}
