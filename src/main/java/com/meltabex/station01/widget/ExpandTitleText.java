/*
 * Text view that keeps a title within its measured width once it has been laid out, while
 * preserving the tail that starts at the first "(". It removes characters from the end of the part
 * before the bracket one at a time and inserts "..." until the result fits. The text is set
 * unchanged before the first layout, when it already fits, or when anything throws.
 */
package com.meltabex.station01.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ExpandTitleText extends AppCompatTextView {
    public ExpandTitleText(Context context) {
        this(context, (AttributeSet) null, 2, (DefaultConstructorMarker) null);
    }

    public ExpandTitleText(Context context, AttributeSet attributeSet, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (mask & 2) != 0 ? null : attributeSet);
    }

    public ExpandTitleText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @SuppressLint({"SetTextI18n"})
    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        int bracketIndex;
        try {
            ExpandTitleText expandTitleText = this;
            float measureText = expandTitleText.getPaint().measureText(String.valueOf(charSequence));
            // Without a layout there is no width to compare against yet, so the text is set as is.
            if (getLayout() == null) {
                super.setText(charSequence, bufferType);
            } else if (measureText > expandTitleText.getMeasuredWidth()) {
                getLayout().getEllipsisCount(0);
                // Keep the trailing "(...)" part and shorten the text before it until everything fits
                int length = String.valueOf(charSequence).length();
                bracketIndex = String.valueOf(charSequence).indexOf("(");
                String substring = String.valueOf(charSequence).substring(bracketIndex, length);
                // For "Very long title (12)" the kept tail is "(12)" and the head starts as "Very
                // long title ", which the loop trims from its end.
                String obj = String.valueOf(charSequence).subSequence(0, String.valueOf(charSequence).indexOf("(")).toString();
                boolean tooWide;
                do {
                    tooWide = true;
                    // At least one character is dropped before the first measurement, even if head
                    // plus "..." plus tail would already fit.
                    obj = obj.subSequence(0, obj.length() - 1).toString();
                    if (getPaint().measureText(obj + "..." + substring) <= getMeasuredWidth()) {
                        tooWide = false;
                    }
                } while (tooWide);
                super.setText(obj + "..." + substring, bufferType);
            } else {
                super.setText(charSequence, bufferType);
            }
        } catch (Exception unused) {
            // Reached, for example, when there is no "(" (indexOf returns -1 and substring throws)
            // or when the head runs out of characters; the full text is then used.
            super.setText(charSequence, bufferType);
        }
    }
}
