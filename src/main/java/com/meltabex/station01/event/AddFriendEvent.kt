package com.meltabex.station01.event

import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.socket.SocketEventBean

/**
 * A change to friends or chats that open screens follow: [type] names it ("addFriend",
 * "removeFriend", "clearMsg", "group_del_msg", "revoke", "read", "init" when the chat socket
 * (re)connects, ...), [obj] carries its payload: a SocketEventBean, or the MsgBean of "revoke".
 */
class AddFriendEvent(val type: String, val obj: Any?, val flag: Boolean = false) {
    val action get() = type
    val data get() = obj as? SocketEventBean
    val msg get() = obj as MsgBean
    val msgBean get() = msg
}
