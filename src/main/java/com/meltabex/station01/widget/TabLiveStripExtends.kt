/*
 * Holds a horizontal LinearLayout of tabs inside the scroll view, with titles and badges kept in
 * two lists indexed by tab position. setPager rebuilds every tab and reselects the old position
 * clamped to the new count; a tap runs the interceptor, then setSelectChild to recolour the
 * titles, then the selected listener. setSelectChild and setBadge act on the tabs setPager built,
 * so they do nothing visible before it runs.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The tab strip of the live room and the match page: one tab per title (setPager), a tap asks the
 * interceptor first (true keeps the current tab), then selects the tab and reports its position.
 * A tab can carry a red count badge (setBadge).
 */
class TabLiveStripExtends @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : HorizontalScrollView(context, attrs) {
    private val strip = LinearLayout(context)
    private val titles = mutableListOf<TextView>()
    private val badges = mutableListOf<TextView>()
    /**
     * Gets the tapped position before any change; returning true cancels the tap.
     */
    private var interceptor: ((Int) -> Boolean)? = null
    private var selectedListener: ((Int) -> Unit)? = null
    /**
     * Position last marked by setSelectChild, read from outside but set only here.
     */
    var currentPosition = 0
        private set

    init {
        isHorizontalScrollBarEnabled = false
        addView(strip)
    }

    /**
     * Converts dp to px with the screen's density, truncated to an int.
     */
    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    fun setPager(tabTitles: Array<String>) {
        // Views and both lists are cleared together so titles and badges stay aligned with tab
        // positions.
        strip.removeAllViews()
        titles.clear()
        badges.clear()
        tabTitles.forEachIndexed { position, title ->
            val tab = LinearLayout(context).apply {
                gravity = Gravity.CENTER
                setPadding(dp(12f), 0, dp(12f), 0)
                // Each listener captures its own loop position.
                setOnClickListener { onTabClick(position) }
            }
            val text = TextView(context).apply { text = title; setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f) }
            val badge = TextView(context).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
                setPadding(dp(4f), 0, dp(4f), 0)
                background = GradientDrawable().apply { setColor(Color.parseColor("#F24343")); cornerRadius = dp(8f).toFloat() }
                visibility = GONE
            }
            tab.addView(text)
            tab.addView(badge)
            strip.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40f)))
            titles.add(text)
            badges.add(badge)
        }
        // Keeps the old selection when it still exists, else the last tab: currentPosition 4 with
        // 3 titles selects 2, and an empty array clamps -1 up to 0.
        setSelectChild(currentPosition.coerceAtMost(tabTitles.size - 1).coerceAtLeast(0))
    }

    private fun onTabClick(position: Int) {
        if (interceptor?.invoke(position) == true) return
        setSelectChild(position)
        selectedListener?.invoke(position)
    }

    /** Marks the tab at position as current, without reporting it. */
    fun setSelectChild(position: Int) {
        // Titles are compared by index, so a position with no tab leaves every title unselected.
        currentPosition = position
        titles.forEachIndexed { i, t ->
            t.isSelected = i == position
            t.setTextColor(if (i == position) Color.parseColor("#1E6FE8") else Color.parseColor("#666666"))
        }
    }

    /** Shows count on the tab at position; 0 hides the badge. */
    fun setBadge(position: Int, count: Int) {
        // A position with no tab is ignored.
        val badge = badges.getOrNull(position) ?: return
        // Counts above 99 show as "99+": 120 gives "99+", 7 gives "7".
        badge.text = if (count > 99) "99+" else count.toString()
        // Zero or a negative count hides the badge, whatever text it holds.
        badge.visibility = if (count > 0) VISIBLE else GONE
    }

    fun setOnTabIntercept(interceptor: (Int) -> Boolean) {
        this.interceptor = interceptor
    }

    /**
     * Same as setOnTabIntercept; a later call of either replaces the interceptor.
     */
    fun setTabInterceptor(interceptor: (Int) -> Boolean) = setOnTabIntercept(interceptor)

    fun setTabSelectedListener(listener: (Int) -> Unit) {
        selectedListener = listener
    }
}
