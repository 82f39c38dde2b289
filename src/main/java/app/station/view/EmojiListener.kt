package app.station.view

/** What the emoji panel reports: shown or hidden, the emoji picked (its code "[xx]" and its asset path),
 *  a sticker picked, and the panel's delete key held (true) or let go (false). */
interface EmojiListener {
    fun onToggle(isShow: Boolean) {}
    fun onEmojiClick(result: String, uri: String) = onEmojiSelected(result, uri)
    fun onEmojiSelected(result: String, uri: String) {}
    fun onStickerSelected(emoticonCode: String?, remark: String?) {}
    fun onEnabled(enable: Boolean) {}
}
