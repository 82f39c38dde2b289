/*
 * Draws a ring split into two colored arcs whose shares of the circle follow a progress value, or
 * a gray placeholder ring when there is none. setProgress either sets the placeholder marker -1 or
 * animates progress up to the new value. onDraw reads progress and the radius that onSizeChanged
 * derives from the view size.
 */
package com.meltabex.station01.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.animation.ValueAnimator
import kotlin.math.ceil
import kotlin.math.min

class CircleProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Both arcs share this paint, so onDraw sets its color before each one.
     */
    val paint = Paint()

    private var radius = 0f

    private var progress = 0f

    init {
        paint.isAntiAlias = true // 抗锯齿
        paint.isDither = true //设置画笔的抖动
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (5 * context.resources.displayMetrics.density)
        paint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas?) {
        // 进度为 -1 时绘制灰色的占位圆环
        if(progress == -1f){
            paint.color = Color.parseColor("#CCCCCC")
        } else {
            paint.color = Color.parseColor("#FF6B56")
        }
        // Each arc with a nonzero share gives up 30 degrees as a gap. At progress 0.25 the first
        // arc sweeps 90 - 30 = 60 degrees from the top, and the second starts at 360 and sweeps
        // 270 - 30 = 240. At progress 0 only the second arc shows, sweeping 330 degrees.
        canvas?.drawArc(measuredWidth / 2f - radius,
            measuredHeight / 2f - radius,
            measuredWidth / 2f + radius,
            measuredHeight / 2f + radius,
            270f,
            if(progress == -1f) 90f else progress * 360 - ceil(progress).toInt() * 30,
            false,
            paint)

        if(progress == -1f){
            paint.color = Color.parseColor("#CCCCCC")
        } else {
            paint.color = Color.parseColor("#6879E7")
        }

        // In the placeholder case the two gray arcs cover 270 to 360 and 30 to 240 degrees,
        // leaving the same two 30-degree gaps.
        canvas?.drawArc(measuredWidth / 2f - radius,
            measuredHeight / 2f - radius,
            measuredWidth / 2f + radius,
            measuredHeight / 2f + radius,
            if(progress == -1f) 30f else progress * 360 + 270 ,
            if(progress == -1f) 210f else (1 - progress) * 360 - ceil(1 - progress).toInt() * 30,
            false,
            paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A 100 by 80 view gives 40 * 0.8 = 32.
        radius = min(w, h) / 2f * 0.8F
    }

    fun setProgress(value: Float) {
        // NaN 表示没有进度，用 -1 标记
        if(value.isNaN()){
            this.progress = -1.0f
        } else if(this.progress != value) {
            // The animation starts from 0 rather than the current value, so each change replays
            // the fill from empty over 320 ms.
            with(ValueAnimator.ofFloat(0f, value).setDuration(320)){
                addUpdateListener {
                    progress = it.animatedValue as Float
                    postInvalidateOnAnimation()
                }
                start()
            }
        }
        postInvalidateOnAnimation()
    }
}
