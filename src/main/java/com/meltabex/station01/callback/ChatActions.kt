package com.meltabex.station01.callback

import com.meltabex.station01.entity.msg.MsgBean

/** What a chat bubble's long-press menu asks of the chat screen that shows it. */
interface ChatActions {
    fun deleteMsg(msg: MsgBean)

    /** Deletes the message for every member (a group's owner or admin). */
    fun deleteAllMsg(msg: MsgBean)

    fun withdrawMsg(msg: MsgBean)

    fun forwardMsg(msg: MsgBean)

    fun collectMsg(msg: MsgBean)

    fun quoteMsg(msg: MsgBean)

    fun enterMultiSelect()

    fun showToast(text: String)
}
