package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.NumberPicker
import com.meltabex.station01.R

/**
 * Wheel picker of an int from min to max (setMinValue/setMaxValue/setValue/getValue). The layout may
 * give the labels shown for the values (attribute displayedValues, a string array).
 */
class NumberPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NumberPicker(context, attrs) {
    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView)
        a.getTextArray(R.styleable.NumberPickerView_displayedValues)?.let { labels ->
            maxValue = labels.size - 1
            displayedValues = Array(labels.size) { labels[it].toString() }
        }
        a.recycle()
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }
}
