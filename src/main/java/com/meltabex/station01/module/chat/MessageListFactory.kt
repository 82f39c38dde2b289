/*
 * Stateless factory that returns a new empty message list on every call, so callers never share
 * one list.
 */
package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean

internal object MessageListFactory : () -> ArrayList<MsgBean> {
    override fun invoke(): ArrayList<MsgBean> {
        return arrayListOf()
    }
}
