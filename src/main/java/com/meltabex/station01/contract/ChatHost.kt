package com.meltabex.station01.contract

/** A screen with a private chat with its anchor: opens it (or asks for the friendship first) and shows its unread count. */
interface ChatHost {
    fun openChat()
    fun setUnread(count: Int)
}
