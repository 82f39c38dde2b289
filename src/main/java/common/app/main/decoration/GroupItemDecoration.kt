/*
 * Draws a header above the first row of each group in a RecyclerView. getItemOffsets reserves a
 * strip of header height above every row that starts a group, and onDraw paints the bar and the
 * group name into that strip behind the children. Both ask the subclass for names through
 * getGroupName, which is called several times per row on every layout and draw, so it should be
 * cheap.
 */
package common.app.main.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A header over the first row of each group (a date, a letter): the rows' group names come from
 * [getGroupName]; a row whose name differs from the row before it starts a group.
 */
abstract class GroupItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val density = context.resources.displayMetrics.density
    /**
     * The header is 32dp, converted to whole pixels by truncation; at density 2.75 that is 88 px.
     */
    private val height = (32 * density).toInt()
    private val bg = Paint().apply { color = 0xFFF2F2F2.toInt() }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF888888.toInt(); textSize = 13 * density }

    abstract fun getGroupName(position: Int): String?

    fun setBgColor(color: Int) {
        bg.color = color
    }

    fun setTextColor(color: Int) {
        text.color = color
    }

    /**
     * Position 0 always starts a group. Otherwise, rows 4 and 5 named "A" and "B" make row 5 a
     * start. Two null names compare equal, so only a change of name starts a group.
     */
    private fun startsGroup(position: Int) = position == 0 || getGroupName(position) != getGroupName(position - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Without this offset, onDraw would paint over the previous row. A row whose name is null
        // gets no space even where it starts a group.
        if (position != RecyclerView.NO_POSITION && getGroupName(position) != null && startsGroup(position)) outRect.top = height
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            val name = if (position == RecyclerView.NO_POSITION) null else getGroupName(position)
            if (name == null || !startsGroup(position)) continue
            // The bar fills the strip above the child: a child with top 200 and a 96 px header
            // (32dp at density 3) gets a bar from 104 to 200.
            val top = child.top - height
            c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(), child.top.toFloat(), bg)
            // The text starts 16dp inside the left padding. Its baseline sits at the middle of the
            // bar plus a third of the text size, which roughly centres the glyphs vertically.
            c.drawText(name, parent.paddingLeft + 16 * density, top + height / 2f + text.textSize / 3, text)
        }
    }
}
