package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/** The crop frame: a square as wide as it is given, showing (and clipping) the image under it. */
class RectRelativeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RelativeLayout(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
