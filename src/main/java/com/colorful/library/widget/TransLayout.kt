package com.colorful.library.widget

import android.content.Context
import android.util.AttributeSet
import com.meltabex.station01.R
import com.meltabex.station01.widget.MultipleLayout

/** The state frame under the name many pages use: showContent, showEmpty, showLoading, showError (its reload button: tv_reload). */
class TransLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MultipleLayout(context, attrs) {
    override val reloadId: Int get() = R.id.tv_reload
}
