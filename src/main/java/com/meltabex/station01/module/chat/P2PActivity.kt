package com.meltabex.station01.module.chat

import com.meltabex.station01.db.DbDao

/** The private chat with the user [chatId] (extra "uid"). */
class P2PActivity : BaseChatActivity() {
    override val chatType = "friend"

    override fun initExtra() {
        chatId = intent.getStringExtra("uid").orEmpty()
    }

    override fun chatTitle() = DbDao.getInstance(this)?.getNickname(chatId) ?: chatId
}
