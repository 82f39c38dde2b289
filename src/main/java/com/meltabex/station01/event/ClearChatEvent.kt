package com.meltabex.station01.event

/** A chat's history was cleared: [type] "friend" or "group", [id] the user or group. */
class ClearChatEvent(val code: Int, val id: String?, val type: String)
