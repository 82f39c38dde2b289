/*
 * Predicate that is true for any message whose mid equals the mid of target.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean

/**
 * Matches a message with the same `mid` as [target].
 */
internal class SameMidPredicate(private val target: MsgBean) : (MsgBean) -> Boolean {
    override fun invoke(it: MsgBean): Boolean = it.mid == target.mid
}
