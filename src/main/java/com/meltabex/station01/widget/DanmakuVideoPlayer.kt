package com.meltabex.station01.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.meltabex.station01.R

/**
 * The live room's player: the standard controls, a cast button ("投屏": pick the TV or let it go),
 * the casting label castStatus (a tap sends the stream again), the room's messages running over
 * the picture as danmaku once started, and on an error the reason the room gives (setErrorType).
 */
class DanmakuVideoPlayer : CastPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // set in init(), which runs inside the super constructor: no initializers here
    private lateinit var castStatus: TextView
    private lateinit var danmaku: TextView
    private lateinit var errorText: TextView
    private var danmakuOn = false
    private var errorType = 1
    private val lines = ArrayList<String>()

    override fun init(context: Context) {
        super.init(context)
        mTopContainer.addView(label(context, "投屏").apply { setOnClickListener { toggleCast() } },
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply { marginEnd = 24 })
        danmaku = label(context, "").apply { gravity = Gravity.START }
        addView(danmaku, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP).apply { topMargin = 130 })
        errorText = label(context, "").apply { visibility = View.GONE }
        addView(errorText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { topMargin = 160 })
        castStatus = label(context, "正在投屏").apply {
            id = R.id.castStatus
            setBackgroundColor(0xCC1E6FE8.toInt())
            visibility = View.GONE
            setOnClickListener { devicesListener?.onDeviceResumed() }
        }
        addView(castStatus, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = 90 })
    }

    private fun label(context: Context, word: String) = TextView(context).apply {
        text = word
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setPadding(24, 8, 24, 8)
    }

    private fun toggleCast() {
        val listener = devicesListener ?: return
        if (castStatus.visibility == View.VISIBLE) listener.onDeviceDisconnected() else listener.onDeviceSelected()
    }

    fun showCasting() {
        castStatus.visibility = View.VISIBLE
    }

    fun hideCasting() {
        castStatus.visibility = View.GONE
    }

    fun startDanmaku() {
        danmakuOn = true
    }

    fun stopDanmaku() {
        danmakuOn = false
        lines.clear()
        danmaku.text = ""
    }

    /** A room message over the picture; the last three stay. */
    fun addDanmaku(text: String?) {
        if (!danmakuOn || text.isNullOrEmpty()) return
        lines += text
        while (lines.size > 3) lines.removeAt(0)
        danmaku.text = lines.joinToString("\n")
    }

    /** What an error shows: 1 the stream failed, 2 not started, 3 the anchor is off air, 4 ended, 5 no stream. */
    fun setErrorType(type: Int) {
        errorType = type
        showError()
    }

    override fun setStateAndUi(state: Int) {
        super.setStateAndUi(state)
        if (::errorText.isInitialized) showError()
    }

    private fun showError() {
        errorText.text = when (errorType) {
            2 -> "直播尚未开始"
            3 -> "主播暂未开播"
            4 -> "直播已结束"
            5 -> "暂无直播信号"
            else -> "直播加载失败，请稍后重试"
        }
        errorText.visibility = if (mCurrentState == CURRENT_STATE_ERROR) View.VISIBLE else View.GONE
    }
}
