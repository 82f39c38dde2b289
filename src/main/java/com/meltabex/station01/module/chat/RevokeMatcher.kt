/*
 * Predicate that is true for any message sharing a mid with the event's own message.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean
import com.meltabex.station01.event.AddFriendEvent

/** Matches the message carried by [event]. */
internal class RevokeMatcher(private val event: AddFriendEvent) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean = msg.mid == event.msg.mid
}
