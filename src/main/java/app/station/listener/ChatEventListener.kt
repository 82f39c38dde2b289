package app.station.listener

/** What a chat page hears from its screen: the soft keyboard shown or hidden, and its height. */
interface ChatEventListener {
    fun onKeyboardChange(isShow: Boolean, height: Int)
    fun onKeyboardHeight(height: Int)
}
