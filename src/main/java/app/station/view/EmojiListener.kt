package app.station.view

/** What the emoji panel reports: shown or hidden, and the emoji picked (its code "[xx]" and its asset path). */
interface EmojiListener {
    fun onToggle(isShow: Boolean)
    fun onEmojiClick(result: String, uri: String)
}
