/*
 * Keeps its own Matrix and the current zoom factor and hands the matrix to the view after each
 * change, under the MATRIX scale type. Setting a bitmap runs fit, which covers the view with the
 * image, centres it and resets zoom to 1; pinches multiply the zoom within 1 to 5 around the
 * fingers, and one-finger moves translate by the finger's step.
 */
package com.meltabex.station01.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** Image view the user moves with one finger and zooms (1x to 5x) with two; a new image starts centred to fill it. */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val imageMatrix0 = Matrix()
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The factor is clamped so the total stays in 1..5: at scale 4 a gesture factor of 2
            // becomes 5/4 = 1.25.
            val factor = (scale * detector.scaleFactor).coerceIn(1f, 5f) / scale
            scale *= factor
            imageMatrix0.postScale(factor, factor, detector.focusX, detector.focusY)
            // The view keeps its own copy, so every change must be assigned again.
            imageMatrix = imageMatrix0
            return true
        }
    })

    init {
        // The matrix is ignored under any other scale type.
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        // Before layout the width is 0, so fit is retried in a posted run; fit returns if the view
        // still has no size.
        if (bm != null && width > 0) fit(bm.width, bm.height) else post { bm?.let { fit(it.width, it.height) } }
    }

    private fun fit(w: Int, h: Int) {
        if (w <= 0 || h <= 0 || width <= 0) return
        // The larger ratio makes the image cover the view: a 1000x500 image in 500x500 gets s =
        // max(0.5, 1) = 1 and is shifted left by (500-1000)/2 = -250.
        val s = maxOf(width.toFloat() / w, height.toFloat() / h)
        scale = 1f
        imageMatrix0.reset()
        imageMatrix0.postScale(s, s)
        imageMatrix0.postTranslate((width - w * s) / 2, (height - h * s) / 2)
        imageMatrix = imageMatrix0
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            // Panning waits while a pinch runs or more fingers are down, so zoom and pan don't
            // fight.
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && event.pointerCount == 1) {
                imageMatrix0.postTranslate(event.x - lastX, event.y - lastY)
                imageMatrix = imageMatrix0
                lastX = event.x; lastY = event.y
            }
            // Resets the last point when a finger lifts so the next move starts from it.
            MotionEvent.ACTION_POINTER_UP -> { lastX = event.x; lastY = event.y }
        }
        return true
    }
}
