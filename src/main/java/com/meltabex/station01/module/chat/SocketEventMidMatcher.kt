/*
 * Predicate matching messages whose mid equals the mid carried by the captured socket event.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.entity.socket.SocketEventBean

internal class SocketEventMidMatcher(private val event: SocketEventBean) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean {
        return msg.mid == event.mid
    }
}
