package com.colorful.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/** State frame around a page's content: showLoading lays a spinner over it, showContent takes it away. */
open class TransLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val loading = ProgressBar(context).apply { visibility = GONE }

    override fun onFinishInflate() {
        super.onFinishInflate()
        addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun showLoading() {
        loading.visibility = VISIBLE
    }

    fun showContent() {
        loading.visibility = GONE
    }
}
