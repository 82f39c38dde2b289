package app.base.core.listener

/** A main-screen page told by its host which tab is now selected (the tab's host code). */
interface TabChangeListener {
    fun onTabChanged(index: Int)
}
