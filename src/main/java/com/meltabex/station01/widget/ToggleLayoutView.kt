/*
 * Builds a settings row in code: a weighted title that takes the free width and a switch at the
 * end that ignores touches and focus, so taps reach the row and the switch follows only the row's
 * selected state.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.meltabex.station01.R

/** A settings row: the title (attribute tlTitle) and a switch that shows the row's selected state; the row takes the clicks. */
class ToggleLayoutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val title = TextView(context).apply { textSize = 15f; setTextColor(0xFF222222.toInt()) }
    /**
     * Neither clickable nor focusable, so the switch can't toggle on its own and setSelected is
     * its one source of state.
     */
    private val switch = Switch(context).apply { isClickable = false; isFocusable = false }

    init {
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        setPadding(dp(16), 0, dp(16), 0)
        minimumHeight = dp(52)
        // Width 0 with weight 1 gives the title all width left by the switch.
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(switch)
        context.obtainStyledAttributes(attrs, R.styleable.ToggleLayoutView).apply {
            // getString returns null when tlTitle is absent, leaving the title empty.
            title.text = getString(R.styleable.ToggleLayoutView_tlTitle)
            recycle()
        }
    }

    /**
     * Density times dp, truncated: 52 dp at 2.75x is 143 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Selecting the row checks the switch, clearing it unchecks it.
        switch?.isChecked = selected
    }
}
