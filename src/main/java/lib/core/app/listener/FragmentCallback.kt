package lib.core.app.listener

/** A page of a pager hears which page is selected and whether it is shown. */
interface FragmentCallback {
    fun onPageSelected(position: Int)
    fun onVisibilityChanged(isVisible: Boolean, position: Int)
}
