/*
 * Predicate accepting only messages whose content_type is "txt" and whose sub_type is "message".
 */
package com.meltabex.station01.module.ballInfo

import com.meltabex.station01.entity.msg.MsgBean

internal object ChatRoomFragGetMid : (MsgBean)->Boolean{
    override fun invoke(it: MsgBean): Boolean {
        return it.content_type == "txt" && it.sub_type == "message"
    }

}
