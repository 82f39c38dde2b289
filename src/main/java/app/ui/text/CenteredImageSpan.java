/*
 * Image span that draws its drawable vertically centred on the surrounding text rather than
 * sitting on the baseline. It also reports font metrics that make the line tall enough for the
 * image. During layout, getSize sets those metrics; draw then places the image using the same
 * paint metrics.
 */
package app.ui.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable d) {
        super(d);
    }

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        // image to draw
        Drawable b = getDrawable();
        // font metrics of text to be replaced
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Takes the midpoint of the text's ascent and descent around baseline y, then subtracts
        // half the image height. For example, y=100, ascent=-30, descent=10 and bounds bottom 40
        // give 90-20=70, so the image spans 70 to 110. This assumes the drawable's bounds start at
        // 0.
        int transY = (y + fm.descent + y + fm.ascent) / 2 - b.getBounds().bottom / 2;
        canvas.save();
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = drHeight / 2;

            // top = - (闪图高度的一半 + 字体高度的四分之一)
            // bottom = 闪图高度的一半 - 字体高度的四分之一
            int offset = fontHeight / 4;
            fm.top = fm.ascent = -(centerY + offset);
            fm.bottom = fm.descent = centerY - offset;
        }
        // The drawable's right edge is used as the span width, so bounds starting at 0 give
        // exactly the image width.
        return rect.right;
    }
}
