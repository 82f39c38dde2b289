package com.meltabex.station01.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/** The floating window's player: the picture only; taps go to the window around it. */
class FloatingVideo : StandardGSYVideoPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun init(context: Context) {
        super.init(context)
        mTextureViewContainer.isClickable = false
        listOf(mTopContainer, mStartButton, mBottomContainer).forEach { it.visibility = View.GONE }
    }

    override fun updateStartImage() {}
}
