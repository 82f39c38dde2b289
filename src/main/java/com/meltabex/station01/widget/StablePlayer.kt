package com.meltabex.station01.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.meltabex.station01.R

/**
 * The replay player: the standard controls plus a cast button ("投屏") that picks the TV
 * (onDeviceSelected) or lets it go (onDeviceDisconnected); while casting, the label
 * tv_cast_device_name shows and a tap on it sends the video again (onDeviceResumed). The control
 * listener hears whether the controls are shown.
 */
class StablePlayer : CastPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // set in init(), which runs inside the super constructor: no initializers here
    private lateinit var castButton: TextView
    private lateinit var deviceName: TextView

    override fun init(context: Context) {
        super.init(context)
        castButton = TextView(context).apply {
            text = "投屏"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setOnClickListener { toggleCast() }
        }
        mTopContainer.addView(castButton, android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply { marginEnd = 24 })
        deviceName = TextView(context).apply {
            id = R.id.tv_cast_device_name
            text = "正在投屏"
            setTextColor(Color.WHITE)
            setBackgroundColor(0xCC1E6FE8.toInt())
            setPadding(24, 8, 24, 8)
            visibility = View.GONE
            setOnClickListener { devicesListener?.onDeviceResumed() }
        }
        addView(deviceName, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP).apply { topMargin = 120 })
    }

    private fun toggleCast() {
        val listener = devicesListener ?: return
        if (deviceName.visibility == View.VISIBLE) {
            listener.onDeviceDisconnected()
            deviceName.visibility = View.GONE
        } else {
            deviceName.visibility = View.VISIBLE
            listener.onDeviceSelected()
        }
    }

    fun pausePlay() = onVideoPause()

    fun resumePlay() = onVideoResume()

    /** Prepared: the start button steps aside for the picture. */
    fun showPrepared() = setViewShowState(mStartButton, View.INVISIBLE)
}
