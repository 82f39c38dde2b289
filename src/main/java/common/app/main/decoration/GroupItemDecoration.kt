package common.app.main.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Section headers in a list: a row whose group name differs from the row above gets a header band
 * with that name above it. The screen names each row's group (getGroupName) and the band's colours.
 */
abstract class GroupItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val height = (32 * context.resources.displayMetrics.density).toInt()
    private val padding = 16 * context.resources.displayMetrics.density
    private val bg = Paint().apply { color = Color.parseColor("#F2F3F5") }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#888888")
        textSize = 13 * context.resources.displayMetrics.scaledDensity
    }

    /** The group of the row at [position], null when it has none. */
    abstract fun getGroupName(position: Int): String?

    fun setBgColor(color: Int) {
        bg.color = color
    }

    fun setTextColor(color: Int) {
        text.color = color
    }

    private fun startsGroup(position: Int): Boolean {
        val name = getGroupName(position) ?: return false
        return position == 0 || name != getGroupName(position - 1)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.top = if (position != RecyclerView.NO_POSITION && startsGroup(position)) height else 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || !startsGroup(position)) continue
            val bottom = child.top.toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), bottom - height, (parent.width - parent.paddingRight).toFloat(), bottom, bg)
            c.drawText(getGroupName(position)!!, parent.paddingLeft + padding, bottom - (height - text.textSize) / 2 - text.descent() / 2, text)
        }
    }
}
