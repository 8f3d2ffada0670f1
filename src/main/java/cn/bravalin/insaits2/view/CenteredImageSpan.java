package cn.bravalin.insaits2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span drawn centred on the text line instead of on the baseline.
 */
public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        // Uses the bounds ImageSpan set on the drawable; x is the left edge of the span.
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Centre of the text line, measured from the baseline y.
        int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().height() / 2;
        // save and restore, so the translation does not carry over to spans drawn after this one.
        canvas.save();
        // E.g. ascent -28, descent 8 and a 20 px image: transY = y - 10 - 10 = y - 20.
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
