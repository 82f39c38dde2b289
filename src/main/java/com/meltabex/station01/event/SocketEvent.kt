package com.meltabex.station01.event

import com.meltabex.station01.entity.socket.SocketEventBean

/** A change the chat socket reports ([type] "addFriend", "removeFriend", "voice", ...) about [bean]; [data] is the frame's payload. */
class SocketEvent(val type: String, val bean: SocketEventBean?, val data: Any? = null)
