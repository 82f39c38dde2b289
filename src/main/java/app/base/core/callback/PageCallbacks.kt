package app.base.core.callback

/** A main-screen page told by its host which tab is now selected (the tab's host code). */
interface PageCallbacks {
    fun onTypeChanged(type: Int)
}
