/*
 * Predicate matching any message whose mid equals the captured bean's mid.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean

internal class OffLineMidMatcher(private val bean: MsgBean) : (MsgBean) -> Boolean {
    override fun invoke(msg: MsgBean): Boolean {
        return bean.mid == msg.mid
    }
}
