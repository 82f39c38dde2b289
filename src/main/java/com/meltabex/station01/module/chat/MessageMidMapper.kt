/*
 * Stateless mapper that turns a message into its mid, usable as a joinToString transform.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean

internal object MessageMidMapper : (MsgBean) -> CharSequence {
    override fun invoke(msg: MsgBean): CharSequence {
        return msg.mid
    }
}
