package com.meltabex.station01.core

import android.os.Bundle

/**
 * Base of the splash and the full-screen media viewers: the layout comes from layoutId; after the
 * setup hooks it colours the navigation bar and starts the screen's delayed navigation, if any.
 */
abstract class BaseNormalActivity : SuperActivity() {
    abstract val layoutId: Int
    override fun contentLayout() = layoutId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSwipeBackMode()
        applyNavigationBarColor()
        startDelayedNavigation()
    }

    open fun initSwipeBackMode() {}
    open fun applyNavigationBarColor() {}
    open fun startDelayedNavigation() {}
}
