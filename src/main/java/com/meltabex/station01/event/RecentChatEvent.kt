package com.meltabex.station01.event

/** The recent-chat row of the chat [type] ("friend"/"group") + [id] changed. */
class RecentChatEvent(val type: String, val id: String)
