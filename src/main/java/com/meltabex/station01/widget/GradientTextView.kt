/*
 * Reads two optional colours from the view's styled attributes at construction and applies them as
 * a plain background colour and text colour; an attribute absent from the layout leaves the view's
 * own default in place.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.meltabex.station01.R

/** Text view whose background and text colours come from its attributes backgroundColor and textColor. */
class GradientTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView)
        // The hasValue checks keep an absent attribute from turning a colour into 0, which is
        // transparent.
        if (a.hasValue(R.styleable.GradientTextView_backgroundColor)) setBackgroundColor(a.getColor(R.styleable.GradientTextView_backgroundColor, 0))
        if (a.hasValue(R.styleable.GradientTextView_textColor)) setTextColor(a.getColor(R.styleable.GradientTextView_textColor, 0))
        a.recycle()
    }
}
