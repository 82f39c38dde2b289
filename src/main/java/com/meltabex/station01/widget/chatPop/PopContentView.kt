/*
 * Stacks a top arrow, the grid and a bottom arrow vertically, with one arrow visible at a time,
 * the top one unless setArrowOnTop(false). setItems rebuilds the grid as rows of fixed-size cells,
 * and each cell's click calls the select listener and then the dismiss listener given to
 * setListeners. setArrowPosition moves both arrows by gravity and margin, so whichever is shown
 * points at the bubble.
 */
package com.meltabex.station01.widget.chatPop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.popup.item.DismissListener
import app.popup.item.ItemSelectListener
import app.popup.item.PopItem

/**
 * Content of the chat bubble's long-press menu: a dark grid of 50x45 dp cells (icon over title),
 * three columns, four from seven items on, and a small arrow above (default) or below the grid
 * pointing at the bubble. A tap reports the item and closes the menu.
 */
class PopContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val grid = LinearLayout(context)
    /**
     * Both arrows are made and laid out once; setArrowOnTop only swaps their visibility.
     */
    private val arrowTop = Arrow(context, true)
    private val arrowBottom = Arrow(context, false)
    private var selectListener: ItemSelectListener? = null
    private var dismissListener: DismissListener? = null

    init {
        orientation = VERTICAL
        grid.orientation = VERTICAL
        // #E6333333 is ARGB, dark grey at about 90% opacity, the same colour the arrows paint.
        grid.background = GradientDrawable().apply { setColor(Color.parseColor("#E6333333")); cornerRadius = dp(6f) }
        addView(arrowTop, LayoutParams(dp(12f).toInt(), dp(8f).toInt()))
        // Height 0 with weight 1 gives the grid the height the arrows leave.
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(arrowBottom, LayoutParams(dp(12f).toInt(), dp(8f).toInt()))
        arrowBottom.visibility = GONE
    }

    private fun dp(v: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics)

    fun setItems(items: List<PopItem>) {
        grid.removeAllViews()
        // Seven or more items go four per row, fewer go three: 8 items make rows of 4 and 4, 5
        // items rows of 3 and 2.
        val columns = if (items.size >= 7) 4 else 3
        items.chunked(columns).forEach { rowItems ->
            val row = LinearLayout(context)
            // Every cell is 50x45 dp whatever its title, so a row is its cell count times 50 dp
            // wide.
            rowItems.forEach { row.addView(cell(it), LayoutParams(dp(50f).toInt(), dp(45f).toInt())) }
            grid.addView(row)
        }
    }

    private fun cell(item: PopItem): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // An item with resId 0 shows its title without an icon.
        if (item.resId != 0) addView(ImageView(context).apply { setImageResource(item.resId) }, LayoutParams(dp(18f).toInt(), dp(18f).toInt()))
        addView(TextView(context).apply {
            text = item.title
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        })
        // Selection is reported first and dismissal follows, so every tap on a cell also closes
        // the menu.
        setOnClickListener {
            selectListener?.onItemSelected(item)
            dismissListener?.onDismiss()
        }
    }

    fun setListeners(select: ItemSelectListener?, dismiss: DismissListener?) {
        selectListener = select
        dismissListener = dismiss
    }

    fun setArrowOnTop(top: Boolean) {
        arrowTop.visibility = if (top) VISIBLE else GONE
        arrowBottom.visibility = if (top) GONE else VISIBLE
    }

    /** Puts the arrow's centre x px from the left edge, or from the right edge when orientation is 1. */
    fun setArrowPosition(orientation: Int, x: Int) {
        // Both arrows are moved, so switching arrows later keeps the position.
        for (arrow in arrayOf(arrowTop, arrowBottom)) {
            val lp = arrow.layoutParams as LayoutParams
            // Margin is x minus half the arrow's width, never negative: x 40 with a 12 dp arrow of
            // 36 px gives 40 - 18 = 22 px.
            val margin = (x - lp.width / 2).coerceAtLeast(0)
            lp.gravity = if (orientation == 1) Gravity.END else Gravity.START
            // The margin on the far side is zeroed so an earlier call leaves none behind.
            lp.marginStart = if (orientation == 1) 0 else margin
            lp.marginEnd = if (orientation == 1) margin else 0
            // Reassigning the params makes the arrow lay out again.
            arrow.layoutParams = lp
        }
    }

    /**
     * Fills a triangle across its own bounds: up puts the tip at the top centre, otherwise at the
     * bottom centre.
     */
    private class Arrow(context: Context, private val up: Boolean) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E6333333") }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val path = Path()
            if (up) {
                path.moveTo(w / 2, 0f); path.lineTo(w, h); path.lineTo(0f, h)
            } else {
                path.moveTo(0f, 0f); path.lineTo(w, 0f); path.lineTo(w / 2, h)
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }
}
