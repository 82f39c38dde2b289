package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.meltabex.station01.module.replay.DeviceSwitchListener
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * What the replay and live-room players share: the cast listener their cast controls report to,
 * and the control listener that hears whether the controls are shown.
 */
abstract class CastPlayer : StandardGSYVideoPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    protected var devicesListener: DeviceSwitchListener? = null
    private var controlStatusListener: ((Boolean) -> Unit)? = null

    fun setOnDevicesListener(listener: DeviceSwitchListener?) {
        devicesListener = listener
    }

    fun setOnControlStatusListener(listener: (Boolean) -> Unit) {
        controlStatusListener = listener
    }

    override fun onClickUiToggle(e: MotionEvent?) {
        super.onClickUiToggle(e)
        controlStatusListener?.invoke(mControlsShown)
    }
}
