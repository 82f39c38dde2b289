package com.meltabex.station01.event

/** A chat's setting changed (code 8 do-not-disturb with isDisturb 1/0, 9 pin) for the chat with [id]. */
class ChatSettingEvent(val code: Int, val id: String, val isDisturb: Int = 0)
