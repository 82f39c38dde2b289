/*
 * Predicate matching a message whose mid equals either mid of the pair (the local one or the one
 * the server gave it), so the message is found before and after its mid changed.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean
import lib.station.app.model.MsgIdPair

/** Matches a message whose mid equals either id of [pair]. */
internal class MsgIdPairMatcher(private val pair: MsgIdPair) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean {
        return msg.mid == pair.secondMid || msg.mid == pair.firstMid
    }
}
