/*
 * Predicate matching messages whose mid equals the captured target's mid.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean

internal class ActivityResultMidMatcher(private val target: MsgBean) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean {
        return msg.mid == target.mid
    }
}
