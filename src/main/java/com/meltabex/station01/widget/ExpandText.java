/*
 * Text view that shortens non-blank text passed to setText to at most six characters followed by
 * an ellipsis.
 */
package com.meltabex.station01.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.text.StringsKt;

public final class ExpandText extends AppCompatTextView {
    public ExpandText(Context context) {
        this(context, (AttributeSet) null, 2, (DefaultConstructorMarker) null);
    }

    public ExpandText(Context context, AttributeSet attributeSet, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(context, (mask & 2) != 0 ? null : attributeSet);
    }

    public ExpandText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        try {
            // Non-blank text longer than six characters is cut to six plus "..."
            if (charSequence != null && !StringsKt.isBlank(charSequence) && charSequence.length() > 6) {
                // For example "abcdefgh" becomes "abcdef..."; text of exactly six characters,
                // blank text and null pass through unchanged.
                charSequence = charSequence.subSequence(0, 6).toString() + "...";
            }
        } catch (Exception unused) {
        }
        // If the check throws, the original text is set as given.
        super.setText(charSequence, bufferType);
    }
}
