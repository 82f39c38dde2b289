/*
 * Predicate matching messages whose mid equals the mid of the message carried by an
 * AddFriendEvent.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.event.AddFriendEvent
import com.meltabex.station01.entity.msg.MsgBean

internal class RevokeEventMidMatcher(private val event: AddFriendEvent) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean {
        return msg.mid == event.msgBean.mid
    }
}
