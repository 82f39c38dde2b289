package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.meltabex.station01.R

/**
 * State frame around a page's content (its children in the layout): showLoading lays a spinner
 * over the content, showEmpty replaces the content with a "no data" text (id tvEmpty; setEmptyView sets its picture and text), showError with a "load
 * failed" text and a reload button (id reload), showContent shows again the content that they hid.
 */
open class MultipleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var loadingView: View? = null
    private var stateView: LinearLayout? = null
    private var stateText: TextView? = null
    private var reloadView: View? = null
    private var emptyText = "暂无数据"
    private var emptyIcon = 0

    /** The id of the reload button in the error state. */
    protected open val reloadId: Int get() = R.id.reload

    override fun onFinishInflate() {
        super.onFinishInflate()
        ensureStates()
    }

    private fun ensureStates() {
        if (loadingView != null) return
        val message = TextView(context).apply { id = R.id.tvEmpty; gravity = Gravity.CENTER; setTextColor(0xFF888888.toInt()) }
        val reload = TextView(context).apply {
            id = reloadId
            gravity = Gravity.CENTER
            text = "重新加载"
            setTextColor(0xFF1E6FE8.toInt())
            setPadding(0, 24, 0, 0)
        }
        stateView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(message)
            addView(reload)
            visibility = GONE
        }
        stateText = message
        reloadView = reload
        loadingView = ProgressBar(context).apply { visibility = GONE }
        addView(stateView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(loadingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** A child tagged "empty" in the layout: the empty state's view, in place of the default text. */
    private val emptyChild: View? get() = findViewWithTag("empty")

    /** The content views that a state hid: showContent brings back these alone. */
    private val hidden = HashSet<View>()

    private fun setContentVisible(visible: Boolean) {
        val empty = emptyChild
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child === stateView || child === loadingView) continue
            if (!visible && child.visibility == VISIBLE && child !== empty) hidden += child
            if (!visible || child === empty) child.visibility = GONE
            else if (hidden.remove(child)) child.visibility = VISIBLE
        }
    }

    fun showLoading() {
        ensureStates()
        loadingView!!.visibility = VISIBLE
    }

    fun hideLoading() {
        ensureStates()
        loadingView!!.visibility = GONE
    }

    /** The empty state's picture (a drawable id, 0 for none) and text. */
    fun setEmptyView(icon: Int, text: String) {
        emptyIcon = icon
        emptyText = text
    }

    fun showEmpty() {
        showState(emptyText, false)
        stateText!!.setCompoundDrawablesWithIntrinsicBounds(0, emptyIcon, 0, 0)
    }

    fun showError() {
        showState("加载失败", true)
        stateText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    private fun showState(text: String, withReload: Boolean) {
        ensureStates()
        stateText!!.text = text
        reloadView!!.visibility = if (withReload) VISIBLE else GONE
        loadingView!!.visibility = GONE
        setContentVisible(false)
        val empty = if (withReload) null else emptyChild
        empty?.visibility = VISIBLE
        stateView!!.visibility = if (empty == null) VISIBLE else GONE
    }

    fun showContent() {
        ensureStates()
        loadingView!!.visibility = GONE
        stateView!!.visibility = GONE
        setContentVisible(true)
    }

    /** A view of this frame, the state views' (e.g. reload) included. */
    fun findChildView(id: Int): View? {
        ensureStates()
        return findViewById(id)
    }
}
