/*
 * Predicate that accepts a message only when its mid equals the captured bean's mid.
 */
package com.meltabex.station01.module.ballInfo

import com.meltabex.station01.entity.msg.MsgBean

internal class ChatFragOffLineFilter(private val bean: MsgBean): (MsgBean)->Boolean{
    override fun invoke(localBean: MsgBean): Boolean {
        return  bean.mid == localBean.mid
    }
}
