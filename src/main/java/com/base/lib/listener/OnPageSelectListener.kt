package com.base.lib.listener

/** A main-screen page told by its host which tab is now selected (the tab's host code). */
interface OnPageSelectListener {
    fun onPageSelected(position: Int)
}
