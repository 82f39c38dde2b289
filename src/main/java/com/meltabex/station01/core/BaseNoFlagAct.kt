package com.meltabex.station01.core

import android.os.Bundle
import android.view.View

/** Base of the player screens: status-bar text dark or light as the screen asks, no window flags. */
abstract class BaseNoFlagAct : SuperActivity() {
    abstract fun getLayoutId(): Int
    override fun contentLayout() = getLayoutId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isStatusBarEnabled()) setLightStatusBar(statusBarDark())
        else window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    open fun statusBarDark(): Boolean = true
    open fun isStatusBarEnabled(): Boolean = true
}
