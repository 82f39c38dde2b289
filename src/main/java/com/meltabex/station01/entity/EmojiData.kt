package com.meltabex.station01.entity

/** One cell of the emoji panel: its code ("[微笑]") and its image under assets/. */
data class EmojiData(val name: String, val suffix: String?)
