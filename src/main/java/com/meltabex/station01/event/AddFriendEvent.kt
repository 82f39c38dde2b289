package com.meltabex.station01.event

/**
 * A change to friends or chats that open screens follow: [type] names it ("addFriend",
 * "removeFriend", "clearMsg", "group_del_msg", ...), [obj] carries its payload.
 */
class AddFriendEvent(val type: String, val obj: Any?, val flag: Boolean = false) {
    val action get() = type
}
