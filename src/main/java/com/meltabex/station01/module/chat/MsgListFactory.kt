package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.MsgBean

/**
 * Creates the empty message list backing the data of [BaseChatActivity].
 */
internal val MsgListFactory: () -> ArrayList<MsgBean> = { ArrayList() }
