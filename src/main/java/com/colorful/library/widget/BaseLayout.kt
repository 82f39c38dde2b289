package com.colorful.library.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

/** A frame that inflates its getLayoutId() into itself while it is constructed. */
abstract class BaseLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    abstract fun getLayoutId(): Int

    init {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true)
    }
}
