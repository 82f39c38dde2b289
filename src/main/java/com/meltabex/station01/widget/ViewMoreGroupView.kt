/*
 * Builds a settings row in code: a title that takes the free width, a grey value and a " >" arrow;
 * the title is read once from vmTitle, and both texts can be replaced later through setTitle and
 * setMsgCount.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.meltabex.station01.R

/** A settings/profile row: the title (attribute vmTitle or setTitle), its value (setMsgCount) and an arrow. */
class ViewMoreGroupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val title = TextView(context).apply { textSize = 15f; setTextColor(0xFF222222.toInt()) }
    private val value = TextView(context).apply { textSize = 14f; setTextColor(0xFF888888.toInt()) }

    init {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(16), 0)
        minimumHeight = dp(52)
        // Width 0 with weight 1 gives the title all space the value and arrow leave, pushing them
        // to the end.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(value)
        addView(TextView(context).apply { text = " >"; setTextColor(0xFF888888.toInt()) })
        context.obtainStyledAttributes(attrs, R.styleable.ViewMoreGroupView).apply {
            // getString yields null when vmTitle is absent, leaving the title blank until
            // setTitle.
            title.text = getString(R.styleable.ViewMoreGroupView_vmTitle)
            recycle()
        }
    }

    /**
     * Density times dp, truncated to an int: 16 dp at 1.5x is 24 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun setTitle(text: String?) {
        title.text = text
    }

    /** The value shown at the row's end. */
    fun setMsgCount(text: String?) {
        value.text = text
    }
}
