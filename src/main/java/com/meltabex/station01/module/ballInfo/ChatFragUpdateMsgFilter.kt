/*
 * Predicate that matches a message when its mid equals either the first or the second id of the
 * captured pair.
 */
package com.meltabex.station01.module.ballInfo

import com.meltabex.station01.entity.msg.MsgBean
import lib.station.app.model.MsgIdPair

internal class ChatFragUpdateMsgFilter(private val pair: MsgIdPair): (MsgBean)->Boolean{
    override fun invoke(it: MsgBean): Boolean {
        return it.mid == pair.first || it.mid == pair.second
    }
}
