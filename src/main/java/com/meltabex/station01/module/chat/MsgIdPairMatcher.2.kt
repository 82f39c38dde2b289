/*
 * Predicate matching a message whose mid equals either mid of the pair, so both messages of the
 * pair are found.
 */
package com.meltabex.station01.module.chat

import com.client.app.event.MsgIdPair
import com.meltabex.station01.entity.msg.MsgBean

internal class MsgIdPairMatcher(private val pair: MsgIdPair) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean {
        return msg.mid == pair.secondMid || msg.mid == pair.firstMid
    }
}
