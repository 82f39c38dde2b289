package com.colorful.library.widget

import android.content.Context
import android.util.AttributeSet
import com.meltabex.station01.widget.MultipleLayout

/** The state frame under the name many pages use: showContent, showEmpty, showLoading, showError. */
class TransLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MultipleLayout(context, attrs)
