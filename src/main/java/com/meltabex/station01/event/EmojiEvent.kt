package com.meltabex.station01.event

/** The custom emoji changed: "add" (the new one's [id]) or "delete" (the [ids] deleted). */
class EmojiEvent(val type: String, val ids: List<String?>? = null, val id: String? = null)
