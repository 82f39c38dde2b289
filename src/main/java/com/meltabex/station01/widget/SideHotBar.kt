/*
 * Draws 27 labels, "#" then A to Z, in equal rows down its height and turns touches into the index
 * of the row under the finger. A down touch calls smoothScrollToLetter, a move calls
 * scrollToLetter only when the row changes, and any other action clears choice; the label at
 * choice is painted in the accent colour.
 */
package com.meltabex.station01.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Index strip of the league filter: "#" (the hot leagues) and A to Z. A touch jumps smoothly to
 * the letter under the finger, dragging jumps straight to each new letter.
 */
class SideHotBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnLetterListener {
        fun scrollToLetter(letter: String)
        fun smoothScrollToLetter(letter: String)
    }

    private val letters = arrayOf("#") + ('A'..'Z').map { it.toString() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * resources.displayMetrics.density }
    private var listener: OnLetterListener? = null
    private var choice = -1

    fun setOnTouchingLetterChangedListener(listener: OnLetterListener) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Each row is height/27 tall and a label's baseline sits at its row's bottom: at height
        // 540 the label "A" (index 1) is drawn at y 40.
        val row = height / letters.size.toFloat()
        letters.forEachIndexed { i, s ->
            paint.color = if (i == choice) Color.parseColor("#1E6FE8") else Color.parseColor("#737D92")
            canvas.drawText(s, width / 2f - paint.measureText(s) / 2, row * (i + 1), paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Index from the touch y: y 100 on a 540 px view gives 100/540*27 = 5, "E"; y at or past
        // the bottom gives 27 or more, which the range checks drop.
        val index = (event.y / height * letters.size).toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (index in letters.indices) {
                choice = index
                listener?.smoothScrollToLetter(letters[index])
            }
            // A move within the same row reports nothing, so the listener hears each new row once.
            MotionEvent.ACTION_MOVE -> if (index in letters.indices && index != choice) {
                choice = index
                listener?.scrollToLetter(letters[index])
            }
            else -> choice = -1
        }
        // Redraws so the highlight follows choice; returning true keeps the rest of the gesture
        // coming here.
        invalidate()
        return true
    }
}
