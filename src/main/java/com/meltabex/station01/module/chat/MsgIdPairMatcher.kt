/*
 * Predicate that is true for any message whose mid equals either the first or the second id of
 * pair.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean
import app.event.MsgIdPair

/** Matches a message whose mid equals either id of [pair]. */
internal class MsgIdPairMatcher(private val pair: MsgIdPair) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean = msg.mid == pair.second || msg.mid == pair.first
}
