package com.meltabex.station01.module.chat

import com.meltabex.station01.entity.msg.RecentChatBean

/**
 * Creates the empty recent chat list backing the data of [RecentContactFrag].
 */
internal val RecentChatListFactory: () -> ArrayList<RecentChatBean> = { ArrayList() }
