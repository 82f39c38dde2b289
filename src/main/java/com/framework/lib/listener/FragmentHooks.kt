package com.framework.lib.listener

/** A main-screen page told by its host which tab is now selected (the tab's host code). */
interface FragmentHooks {
    fun onVisibilityChanged(visibility: Int)
}
