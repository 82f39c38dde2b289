package com.common.ui.view

/** A main-screen page told by its host which tab is now selected (the tab's host code). */
interface BaseView {
    fun onPositionChanged(position: Int)
}
