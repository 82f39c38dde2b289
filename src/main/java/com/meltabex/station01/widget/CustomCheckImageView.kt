package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/** Check box drawn by its image: the selected state is the checked state (its drawable is a selector). */
class CustomCheckImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)
